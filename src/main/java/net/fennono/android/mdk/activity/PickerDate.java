/*
 * Shows a date picker seeded from a "year/month/day" string, where "--" in the month or day part
 * hides that column. On confirm it returns zero-padded year, month and day with the caller's tag
 * in a bundle under APP_BUNDLE_RETURN, which ActivityBase.onActivityResult reads.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import net.fennono.android.mdk.MDKConfig;
import net.fennono.android.mdk.R;

public class PickerDate extends Activity {

    private String tagName = "";
    private DatePicker datePicker;
    private Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_date);

        datePicker = (DatePicker) findViewById(R.id.datePicker);

        Bundle mBundle = getIntent().getExtras();
        // Seeding depends on the DATE key. Without it tagName stays "" and the picker keeps its
        // default date.
        if (mBundle != null && mBundle.containsKey(ActivityBase.APP_BUNDLE_DATA_DATE)) {
            tagName = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_TAG);

            String curdate = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_DATE);
            if (!TextUtils.isEmpty(curdate)) {
                Calendar c = Calendar.getInstance();
                int d_year = c.get(Calendar.YEAR);
                int d_month = c.get(Calendar.MONTH);
                int d_day = c.get(Calendar.DAY_OF_MONTH);
                boolean d_version = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                boolean is_day_hidden = false;
                boolean is_month_hidden = false;
                try {
                    // Parts are read from the end. For example, "07/--" splits to ["07","--"],
                    // which hides the day column and keeps today's day, sets the month index to 6
                    // and leaves the year at the current one.
                    String[] dateParts = curdate.split("/");
                    if (dateParts.length > 0) {
                        if (dateParts[dateParts.length - 1].equals("--")) {
                            is_day_hidden = true;
                        } else {
                            d_day = Integer.parseInt(dateParts[dateParts.length - 1], 10);
                        }
                    }
                    if (dateParts.length > 1) {
                        if (dateParts[dateParts.length - 2].equals("--")) {
                            is_month_hidden = true;
                        } else {
                            // DatePicker months run 0 to 11, hence the minus one.
                            d_month = Integer.parseInt(dateParts[dateParts.length - 2], 10) - 1;
                        }
                    }
                    if (dateParts.length > 2 && !dateParts[dateParts.length - 3].equals("--")) {
                        d_year = Integer.parseInt(dateParts[dateParts.length - 3], 10);
                    }

                    // The picker changes only once every part has parsed. A bad number throws
                    // first and leaves the picker at today.
                    datePicker.updateDate(d_year, d_month, d_day);

                    if (d_version) {
                        if (is_day_hidden) {
                            // The platform's own "day" and "month" spinner ids are looked up by
                            // name. If the id is 0 or the current picker style has no such view,
                            // nothing is hidden.
                            int d_id = Resources.getSystem().getIdentifier("day", "id", "android");
                            if (d_id != 0){
                                View date_day_body = datePicker.findViewById(d_id);
                                if (date_day_body != null){
                                    // A hidden column still counts: its value, today or the parsed
                                    // one, is returned on confirm.
                                    date_day_body.setVisibility(View.GONE);
                                }
                            }
                        }
                        if (is_month_hidden) {
                            int d_id = Resources.getSystem().getIdentifier("month", "id", "android");
                            if (d_id != 0){
                                View date_month_body = datePicker.findViewById(d_id);
                                if (date_month_body != null){
                                    date_month_body.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(MDKConfig.APP_LOG_TAG, "[PickerDate] exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent res_intent = new Intent();
                    Bundle res_Bundle = new Bundle();
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_TAG, tagName);
                    // The month goes back to 1 to 12, so getMonth() 0 returns "01".
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_YEAR, String.format("%04d", datePicker.getYear()));
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_MONTH, String.format("%02d", datePicker.getMonth() + 1));
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_DAY, String.format("%02d", datePicker.getDayOfMonth()));
                    res_intent.putExtra(ActivityBase.APP_BUNDLE_RETURN, res_Bundle);
                    setResult(Activity.RESULT_OK, res_intent);
                    finish();
                }
            }
        );
    }

}
