/*
 * Shows a 24-hour time picker that starts at the current hour. On confirm it returns zero-padded
 * hour and minute with the caller's tag under APP_BUNDLE_RETURN, which
 * ActivityBase.onActivityResult turns into an "hour:minute" string.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

import net.fennono.android.mdk.R;

public class PickerTime extends Activity {

    private String tagName = "";
    private TimePicker timePicker;
    private Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_time);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        Calendar c = Calendar.getInstance();
        // Only the hour is set explicitly; the minute keeps the widget's default.
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));

        Bundle mBundle = getIntent().getExtras();
        // No preset time is read here; the intent only carries the tag, which stays "" when it is
        // missing.
        if (mBundle != null && mBundle.containsKey(ActivityBase.APP_BUNDLE_DATA_TAG)) {
            tagName = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_TAG);
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent res_intent = new Intent();
                    Bundle res_Bundle = new Bundle();

                    res_Bundle.putString(ActivityBase.APP_BUNDLE_DATA_TAG, tagName);
                    // Padding gives fixed-width text: hour 7 and minute 3 are returned as "07" and
                    // "03".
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
