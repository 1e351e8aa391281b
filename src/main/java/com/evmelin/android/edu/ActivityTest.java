/*
 * Drives the activity's own native views from string commands sent through pcall. It flattens the
 * window's view tree, then clicks views matched by text or by resource id name, fills EditText
 * fields, or presses a button on confirmDialog. Every click or edit is posted with runOnUiThread,
 * so callers may run on another thread and the action happens later on the UI thread. Commands it
 * does not recognise are passed to the parent's pcall.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityTest extends ActivityBase {
	public ActivityTest(Activity activity) {
		super(activity);
	}
	
	@Override
	public void setup() {
		super.setup();
	}

	@Override
	public void refresh() {
		super.refresh();
	}
	
	public ArrayList<View> getNativeViews(){
		ArrayList<View> list = new ArrayList<View>();
		// Starting from the decor view covers the whole view hierarchy of the window.
		final View decorView = activity.getWindow().getDecorView();
		list = getViewChildren(decorView);
		return list;
	}
	
	/**
	 * Walks depth-first in pre-order: each child is added before its own descendants, and the
	 * starting view itself is never in the list. A view that is not a ViewGroup yields an empty
	 * list.
	 */
	private ArrayList<View> getViewChildren(final View decorView){
		ArrayList<View> list = new ArrayList<View>();
		if(decorView instanceof ViewGroup){
			ViewGroup parent = (ViewGroup)decorView;
			for(int i = 0; i < parent.getChildCount(); i++){
				View child = parent.getChildAt(i);
				list.add(child);
				list.addAll(getViewChildren(child));
			}
		}
		return list;
	}
	
	private void confirmPerform(final String isPositive){
		// Does nothing unless confirmDialog is set and the argument is non-empty. The argument is
		// compared with TRUE, ignoring case, to choose which dialog button is clicked.
		if(confirmDialog != null && !TextUtils.isEmpty(isPositive)){
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	confirmDialog.getButton(isPositive.toUpperCase().equals("TRUE") ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE).performClick();
		        }
			});
		}
	}
	
	public void clickNativeByText(final String clickText){
		ArrayList<View> list = getNativeViews();
		// CONFIRM::TRUE and CONFIRM::FALSE are routed to the dialog with the prefix removed, so
		// for CONFIRM::TRUE confirmPerform receives TRUE.
		if(clickText != null && (clickText.equals("CONFIRM::TRUE") || clickText.equals("CONFIRM::FALSE"))){
			confirmPerform(clickText.replace("CONFIRM::", ""));
		}
		else{
			for(int i = 0; i < list.size(); i++){
				View view = list.get(i);
				Log.d(appConfig.APP_LOG_TAG, "Parsing view...");
				// Button and EditText extend TextView, so they must be tested before the TextView
				// branch. The loop keeps going after a match, so every matching view gets its own
				// posted click.
				if(view instanceof Button){
					final Button b = (Button)view;
						Log.d(appConfig.APP_LOG_TAG, "Button:" + b.getText() + " isClickable:" + b.isClickable());
						if(b.getText().equals(clickText)){
							Log.d(appConfig.APP_LOG_TAG, " will perform click");
						activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                               b.performClick();
                            }
                        });
						}
				}
				else if(view instanceof EditText){
					EditText t = (EditText)view;
						Log.d(appConfig.APP_LOG_TAG, "EditText:" + t.getText() + " isFocusable:" + t.isFocusable());
				}
				else if(view instanceof TextView){
					final TextView text = (TextView)view;
					Log.d(appConfig.APP_LOG_TAG, "TextView:" + text.getText() + " isClickable:" + text.isClickable());
						if(text.isClickable()){
							// A plain TextView is clicked only when it is clickable and its text
							// equals clickText exactly.
							if(text.getText().equals(clickText)){
								Log.d(appConfig.APP_LOG_TAG, " will perform click");
								activity.runOnUiThread(new Runnable() {
						            @Override
						            public void run() {
						            	text.performClick();
						            }
						        });
							}
						}
				}
				else if(view instanceof ImageView){
					Log.d(appConfig.APP_LOG_TAG, "ImageView");
				}
				else if(view instanceof LinearLayout){
					final LinearLayout layout = (LinearLayout)view;
					ArrayList<View> layoutList = new ArrayList<View>();
					// Collects descendants whose text contains clickText. A clickable layout
					// holding any match is clicked, so a layout and a matching view inside it may
					// both be clicked.
					layout.findViewsWithText(layoutList, clickText, View.FIND_VIEWS_WITH_TEXT);
					Log.d(appConfig.APP_LOG_TAG, "LinearLayout size:" + layoutList.size() + " isClickable:" + layout.isClickable());
					if(layoutList.size() > 0 && layout.isClickable()){
						Log.d(appConfig.APP_LOG_TAG, " will perform click");
						activity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	layout.performClick();
				            }
				        });
						
					}
				}
				else if(view instanceof RelativeLayout){
					RelativeLayout layout = (RelativeLayout)view;
					Log.d(appConfig.APP_LOG_TAG, "RelativeLayout isClickable:" + layout.isClickable());
				}
			}
		}
	}
	public void clickNativeById(final String id){
		// getIdentifier returns 0 for an unknown name, and then no click is posted. A name such as
		// login_button resolves to R.id.login_button in the app package.
		final int resId = context.getResources().getIdentifier(id, "id", context.getApplicationInfo().packageName);
		if (resId > 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A null view raises an exception here that is caught and logged, so a
						// missing view is skipped.
						View view = activity.findViewById(resId);
						if(view.isClickable()){
							view.performClick();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(appConfig.APP_LOG_TAG, "ActivityBase:clickNative Exception" + e.getMessage());
					}
				}
			});
		}
	}
	
	public void editNativeById(final String id, final String enter){
		final int resId = context.getResources().getIdentifier(id, "id", context.getApplicationInfo().packageName);
		if (resId > 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A view that is not an EditText fails the cast and is caught like a
						// missing view. Text is set only on a field that is enabled and shown.
						EditText editText = (EditText)activity.findViewById(resId);
						if(editText.isEnabled() && editText.isShown()){
							editText.setText(enter);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(appConfig.APP_LOG_TAG, "ActivityBase:editNativeById Exception" + e.getMessage());
					}
				}
			});		
		}
	}
	
	@Override
	protected String pcall(String method, String... args) {
		String result = "";
		boolean isValid = true;
		method = method.toLowerCase();

		if(!TextUtils.isEmpty(method)) {
			// Each command needs an exact argument count, and editnativebyid needs two. Any
			// mismatch falls through to the parent's pcall.
			if (method.equals("clicknativebyid") && args.length == 1) {
				clickNativeById(args[0]);
			}
			else if (method.equals("clicknativebytext") && args.length == 1) {
				clickNativeByText(args[0]);
			}
			else if (method.equals("confirmperform") && args.length == 1) {
				confirmPerform(args[0]);
			}
			else if (method.equals("editnativebyid") && args.length == 2) {
				editNativeById(args[0], args[1]);
			}
			else{
				isValid = false;
			}
		}
		
		if (isValid) {
			super.pcallDebug(method, result, args);
		} else {
			result = super.pcall(method, args);
		}

		return result;
	}
}
