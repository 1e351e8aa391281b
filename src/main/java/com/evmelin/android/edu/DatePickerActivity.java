/*
 * Shows a date picker, and a time picker when the layout has one, set from the caller's "date"
 * extra as read by parseDate in getDateFormat's pattern. The confirm button packs the picked
 * values into a bundle and closes with it. Subclasses change only the layout and the pattern, so
 * the time picker and its hour and minute extras come with the layout alone.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks a date ("date" extra "yyyy/MM/dd", or none for today) and returns RESULT_OK with the
 * bundle extra "data": tag, year, month and day, two digits each but the year.
 */
public class DatePickerActivity extends Activity {
	protected DatePicker datePicker;
	protected TimePicker timePicker;

	protected int getLayout() {
		return R.layout.picker_date;
	}

	protected String getDateFormat() {
		return "yyyy/MM/dd";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar has to be turned off before setContentView; asked for afterwards,
		// requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		// Null when the layout holds no view with this id; every later use checks for it.
		timePicker = (TimePicker) findViewById(R.id.timePicker);

		Bundle bundle = getIntent().getExtras();
		final String tag = bundle == null ? "" : bundle.getString("tag", "");
		Calendar date = parseDate(bundle == null ? null : bundle.getString("date"), getDateFormat());
		// Calendar months run from 0, as the DatePicker's do, so nothing is shifted on the way in.
		datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		if (timePicker != null) {
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
		}

		findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("tag", tag);
				b.putString("year", String.valueOf(datePicker.getYear()));
				// getMonth is 0-based: a picked March gives 2, written "03".
				b.putString("month", String.format("%02d", datePicker.getMonth() + 1));
				b.putString("day", String.format("%02d", datePicker.getDayOfMonth()));
				if (timePicker != null) {
					b.putString("hour", String.format("%02d", timePicker.getCurrentHour()));
					b.putString("minute", String.format("%02d", timePicker.getCurrentMinute()));
				}
				setResult(RESULT_OK, new Intent().putExtra("data", b));
				finish();
			}
		});
	}

	/** The date in that format; none, or one that does not parse, gives now. */
	static Calendar parseDate(String date, String format) {
		Calendar c = Calendar.getInstance();
		if (!TextUtils.isEmpty(date)) {
			try {
				// setTime replaces the whole time, so a pattern without hours, as "yyyy/MM/dd",
				// leaves the hour and minute at 00:00. A text that fails to parse leaves c at now.
				c.setTime(new SimpleDateFormat(format).parse(date));
			} catch (Exception e) {
			}
		}
		return c;
	}
}
