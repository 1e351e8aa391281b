/*
 * Shows one folder's image paths in a selectable grid and returns the chosen paths. The path list
 * and the maximum selection come from the intent; confirm checks the number selected against that
 * maximum and returns the matching paths with RESULT_OK. Exit and back finish without setting a
 * result.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;

import com.evmelin.android.edu.widget.ImagePickerItemAdapter;

import java.util.ArrayList;
import java.util.List;

import net.fennono.android.utils.MagicActivity;

public class ImagePickerGridsActivity extends Activity {
	private ArrayList<String> imageList;
	private Button exitButton;
	private Button confirmButton;
	private GridView imageGridView;
	private ImagePickerItemAdapter imageAdapter;
	private MagicActivity magicActivity;
	private int maxCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_picker_grids);
		
		magicActivity = new MagicActivity(this);
		
		exitButton = (Button)findViewById(R.id.header_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton = (Button)findViewById(R.id.header_confirmBtn);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter returns grid positions, which index imageList and are mapped to
				// paths in the order returned.
				List<Integer> list = imageAdapter.getSelectItems();
				// With a maximum of 3, selecting 4 shows a toast and keeps the screen open.
				if (list.size() > maxCount) {
					magicActivity.toast(String.format(getString(R.string.msg_upload_too_many), maxCount));
				} else {
					ArrayList<String> intentlist = new ArrayList<String>();
					for (int i = 0; i < list.size(); i++) {
						intentlist.add(imageList.get(list.get(i)));
					}
					Intent intent = new Intent();
					intent.putStringArrayListExtra("ACTIVITY_DATA", intentlist);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		imageGridView = (GridView)findViewById(R.id.image_grid);
		imageList = getIntent().getStringArrayListExtra("ACTIVITY_DATA");
		maxCount = getIntent().getIntExtra("ACTIVITY_COUNT", 0);
		// A missing, zero or negative count means a default maximum of 3.
		maxCount = ((maxCount <= 0) ? 3 : maxCount);
		// Since the picker truncates to this size, the warning appears exactly when the folder
		// held at least 1024 images.
		if (imageList.size() >= ImagePickerActivity.MAX_PHOTO_PRE_ALBUM) {
			magicActivity.toast(String.format(getString(R.string.msg_album_too_large), ImagePickerActivity.MAX_PHOTO_PRE_ALBUM), false);
		}
		magicActivity.toast(String.format(getString(R.string.msg_upload_how_many), maxCount), true);
		imageAdapter = new ImagePickerItemAdapter(getApplicationContext(), imageList, imageGridView);
		imageGridView.setAdapter(imageAdapter);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	};
}
