/*
 * Hosts two inflated views, the month calendar and a file list, and switches the activity's
 * content between them. Next copies the camera and chosen date into the file list, and the cancel
 * buttons tear the views down. The select button opens DeviceSelectActivity, and its result swaps
 * the camera and channel. The static fields let both views and this activity read the channel,
 * mode and GMT offset.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

public class RemotePlaybackActivity extends Activity {
	private static final String TAG = "RemotePlaybackActivity";
	
	public RemotePlayback mRemotePlayback;
	public RemoteFileList mRemoteFileList;

	/**
	 * Statics hold across instances of the activity, so only values reset in onDestroy start fresh
	 * on the next opening.
	 */
	public static  int mnGMTDiff = 0 ;
	public static  int mChannel = 0 ;
	public static  int mMode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		// The mode is read before findViews, because findViews picks the title from it.
		mMode = intent.getExtras().getInt("mode");
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		findViews();
		setContentView(mRemotePlayback);
		
	}
	
	private void findViews(){
		mRemotePlayback = (RemotePlayback) LayoutInflater.from(this).inflate(
				R.layout.remoteplayback, null);
		mRemotePlayback.findViews();
		mRemotePlayback.mBtnNext.setOnClickListener(mOnClickListener);
		mRemotePlayback.mBtnCancel.setOnClickListener(mOnClickListener);
		mRemotePlayback.mBtnSelect.setOnClickListener(mOnClickListener);
		mRemotePlayback.init();
		
		mRemoteFileList = (RemoteFileList) LayoutInflater.from(this).inflate(
				R.layout.remotefilelist, null);
		mRemoteFileList.findViews();
		mRemoteFileList.mbtnCancel.setOnClickListener(mOnClickListener);
		// This runs after the file list exists, and it searches the month that init already
		// searched.
		mRemotePlayback.refresh();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == mRemotePlayback.mBtnNext.getId()){
				// The camera and the 1-based date are copied before refresh, because the file list
				// works from these fields.
				setContentView(mRemoteFileList);
				mRemoteFileList.mCamera = mRemotePlayback.mCamera  ;
				Log.v(TAG, " mRemotePlayback.mCamera.getUID() = "+  mRemotePlayback.mCamera.getUID() );
				mRemoteFileList.mYear = mRemotePlayback.mYear ;
				mRemoteFileList.mMonth = mRemotePlayback.mMonth ;
				mRemoteFileList.mDay = mRemotePlayback.mDay ;
				mRemoteFileList.refresh();
			}else if(v.getId() == mRemotePlayback.mBtnCancel.getId()){
				mRemoteFileList.uninit();
				mRemotePlayback.uninit();
				mRemoteFileList = null ;
				mRemotePlayback = null ;
				finish();
			}else if(v.getId() == mRemoteFileList.mbtnCancel.getId()){
				mRemoteFileList.uninit();
				setContentView(mRemotePlayback);
			}else if(v.getId() == mRemotePlayback.mBtnSelect.getId()){
		        Intent myIntent = new Intent(RemotePlaybackActivity.this, DeviceSelectActivity.class);
                myIntent.putExtra("view_number", -1);
                startActivityForResult(myIntent, INTENT_RESULT_SELECT_CAMERA);
			}
		}
	};

	private static final int INTENT_RESULT_SELECT_CAMERA =1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The UID is matched case-insensitively, and the first match wins; if nothing matches, the
        // camera and channel stay unchanged.
        if(requestCode == INTENT_RESULT_SELECT_CAMERA && resultCode == Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            String dev_uid   = bundle.getString("dev_uid");
            bundle.getString("dev_uuid");
            int nSelectChannel = bundle.getInt("camera_channel");
            if(DeviceListActivity.CameraList != null && DeviceListActivity.CameraList.size() > 0){
                for(int i = 0 ; i < DeviceListActivity.CameraList.size() ; i++){
                    MyCamera camera = DeviceListActivity.CameraList.get(i);
                    if(camera.getUID().equalsIgnoreCase(dev_uid)){
                        mRemotePlayback.mCamera = camera  ;
                        // The channel is set before refresh, so the label and the search both use
                        // the new value.
                        mChannel = nSelectChannel ;
                        mRemotePlayback.refresh();
                        break;
                    }
                }
            }
        }
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop(); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left by the back key and not the cancel button, the views are released here.
		if(mRemoteFileList != null)
			mRemoteFileList.uninit();
		if(mRemotePlayback != null)
			mRemotePlayback.uninit();
		// Resetting the channel makes the next opening start at channel 0, while mMode is
		// overwritten in onCreate and mnGMTDiff keeps its value.
		mChannel = 0 ;
	}
}
