/*
 * Shows a date picker and a 24-hour time picker seeded from a "year/month/day hour:minute" string,
 * falling back to the current date and time. On confirm it returns zero-padded year, month, day,
 * hour and minute with the caller's tag under APP_BUNDLE_RETURN for ActivityBase.onActivityResult.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import net.fennono.android.mdk.MDKConfig;
import net.fennono.android.mdk.R;

public class PickerDateTime extends Activity {

    private String tagName = "";
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_datetime);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // 24-hour mode keeps the widget's hours 0 to 23, matching HOUR_OF_DAY and the parsed
        // value.
        timePicker.setIs24HourView(true);

        Bundle mBundle = getIntent().getExtras();
        // Without a TAG key nothing is seeded, and the widgets keep their defaults.
        if (mBundle != null && mBundle.containsKey(ActivityBase.APP_BUNDLE_DATA_TAG)) {
            tagName = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_TAG);

            String curdatetime = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_DATE);
            Calendar c = Calendar.getInstance();
            int d_year, d_month, d_day, d_hour, d_minute;
            d_year = c.get(Calendar.YEAR);
            d_month = c.get(Calendar.MONTH);
            d_day = c.get(Calendar.DAY_OF_MONTH);
            d_hour = c.get(Calendar.HOUR_OF_DAY);
            d_minute = c.get(Calendar.MINUTE);
            if (!TextUtils.isEmpty(curdatetime)) {
                try {
                    String[] dateTimeParts = curdatetime.split(" ");
                    // The parsed values are used only when there is exactly one space, three date
                    // parts and two time parts. Any other shape silently keeps the current date
                    // and time.
                    if (dateTimeParts.length == 2) {
                        String[] dateParts = dateTimeParts[0].split("/");
                        String[] timeParts = dateTimeParts[1].split(":");
                        if (dateParts.length == 3 && timeParts.length == 2) {
                            // Fields are assigned in order, so a parse failure keeps the earlier
                            // ones. For example, "x/ab/5 10:30" sets day 5, then fails on "ab" and
                            // leaves the month, year, hour and minute at now.
                            d_day = Integer.parseInt(dateParts[2], 10);
                            d_month = Integer.parseInt(dateParts[1], 10) - 1;
                            d_year = Integer.parseInt(dateParts[0], 10);
                            d_hour = Integer.parseInt(timeParts[0], 10);
                            d_minute = Integer.parseInt(timeParts[1], 10);
                        }
                    }
                } catch (Exception e) {
                    Log.d(MDKConfig.APP_LOG_TAG, "[PickerDateTime] exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            // The picker is set even when parsing failed, so it always shows either the parsed
            // value or the moment the picker opened.
            datePicker.updateDate(d_year, d_month, d_day);
            timePicker.setCurrentHour(d_hour);
            timePicker.setCurrentMinute(d_minute);
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent res_intent = new Intent();
                    Bundle res_Bundle = new Bundle();

                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_TAG, tagName);
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_YEAR, String.format("%04d",datePicker.getYear()));
                    // DatePicker months are 0-based; adding one returns 1 to 12.
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_MONTH, String.format("%02d",datePicker.getMonth() + 1));
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_DAY, String.format("%02d",datePicker.getDayOfMonth()));
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_HOUR, String.format("%02d", timePicker.getCurrentHour()));
                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_MINUTE, String.format("%02d",timePicker.getCurrentMinute()));

                    res_intent.putExtra(ActivityBase.APP_BUNDLE_RETURN, res_Bundle);
                    setResult(Activity.RESULT_OK, res_intent);

                    finish();
                }
            }
        );
    }

}
