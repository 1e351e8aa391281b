/*
 * Shows a 24-hour time picker preset to the current hour and returns the chosen time to the
 * activity that started it. An optional "tag" extra is echoed back unchanged alongside two-digit
 * "hour" and "minute" strings, in a bundle stored under the "data" extra, with RESULT_OK.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class TimePickerActivity extends Activity {
	private String tagName="";

	private MagicActivity magicActivity;
	private MagicContext magicContext;
    private Button confirmButton;
     private TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// requestWindowFeature must run before any content is set, so it precedes setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	super.onCreate(savedInstanceState);
    	// The layout and view ids are looked up by name at runtime through ActivityResource.
    	setContentView(ActivityResource.getIdByName(this.getApplicationContext(), "layout", "time_picker"));
    	  	
        magicActivity = new MagicActivity(this);
 	    magicContext = new MagicContext(this);
	    magicContext.appStorage("EDU");
	   
	    timePicker=(TimePicker) findViewById(ActivityResource.getIdByName(this.getApplicationContext(), "id", "timePicker"));
	    timePicker.setIs24HourView(true);
	    // Only the hour is preset; the minute keeps the picker's default.
	    timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    	
    	Bundle bundle = getIntent().getExtras();
    	// tagName stays "" when no tag is given, so the result always carries a "tag" key.
    	if ((bundle != null) && bundle.containsKey("tag")){
    		tagName=bundle.getString("tag");	
    	}

	    confirmButton=(Button) findViewById(ActivityResource.getIdByName(this.getApplicationContext(), "id", "confirmBtn"));
	    confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data =new Intent ();
				Bundle b =new Bundle();
				b.putString("tag", tagName);
				// %02d pads single digits, so 7 becomes "07".
				b.putString("hour", String.format("%02d",timePicker.getCurrentHour()));
				b.putString("minute", String.format("%02d",timePicker.getCurrentMinute()));
				data.putExtra("data", b);
				TimePickerActivity.this.setResult(RESULT_OK,data);
				TimePickerActivity.this.finish();
			}
		});
	}

	@Override
	public void onStop() { 
		super.onStop(); 
	} 

	@Override
	public void onDestroy() { 
		super.onDestroy(); 
	} 
	
	@Override
	public void onResume() { 
		super.onResume(); 
	} 
	
	@Override
	public void onPause() { 
		super.onPause(); 
	} 	
    
	/**
	 * Leaving by back sets no result, so the caller receives RESULT_CANCELED and no "data".
	 */
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
