package com.evmelin.android.edu;

/**
 * Picks a date and a time ("date" extra "yyyy/MM/dd HH:mm", or none for now), returning also
 * hour and minute in "data".
 */
public class DateTimePickerActivity extends DatePickerActivity {
	@Override
	protected int getLayout() {
		// This layout has the timePicker, so hour and minute are filled and returned.
		return R.layout.picker_datetime;
	}

	@Override
	protected String getDateFormat() {
		return "yyyy/MM/dd HH:mm";
	}
}
