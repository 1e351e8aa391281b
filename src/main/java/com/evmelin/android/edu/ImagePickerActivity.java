/*
 * Lets the user pick images from external storage, either by taking a new photo with the system
 * camera or by browsing media store images grouped by folder. scanImages queries JPEG and PNG
 * entries on a worker thread, groups their paths by parent folder name into imagesHashMap, and
 * then messages scanHandler, which builds one grid cell per folder on the UI thread. Tapping a
 * folder opens ImagePickerGridsActivity with that folder's paths and the allowed count. Both the
 * camera and the grid screen report back through onActivityResult, which returns the chosen paths
 * with the caller's channel and tag under result code 40.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.evmelin.android.edu.widget.ImagePickerAdapter;
import com.evmelin.android.edu.widget.ImagePickerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ImagePickerActivity extends Activity {
	/**
	 * Upper bound on the paths handed to the grid screen for one folder; longer folder lists are
	 * truncated to this size.
	 */
	public static final int MAX_PHOTO_PRE_ALBUM = 1024;
	
	/**
	 * SCAN_OK is the handler message code; the two MODE values are request codes told apart in
	 * onActivityResult.
	 */
	private static final int SCAN_OK = 1;
	private static final int MODE_TAKE_PHOTO = 1;
	private static final int MODE_PICK_PHOTO = 2;
	private MagicContext magicContext;
	private MagicActivity magicActivity;
	private GridView imagesGridView;
	private Button exitButton;

	/**
	 * Keys are folder names only, so folders with the same name in different places share one
	 * list.
	 */
	private HashMap<String, ArrayList<String>> imagesHashMap;
	private ArrayList<ImagePickerBean> imageGrids;
	private ImagePickerAdapter imageImagePickerAdapter;
	/**
	 * Both values are passed back unchanged with the picked paths.
	 */
	private String channel = "";//activity tag
	private String tag = "";//tag
	
	private Uri takePhotoUri;//path where take photo save to
	private Button photoButton;

	private Handler scanHandler;
	
	//image count before return to parents//
	private int count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_picker);

		// Get activity and context
		magicActivity = new MagicActivity(this);
		magicContext = new MagicContext(this);
		// Restoring the URI lets a camera result that arrives after the activity was recreated
		// still read or delete its entry.
		if (savedInstanceState != null) takePhotoUri = savedInstanceState.getParcelable("takePhotoUri");
		magicContext.appStorage("EDU");
		imagesHashMap = new HashMap<String, ArrayList<String>>();
		
		imagesGridView = (GridView) findViewById(R.id.imagesGrid);
		
		//Get channel
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("ACTIVITY_CHANNEL")) {
				channel = bundle.getString("ACTIVITY_CHANNEL", "");
				tag = bundle.getString("ACTIVITY_TAG", "");
				String activityCount = bundle.getString("ACTIVITY_DATA", "0");
				try {
					count = Integer.parseInt(activityCount, 10);
				} catch (Exception e) {}
			}
		}
		
		exitButton = (Button) findViewById(R.id.header_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(40);
				finish();
			}
		});
		
		//click to take photo
		photoButton = (Button)findViewById(R.id.header_photoBtn);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSDMount()){
					//use system take photo
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					ContentValues values = new ContentValues();
					// An empty media store entry is created first and the camera writes into it;
					// if the capture is cancelled, onActivityResult deletes it.
					takePhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
					startActivityForResult(intent, MODE_TAKE_PHOTO);
				}
			}
		});

		scanHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				magicActivity.loading();
				if (msg.what == SCAN_OK) {
					genImageGrids();
					imageImagePickerAdapter = new ImagePickerAdapter(ImagePickerActivity.this, imageGrids, imagesGridView);
					imagesGridView.setAdapter(imageImagePickerAdapter);
				}
			}
		};

		// Scan image in SD card
		scanImages();

		imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ImagePickerBean imagePickerBean = imageGrids.get(position);
				ArrayList<String> imageList = imagesHashMap.get(imagePickerBean.getPath());

				// Truncation changes the list stored in imagesHashMap itself; with 1500 paths,
				// sorted newest first, the newest 1024 are kept for this and later taps.
				if (imageList.size() > MAX_PHOTO_PRE_ALBUM) {
					imageList.subList(MAX_PHOTO_PRE_ALBUM, imageList.size()).clear();
				}
				
				Intent intent = new Intent(ImagePickerActivity.this, ImagePickerGridsActivity.class);
				intent.putStringArrayListExtra("ACTIVITY_DATA", imageList);
				intent.putExtra("ACTIVITY_COUNT", count);
				startActivityForResult(intent, MODE_PICK_PHOTO);
			}
		});
	}

	/**
	 * Any state other than MEDIA_MOUNTED, including a read-only mount, counts as unavailable and
	 * shows a toast.
	 */
	public boolean isSDMount() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.w(Config.APP_LOG_TAG, Environment.getExternalStorageState() + "!=" + Environment.MEDIA_MOUNTED);
			magicActivity.toast(getString(R.string.msg_no_externalstorage), true);
			return false;
		}
		return true;
	}

	/**
	 * Find out all pictures in SD card
	 */
	public void scanImages() {

		// Without storage no scan starts, no indicator is shown and the grid stays empty.
		if (isSDMount()) {
			magicActivity.loading("", getString(R.string.msg_loading_image));

			new Thread(new Runnable() {
				@Override
				public void run() {
					Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					
					ContentResolver mContentResolver = getContentResolver();
					// Sorted newest first, so the first path in each folder list is its most
					// recent image and becomes the folder thumbnail.
					Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
					while (mCursor.moveToNext()) {
						// Group image paths by parent folder name
						String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
						String parentName = new File(path).getParentFile().getName();
						// The first path seen for a folder is stored without the extension test;
						// later ones are kept only if they end in .JPG, .JPEG or .PNG in any
						// letter case, as in "a.Jpeg" becoming "A.JPEG".
						if (!imagesHashMap.containsKey(parentName)) {
							ArrayList<String> chileList = new ArrayList<String>();
							chileList.add(path);
							imagesHashMap.put(parentName, chileList);
						} else {
							if ( !TextUtils.isEmpty(path)) {
								String tmpPath = path.toUpperCase();
								if(tmpPath.endsWith(".JPG") || tmpPath.endsWith(".JPEG") || tmpPath.endsWith(".PNG")){
									imagesHashMap.get(parentName).add(path);
								}
							}
						}
					}
					mCursor.close();
					
					// Notify handler that scanning is done
					scanHandler.sendEmptyMessage(SCAN_OK);
				}
			}).start();
		}
	}

	/**
	 * Every list holds at least one path, since a list is only created with its first path, so
	 * get(0) has an entry; folder order follows HashMap iteration and is not sorted.
	 */
	private void genImageGrids() {
		imageGrids = new ArrayList<ImagePickerBean>();
		if (imagesHashMap.size() != 0) {
			Iterator<String> it = imagesHashMap.keySet().iterator();
			while (it.hasNext()) {
				ImagePickerBean mImagePickerBean = new ImagePickerBean();
				String key = it.next();
				ArrayList<String> value = imagesHashMap.get(key);
				mImagePickerBean.setPath(key);
				mImagePickerBean.setCount(value.size());
				mImagePickerBean.setThumbnail(value.get(0));
				imageGrids.add(mImagePickerBean);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("takePhotoUri", takePhotoUri);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave the picker open; a cancelled photo's empty entry goes.
		if (resultCode != RESULT_OK && requestCode == MODE_TAKE_PHOTO && takePhotoUri != null) {
			getContentResolver().delete(takePhotoUri, null, null);
		}
		if(resultCode == RESULT_OK){
			ArrayList<String> list = new ArrayList<String>();
			
			if(requestCode==MODE_TAKE_PHOTO){
				String[] projection={MediaStore.Images.Media.DATA};
				// loadInBackground is called directly, so the query runs on the calling thread;
				// only the first row's file path is used.
				CursorLoader loader=new CursorLoader(getApplicationContext(), takePhotoUri, projection, null, null, null);
				Cursor cursor=loader.loadInBackground();
				
				if(cursor!=null){
					int column_index=cursor.getColumnIndexOrThrow(projection[0]);
					cursor.moveToFirst();
					list.add(cursor.getString(column_index));
					cursor.close();
				}
			}else if(requestCode == MODE_PICK_PHOTO){			
				// The grid screen returns RESULT_OK only on confirm; its exit button finishes with
				// no result, so the picker stays open.
				list = data.getStringArrayListExtra("ACTIVITY_DATA");
			}

			Log.v(Config.APP_LOG_TAG, "[ImagePickerActivity]onActivityResult : " + list.toString());
			
			// An empty selection, such as confirming with nothing ticked, leaves the picker open.
			if(list !=null && list.size()>0){
				Intent i = new Intent();
				i.putStringArrayListExtra("ACTIVITY_DATA", list);
				i.putExtra("ACTIVITY_CHANNEL", channel);
				i.putExtra("ACTIVITY_TAG", tag);
				// The same code 40 as the exit button, so callers tell a pick from an exit by the
				// presence of the data intent.
				setResult(40,i);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
