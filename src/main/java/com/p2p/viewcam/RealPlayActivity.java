/*
 * Shows up to four live camera views in a grid container, and keeps each view's state in one slot
 * of mInfo, indexed by view number. A camera pick comes back through onActivityResult to
 * setUpPlayState, which looks up the matching camera and device in DeviceListActivity's lists and
 * then runs StartPlay on a worker thread to attach, connect and show the stream. The toolbar
 * buttons act on the container's focused view: PTZ mode, recording, snapshot, stop, stop all, and
 * sound. Camera callbacks are synchronized on the activity, write recorded frames and clear the
 * busy state, and pass session, channel and IOCTRL codes to the UI-thread handler, which stops a
 * view on disconnect. When DeviceListActivity.autoAdd is set, onResume replaces the single
 * container with ViewPager pages of up to four views each, and mVideoContainer then follows the
 * current page.
 */
package com.p2p.viewcam;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the IOTC listener of each camera it starts, and as the pager's page listener
 * once auto-play builds pages.
 */
public class RealPlayActivity extends FragmentActivity implements IRegisterIOTCListener, ViewPager.OnPageChangeListener{
    private final String TAG = "RealPlayActivity";
	
	private MyViewPager viewPager;  
	/**
	 * One RealPlayFragment per pager page, filled by startAutoPlay; the list index is the page
	 * position that onPageSelected and checkVideoContainer use.
	 */
	private List<RealPlayFragment> fragments = new ArrayList<RealPlayFragment>();  
	private LinearLayout dotsLinearLayout;
	/**
	 * Page indicator dots, built only when there is more than one page; each index matches a page
	 * position.
	 */
	private List<ImageView> dotViews = new ArrayList<ImageView>();
	
	private MyViewPagerAdapter myViewPagerAdapter;
	public View mRealPlay;
	public RelativeLayout mTitlebar;
	public LinearLayout mControlBar;
	/**
	 * The grid the rest of the class acts on: first the layout's own container, then set to null
	 * and replaced by a page's container once pages are built.
	 */
	public VideoContainer mVideoContainer;
	 
	public LayoutInflater mLayoutInflater;
	
	/**
	 * One slot per view, 0 to 3; null means the view is empty. View numbers from the container or
	 * from intent extras index this array directly, so they must stay in that range.
	 */
	private Info[] mInfo = new Info[4];

	private ImageView mImgPtz;
	private ImageView mImgRecord;
	private ImageView mImgCapture;
	private ImageView mImgStop;
	private ImageView mImgStopAll;
	private ImageView mImgSound;
	/**
	 * Shutter sound, created on the first snapshot, reused after that, and released in onDestroy.
	 */
	public MediaPlayer mp;

	public TextView mtvInfo;
	private MyBroadcastReceiver mBroadcastReceiver = null;
	
	/**
	 * Starts muted, so the OpenSound call in StartPlay has no effect until the sound button is
	 * pressed.
	 */
	private boolean mbMute = true;
	/**
	 * PTZ mode for the whole screen: PtzControl ignores commands while it is false, and StopPlay
	 * turns it off.
	 */
	private boolean mbPtz = false;
	
	/**
	 * Set back to true each time onResume rebuilds the pages; nothing in this class reads it.
	 */
	public static boolean isFirstLoad = true;

	public View.OnClickListener mOnClickListener;
	/**
	 * The "what" code the snapshot path sends to the handler after an image is saved; it shares
	 * that code space with the camera result codes.
	 */
	private static final int STS_SNAPSHOT_SCANNED = 98;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLayoutInflater = LayoutInflater.from(this);
		// The layout is kept in mRealPlay so that FindViews can look up the video container inside
		// it.
		mRealPlay = mLayoutInflater.inflate(R.layout.realplay, null);
		setContentView(mRealPlay);
		
		// The three actions all stop views, see MyBroadcastReceiver; onDestroy unregisters this
		// receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.p2pviewcam.stoprealplay");
		intentFilter.addAction("com.p2pviewcam.stopcamera");
		intentFilter.addAction("com.p2pviewcam.stopallrealplay");
		mBroadcastReceiver = new MyBroadcastReceiver();
		registerReceiver(mBroadcastReceiver, intentFilter);

		FindViews();
	 }
	 
	public void FindViews() {
		viewPager = (MyViewPager) findViewById(R.id.realplay_viewpager);
		
		mVideoContainer = (VideoContainer)mRealPlay.findViewById(R.id.realplaymonitorcontainer);
		dotsLinearLayout = (LinearLayout)findViewById(R.id.dots_linearlayout);
		
		if(mVideoContainer != null) {
			mVideoContainer.SetActivity(this);
			mVideoContainer.LoadViews();
			mVideoContainer.SetInitMode(4);
		}
		
		mTitlebar = (RelativeLayout)findViewById(R.id.realplay_title);
		mControlBar = (LinearLayout)findViewById(R.id.realplayvideocontrol);
		mtvInfo = (TextView) findViewById(R.id.realplay_videoinformation_text);
		
		mImgPtz = (ImageView) findViewById(R.id.realplay_toolbar_ptz);
		mImgRecord = (ImageView) findViewById(R.id.realplay_toolbar_record);
		mImgCapture = (ImageView) findViewById(R.id.realplay_toolbar_capture);
		mImgStop = (ImageView) findViewById(R.id.realplay_toolbar_stop);
		mImgSound = (ImageView) findViewById(R.id.realplay_toolbar_sound);
		mImgStopAll = (ImageView) findViewById(R.id.realplay_toolbar_stopall);
	 
		// One listener serves all six toolbar buttons and chooses what to do by the clicked view's
		// id.
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.realplay_toolbar_ptz : {
						// Flips the mode, swaps the icon, and passes the new state to the
						// container.
						if(mbPtz) {
							mbPtz = false;
							mImgPtz.setImageResource(R.drawable.controlbar_ptz_normal);
						}
						else {
							mbPtz = true;
							mImgPtz.setImageResource(R.drawable.controlbar_ptz_active);
						}
						
						mVideoContainer.SetPtzState(mbPtz);
						break;
					}
					case R.id.realplay_toolbar_record : {
						// Recording acts on the focused view only while its slot is playing, and
						// toggles between StopRecord and StartRecord. Starting also needs mounted
						// external storage; otherwise only a toast is shown.
						int view_number = mVideoContainer.GetFocusChannel();
						if(mInfo[view_number] != null && mInfo[view_number].bPlay == true) {
							if(mInfo[view_number].bRecordState)
								StopRecord(view_number);
							else {
								if(!isSDCardValid()) {
									Toast.makeText(RealPlayActivity.this, getText(R.string.tips_no_sdcard), Toast.LENGTH_SHORT).show();
								} else
									StartRecord(view_number);
							}
						}
						break;
					}
					case R.id.realplay_toolbar_capture : {
						int view_number = mVideoContainer.GetFocusChannel();
						// A snapshot needs the slot's camera channel to be connected; if it isn't,
						// the click does nothing and shows no message.
						if(mInfo[view_number] != null && mInfo[view_number].mCamera != null) {
							MyCamera mCamera = mInfo[view_number].mCamera;
							boolean bIsChannelConnected = mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel);
							if(true == bIsChannelConnected) {
								if(!isSDCardValid()) {
									Toast.makeText(RealPlayActivity.this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
									mtvInfo.setText(R.string.tips_no_sdcard);
								}
								else {
									// Images go to zview/Snapshot under the external storage root.
									// mkdirs creates any missing parent folders, and a plain mkdir
									// is tried if the folder is still absent.
									File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zview" + "/Snapshot/");
							        if(!rootFolder.exists()){
							        	rootFolder.mkdirs();
							        }
							        if(!rootFolder.exists()){
							        	rootFolder.mkdir();
							        }
									
									// The shutter sound plays before the frame is taken, whether
									// or not the snapshot then succeeds.
									if(mp==null) {
										mp = MediaPlayer.create(RealPlayActivity.this,R.raw.capture);
									}
									mp.start();
									
									// Names have one-second resolution and saveImage overwrites,
									// so a second capture in the same second on the same channel
									// replaces the first file.
									String fileName = rootFolder.getAbsoluteFile() + "/" + getFileNameWithTime(mInfo[view_number].mSelectedChannel);
									
									Bitmap bitmap = null;
									if(mInfo[view_number].mCamera != null) {
										bitmap = mInfo[view_number].mCamera.Snapshot(mInfo[view_number].mSelectedChannel);
									}
									
									Log.v(TAG, "capture----1");
									if(null != bitmap) {
										if(saveImage(fileName,bitmap)) {
											Log.v(TAG, "capture----2");
											// Success is reported through the handler, which shows
											// the toast only while the focused view's slot is not
											// null.
											Message msg = handler.obtainMessage();
											msg.what = STS_SNAPSHOT_SCANNED;
									    	handler.sendMessage(msg);	
											Log.v(TAG, "capture----4");
										} else {
											Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
											mtvInfo.setText(R.string.tips_snapshot_failed);
										}		
									} else {
										Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
										mtvInfo.setText(R.string.tips_snapshot_failed);
									}	
								}
							}							
						}
						break;
					}
					case R.id.realplay_toolbar_stop : {
							int view_number = mVideoContainer.GetFocusChannel();
							StopPlay(view_number);
						break;
					}
					case R.id.realplay_toolbar_stopall : {
							// StopPlay returns at once for empty or stopped slots, so looping over
							// all four is harmless.
							for(int i=0;i<4;i++) {
								StopPlay(i);
							}
						break;
					}
					case R.id.realplay_toolbar_sound : {
						// Unmuting opens sound for the focused view only, because OpenSound mutes
						// every other playing view. Muting stops listening on all four views.
						if(mbMute) {
							mbMute = false;
							mImgSound.setImageResource(R.drawable.controlbar_speak_on);
							OpenSound(mVideoContainer.GetFocusChannel());
						}
						else {
							mbMute = true;
							mImgSound.setImageResource(R.drawable.controlbar_speak_off);
							for(int i=0;i<4;i++) {
								CloseSound(i);
							}
						}	
						break;
					}
				}
			}
		};
		
		mImgPtz.setOnClickListener(mOnClickListener);
		mImgRecord.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgStop.setOnClickListener(mOnClickListener);
		mImgStopAll.setOnClickListener(mOnClickListener);
		mImgSound.setOnClickListener(mOnClickListener);
		
	}
	
	
	 public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape hides the bars so the video can take the whole screen.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mTitlebar.setVisibility(View.GONE);
			mControlBar.setVisibility(View.GONE);
			mtvInfo.setVisibility(View.GONE);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			mTitlebar.setVisibility(View.VISIBLE);
			mControlBar.setVisibility(View.VISIBLE);
			mtvInfo.setVisibility(View.VISIBLE);
		}
		
		mVideoContainer.requestLayout();
	 }
	 
	 private void startAutoPlay(){
		 // Page count is cameraCount divided by 4, rounded up, and the last page holds the
		 // remainder. Example: 9 cameras give 9/4 = 2 with remainder 1, so 3 pages, and the last
		 // page gets 1 view. With 8 cameras the remainder is 0, so the last page gets 4 views.
		 int cameraCount = DeviceListActivity.autoAddList.size();
    	 int pageNum = 0;
    	 int lastRowCameraNum = cameraCount%4;
    	 
    	 if(cameraCount != 0){
    		 if(cameraCount < 5){
        		 pageNum = 1;
        	 }else if(cameraCount >= 5){
        		 if(cameraCount%4 == 0){
        			 pageNum = cameraCount/4;
        		 }else{
        			 pageNum = cameraCount/4 + 1;
        		 }
        	 }
        	 
    		 // The old pages, dots and lists are cleared, and the layout's single container is
    		 // hidden. The pager then shows the new pages.
    		 viewPager.removeAllViews();
    		 dotsLinearLayout.removeAllViews();
    		 fragments.clear();
    		 dotViews.clear();
    		 mVideoContainer.setVisibility(View.GONE);
    		 // From here on, mVideoContainer is null until a page supplies its container through
    		 // setPrimaryItem, onPageSelected or checkVideoContainer.
    		 mVideoContainer = null;
    		 viewPager.setVisibility(View.VISIBLE);
        	 
        	 for(int i = 0;i<pageNum;i++){
        		 if(i == (pageNum - 1)){
        			 if(lastRowCameraNum == 0){
        				 fragments.add(new RealPlayFragment(this,4,i,pageNum,viewPager));
        			 }else{
        				 fragments.add(new RealPlayFragment(this,lastRowCameraNum,i,pageNum,viewPager));
        			 }
        		 }else{
        			 fragments.add(new RealPlayFragment(this,4,i,pageNum,viewPager));
        		 }
        		 // Dots are 15 by 15 pixels with 15-pixel side margins. The first dot starts
        		 // selected to match setCurrentItem(0).
        		 if(pageNum > 1){
        			 ImageView imageView = new ImageView(this);
        			 LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(15, 15);  
        			 mParams.leftMargin = 15;
        			 mParams.rightMargin = 15;
        			 imageView.setLayoutParams(mParams);
        			 if(i==0){
        				 imageView.setBackgroundResource(R.drawable.icon_dot_selected);
        			 }else{
        				 imageView.setBackgroundResource(R.drawable.icon_dot_normal);
        			 }
        			 dotViews.add(imageView);
        			 dotsLinearLayout.addView(imageView);
        		 }
        	 }
        	 // The listener is set before the adapter, so onPageSelected keeps mVideoContainer and
        	 // the dots in step with the shown page.
        	 viewPager.setOnPageChangeListener(this);  
        	 myViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(),fragments); 
        	 viewPager.setAdapter(myViewPagerAdapter);  
        	 viewPager.setCurrentItem(0); 
    		 
    	 }  
	 }
	 
	 
	 
	 
	 /**
	  * Points mVideoContainer at the container of the page at position; position must be a valid
	  * index into fragments.
	  */
	 public void checkVideoContainer(int position){
		 mVideoContainer = fragments.get(position).getmVideoContainer();
	 }
	      
	 /**
	  * Runs on the worker thread that setUpPlayState starts, and needs mInfo[view_number] to be
	  * non-null. If the slot has a camera, it attaches the camera to the slot's VideoView, marks
	  * the channel as used and registers this listener. It connects only if the channel isn't
	  * already connected, then starts the show, marks the slot as playing and applies the current
	  * sound setting.
	  */
	 public void StartPlay(int view_number) {

		 if(mInfo[view_number].mCamera != null) {
			 if(mInfo[view_number].bPlay)
				 StopPlay(view_number);
			 VideoView mVideoView = mVideoContainer.GetMonitor(view_number);
			 mVideoView.attachCamera(mInfo[view_number].mCamera, mInfo[view_number].mSelectedChannel);
			 mInfo[view_number].mCamera.setChannelUsed(mInfo[view_number].mSelectedChannel, true);
			 mInfo[view_number].mCamera.registerIOTCListener(this);
			 
			 if(mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel) == false) {
				// The connect uses the UID, and start uses the device's account and password, so
				// mDevice must have been found in setUpPlayState.
				mInfo[view_number].mCamera.connect(mInfo[view_number].mDevUID);
				mInfo[view_number].mCamera.start(mInfo[view_number].mSelectedChannel, mInfo[view_number].mDevice.View_Account, mInfo[view_number].mDevice.View_Password);
			 }
			 mInfo[view_number].mCamera.startShow(mInfo[view_number].mSelectedChannel);
			 mVideoContainer.SetPlayState(view_number, true);
			 mInfo[view_number].bPlay = true;
			 
			 OpenSound(view_number);
		 }
		 
		 mtvInfo.post(new Runnable() {
			@Override
			public void run() {
				mtvInfo.setText(R.string.startvideo);
			}
		});
	 }
	  
	 /**
	  * Does nothing unless the slot holds a camera that is playing. The order matters: recording
	  * stops while the channel is still in use, the listener is removed before the show stops, and
	  * the slot is cleared before the container is reset.
	  */
	 public void StopPlay(int i) {
		 if(mInfo[i] == null)
			 return;
		 if(mInfo[i].mCamera != null) {
			 if(mInfo[i].bPlay == true) {
				 
                     // PTZ mode applies to the whole screen, so stopping any view turns it off for
                     // every view.
                     if(mbPtz) {
		                 mbPtz = false;
                     	mImgPtz.setImageResource(R.drawable.controlbar_ptz_normal);
                     }
                    mVideoContainer.SetPtzState(mbPtz);
                    				
                     if(mInfo[i].bRecordState)
                    	 StopRecord(i);
			         mInfo[i].mCamera.setChannelUsed(mInfo[i].mSelectedChannel, false);
			         mInfo[i].mCamera.unregisterIOTCListener(this);
    		         // Stopping a view that was listening puts the mute flag and icon back to off,
    		         // so the next sound press unmutes again.
    		         if(mInfo[i].mIsListening) {
	   			          mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
	  			          mInfo[i].mIsListening = false;
	   			          mbMute = true;
	   			          mImgSound.setImageResource(R.drawable.controlbar_speak_off);
			         }
			         mInfo[i].mCamera.stopShow(mInfo[i].mSelectedChannel);
			         mInfo[i].bPlay = false;
			         // The slot is cleared here, so after this call mInfo[i] is null and the
			         // container calls below use only i. The camera callbacks read it under the same lock.
			         synchronized(this) { mInfo[i] = null; }
                     mVideoContainer.SetPlayState(i, false);
                     mVideoContainer.SetBusyState(i, false);
			         mVideoContainer.GetMonitor(i).deattachCamera();
	  			
	  			     mtvInfo.post(new Runnable() {
							@Override
							public void run() {
								mtvInfo.setText(R.string.stopvideo);
							}
	  			    });
		     }
	     }
	 }

	 /**
	  * Needs a playing slot with no open file. Once bRecordState is set, receiveOriginalFrameData
	  * writes each matching frame into the new file.
	  */
	 public void StartRecord(int i) {
		 if(mInfo[i].bPlay == true && mInfo[i].mFile == null) {
			 mInfo[i].mFile = new FileOperation(mInfo[i].mDevUID, mInfo[i].mSelectedChannel);
			 mInfo[i].bRecordState = true;
			 mVideoContainer.SetRecState(i, true);
			 mtvInfo.post(new Runnable() {
					@Override
					public void run() {
						mtvInfo.setText(R.string.startrecord);
					}
			 });
		 }	
	 }

	 /**
	  * Holds the same lock as receiveOriginalFrameData, so the file cannot be closed between the
	  * writes of a single frame.
	  */
	 public synchronized void StopRecord(int i) {
		 if(mInfo[i].mFile != null) {
			 mInfo[i].mFile.Close();
			 mInfo[i].mFile = null;
			 
			 mInfo[i].bRecordState = false;
			 mVideoContainer.SetRecState(i, false);
			
			 mtvInfo.post(new Runnable() {
					@Override
					public void run() {
						mtvInfo.setText(R.string.stoprecord);
					}
			 });
		 }
	 }

	 public void OpenSound(int nView) {
		 Log.v(TAG, "[opensound] nView =" + nView);
		 
		// While muted, nothing changes, not even the status text.
		if(mbMute) {
		}
		else {
			// Among the playing slots, the nView slot starts listening if it isn't already and is
			// unmuted, and every other slot is muted. Only one view is audible at a time. The
			// status text is posted even when the nView slot is empty.
			for(int i=0;i<4;i++) {
			if(mInfo[i] != null && mInfo[i].mCamera != null) {
					if(mInfo[i].bPlay == true) {
						if(i == nView) {
							if(mInfo[i].mIsListening == false) {
								mInfo[i].mCamera.startListening(mInfo[i].mSelectedChannel);
								mInfo[i].mIsListening = true;
							}
							mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel, false);
						}
						else
							mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel, true);
					}
				}
			}	
				mtvInfo.post(new Runnable() {
					@Override
					public void run() {
						mtvInfo.setText(R.string.opensound);
					}
				});
				
			}
	 }
	 
	 /**
	  * Stops listening on every playing slot but leaves mbMute and the sound icon unchanged.
	  */
	 public void stopAllSound(){
		 for(int i=0;i<4;i++) {
				if(mInfo[i] != null && mInfo[i].mCamera != null) {
						if(mInfo[i].bPlay == true) {
							if(mInfo[i].mIsListening == true) {
								mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
								mInfo[i].mIsListening = false;
							}
						}
				}
		 }	
	 }
	 
	 /**
	  * The status text is posted only when the slot is playing, even if it was not listening.
	  */
	 public void CloseSound(int nView) {
		 if(mInfo[nView] != null && mInfo[nView].mCamera != null) {
				if(mInfo[nView].bPlay == true) {
						if(mInfo[nView].mIsListening == true) {
							mInfo[nView].mCamera.stopListening(mInfo[nView].mSelectedChannel);
							mInfo[nView].mIsListening = false;
						}
			
						mtvInfo.post(new Runnable() {
							@Override
							public void run() {
								mtvInfo.setText(R.string.closesound);
							}
						});
			    	}	
			}	
	 }

	 /**
	  * Works only in PTZ mode and for a playing slot. It sends the command, speed and point as
	  * IOCTRL type 4097. After 1.5 s it sends command 0 at speed 0x08 to the same view. Command
	  * codes with no branch below leave the status text unchanged; for example, 3 shows ptzleft.
	  */
	 public void PtzControl(int nView, int ptzCommand, int ptzSpeed, int ptzPoint) {
		 if(mbPtz == false)
			 return;
		 
		 if(mInfo[nView] != null && mInfo[nView].mCamera != null) {
			  	if(mInfo[nView].bPlay == true) {
			    	mInfo[nView].mCamera.sendIOCtrl(mInfo[nView].mSelectedChannel, 4097,	AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)ptzCommand, (byte)ptzSpeed, (byte)ptzPoint, (byte)0, (byte)0, (byte)0));
			    	
			    	final int ptzView = nView;
			    	
			    	// after 1.5 s follow up with PTZ command 0
			    	new Handler().postDelayed(new Runnable() {				
						public void run() {
							// The delayed send reads the slot again, so if the view was stopped
							// and cleared in the meantime, nothing is sent.
							if(mInfo[ptzView] != null && mInfo[ptzView].mCamera != null && mInfo[ptzView].mSelectedChannel >= 0) {
								int ptzSpeed = 0x08;
								mInfo[ptzView].mCamera.sendIOCtrl(mInfo[ptzView].mSelectedChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)0, (byte)ptzSpeed, (byte)0, (byte)0, (byte)0, (byte)0));
							}						
						}
					}, 1500);		
			 
			 	if(ptzCommand == 3) {
			 		mtvInfo.setText(R.string.ptzleft);
			 	}
			 	else if(ptzCommand == 6) {
			 		mtvInfo.setText(R.string.ptzright);
			 	}
			 	else if(ptzCommand == 1) {
			 		mtvInfo.setText(R.string.ptzup);
			 	}
			 	else if(ptzCommand == 2) {
			 		mtvInfo.setText(R.string.ptzdown);
			 	}
			 	else if(ptzCommand == 23) {
			 		mtvInfo.setText(R.string.zoomin);
			 	}
			 	else if(ptzCommand == 24) {
			 		mtvInfo.setText(R.string.zoomout);
			 	}
			 	else if(ptzCommand == 26) {
			 		mtvInfo.setText(R.string.focusfar);
			 	}
			 	else if(ptzCommand == 25) {
			 		mtvInfo.setText(R.string.focusnear);
			 	}
			 	else if(ptzCommand == 12) {
			 		mtvInfo.setText(R.string.preset);
			 	}
			 	else if(ptzCommand == 32) {
			 		mtvInfo.setText(R.string.curisestart);
			 	}
			 	else if(ptzCommand == 50) {
			 		mtvInfo.setText(R.string.curisestop);
			 	}
			    }
			} 
	 }

	 @Override
	 protected void onResume() {
		super.onResume();
		// autoAdd is cleared after the rebuild, so a later resume keeps the current pages and the
		// views that are playing.
		if(DeviceListActivity.autoAdd == true){
			for(int i=0;i<4;i++) {
				StopPlay(i);
			}
			isFirstLoad = true;
			startAutoPlay();
			DeviceListActivity.autoAdd = false;
		}
	} 
	 
     /**
      * Refuses to start if any slot already shows the same UID and channel. Otherwise it stops the
      * target view, fills its slot with UID, UUID and channel, and looks up the camera and the
      * device. If no camera matches, mCamera stays null and StartPlay attaches nothing.
      */
     public void setUpPlayState(final String uid,final String uuid, int nSelectChannel, int view_number){
    	for(int i=0;i<4;i++) {
 			if(mInfo[i] != null && mInfo[i].mCamera != null) {
 				// The duplicate check compares the UID exactly; the lookups below ignore case.
 				if(mInfo[i] != null && mInfo[i].mCamera.getUID().equals(uid) && mInfo[i].mSelectedChannel == nSelectChannel) {
 					Toast.makeText(this, getText(R.string.taskexists).toString(), Toast.LENGTH_SHORT).show();
 					return;
 				}		
 			}
 		}
    	
    	// A view that plays another camera or channel is stopped here, on the UI thread, before its slot is reused.
    	StopPlay(view_number);
    	if(mInfo[view_number] == null){
    		mInfo[view_number] = new Info();
    	}
    	mInfo[view_number].mDevUID = uid;
    	mInfo[view_number].mDevUUID = uuid;
    	mInfo[view_number].mSelectedChannel = nSelectChannel;
    	
		Iterator<MyCamera>iterator = DeviceListActivity.CameraList.iterator();
		// The first camera whose UID and UUID both match, ignoring case, is used.
		while(iterator.hasNext()) {
			MyCamera camera = iterator.next();
			
			if(mInfo[view_number].mDevUID.equalsIgnoreCase(camera.getUID()) && mInfo[view_number].mDevUUID.equalsIgnoreCase(camera.getUUID())) {
				mInfo[view_number].mCamera = camera;
				break;
			}
		}
		
		Iterator<DeviceInfo> devIterator = DeviceListActivity.DeviceList.iterator();
		while(devIterator.hasNext()) {
			DeviceInfo dev = devIterator.next();
			
			if(mInfo[view_number].mDevUID.equalsIgnoreCase(dev.UID) && mInfo[view_number].mDevUUID.equalsIgnoreCase(dev.UUID)) {
				mInfo[view_number].mDevice = dev;
				break;
			}
		}
		
		final int startplay_view_number = view_number;
		// The waiting flag and the busy indicator are cleared together in receiveFrameData when
		// the first frame arrives.
		mInfo[view_number].mbWaiting = true;
		mVideoContainer.SetBusyState(view_number, true);
		// StartPlay runs on a new thread off the UI thread, so its UI updates have
		// to be posted through mtvInfo.
		new Thread(new Runnable() {
			@Override
			public void run() {
				StartPlay(startplay_view_number);
			}
		}).start();
    }
     
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful pick carries the view, UID, UUID and channel extras.
		if(RESULT_OK==resultCode){
			Bundle bundle = data.getExtras();
			int nSelectChannel;

			// Bundle.getInt returns 0 for a missing key, so a missing view number selects view 0.
			int view_number = bundle.getInt("view_number");
			String uid = bundle.getString("dev_uid");
			String uuid = bundle.getString("dev_uuid");
			nSelectChannel = bundle.getInt("camera_channel");
			
			Log.v(TAG, "uid = " + uid);
			Log.v(TAG, "uuid = " + uuid);
			Log.v(TAG, "nSelectChannel = " + nSelectChannel);
			
			setUpPlayState(uid,uuid,nSelectChannel, view_number);	
		}
	}
	
	@Override
	public synchronized void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
		for(int i=0;i<4;i++) {
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay == true && mInfo[i].bRecordState == true) {
				if(mInfo[i].mCamera == camera && avChannel == mInfo[i].mSelectedChannel) {
					if(mInfo[i].mFile != null) {						
						if(mInfo[i].mFile.GetFileLen() == 0 && framehead[2] != 1)
							return;
						String tag = "TUTKH264";
		
						int nDataLen = headlen + dataLen;
						byte[] datalen = new byte[4];
						datalen[0] = (byte)((nDataLen >> 0 ) & 0xFF);
						datalen[1] = (byte)((nDataLen >> 8 ) & 0xFF);
						datalen[2] = (byte)((nDataLen >> 16 ) & 0xFF);
						datalen[3] = (byte)((nDataLen >> 24 ) & 0xFF);
				
						mInfo[i].mFile.WriteData(tag.getBytes(), tag.length());
						mInfo[i].mFile.WriteData(datalen, 4);
						mInfo[i].mFile.WriteData(framehead, headlen);
						mInfo[i].mFile.WriteData(data, dataLen);
					}	
				}
			}
		 }	
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight, int nStreamIndex, int nSeconds) {
	}

	@Override
	public synchronized void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		for(int i=0;i<4;i++) {
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay == true) {
					if(mInfo[i].mCamera == camera && avChannel == mInfo[i].mSelectedChannel) {
						if(mInfo[i].mbWaiting == true) {
							final int nWaitView = i;
							mVideoContainer.post(new Runnable() {
								@Override
								public void run() {
									mVideoContainer.SetBusyState(nWaitView, false);
								}
							});
							
							mInfo[i].mbWaiting = false;
						}
					}
			}
		}	
	}

	@Override
	public synchronized void receiveSessionInfo(Camera camera, int resultCode) {
		for(int i=0;i<4;i++) {
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].mCamera == camera) {
				Bundle bundle = new Bundle();
				bundle.putInt("view_number", i);
				
				Message msg = handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				
				handler.sendMessage(msg);
				
				Log.v(TAG, "resultCode =" + resultCode);
				
				switch(resultCode) {
				
				}
			}
		}
	}

	@Override
	public synchronized void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		for(int i=0;i<4;i++) {
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].mCamera == camera) {
				if(avChannel == mInfo[i].mSelectedChannel) {
					Bundle bundle = new Bundle();
					bundle.putInt("avChannel", avChannel);
					bundle.putInt("view_number", i);
					
					Message msg = handler.obtainMessage();
					msg.what = resultCode;
					msg.setData(bundle);
					
					handler.sendMessage(msg);
				}
			}
		}	
	}
	@Override
	public synchronized void receiveIOCtrlData(Camera camera, int avChannel,int avIOCtrlMsgType, byte[] data) {
		for(int i=0;i<4;i++) {
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].mCamera == camera) {
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel", avChannel);
				bundle.putByteArray("data", data);
				
				Message msg = handler.obtainMessage();
				msg.setData(bundle);
				msg.what = avIOCtrlMsgType;
				
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread. This
	 * is why camera callbacks stop views through it rather than calling StopPlay directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			final Bundle bundle = msg.getData();	
			
			final int avChannel = bundle.getInt("avChannel");
			final byte[] dat = bundle.getByteArray("data");
			// The view is the "view_number" the sender put in the bundle; messages without one
			// (IOCTRL replies, the snapshot confirmation) act on the focused view.
			final int view_number = bundle.getInt("view_number", mVideoContainer.GetFocusChannel());
			
			// Messages for an empty view are dropped, which includes the snapshot confirmation
			// when the focused view is empty.
			if(mInfo[view_number] == null)
				return;
			
			switch(msg.what) {
				// A lost session or channel stops its view. Session codes, channel codes and
				// IOCTRL types all share this one "what" space, so any of them equal to 3 lands
				// here.
				case Camera.CONNECTION_STATE_DISCONNECTED:{
					StopPlay(view_number);
					break;
				}
				case STS_SNAPSHOT_SCANNED: {
					Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT).show();
				
					mtvInfo.setText(R.string.tips_snapshot_ok);
					break;
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Maps session modes 0, 1 and 2 to their labels; any other value maps to the "none" label.
	 */
	private String getSessionMode(int mode) {
		String sMode = "";
		
		if(mode == 0)
			sMode = getText(R.string.connmode_p2p).toString();
		else if(mode == 1)
			sMode = getText(R.string.connmode_relay).toString();
		else if(mode == 2)
			sMode = getText(R.string.connmode_lan).toString();
		else
			sMode = getText(R.string.connmode_none).toString();
		
		return sMode;
	}
	
	/**
	 * Per-view state; the waiting flag starts true, and the channel defaults to 0.
	 */
	public class Info {
		private MyCamera mCamera;
		private FileOperation mFile;
		private DeviceInfo mDevice;
		String mDevUID;
		String mDevUUID;
		int mSelectedChannel = 0;
		boolean bPlay;
		boolean bRecordState;
		/**
		 * Cleared by receiveFrameData when the first frame for this slot arrives.
		 */
		boolean mbWaiting = true;
		private boolean mIsListening = false;
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// stoprealplay needs both a uid and a channel; a channel of -1, the default for a
			// missing extra, means the intent is ignored. UIDs are compared exactly.
			if(intent.getAction().equalsIgnoreCase("com.p2pviewcam.stoprealplay")) {
				String uid = intent.getStringExtra("uid");
				int nChannelIndex = intent.getIntExtra("channel", -1);
				
				if(uid == null || uid.length() == 0 || nChannelIndex == -1)
					return;
				
				for(int i=0;i<4;i++) {
					if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay == true) {
						if(mInfo[i].mCamera.getUID().equals(uid)) {
							if(nChannelIndex == mInfo[i].mSelectedChannel)
								StopPlay(i);
						}
					}
				}
			} else if(intent.getAction().equalsIgnoreCase("com.p2pviewcam.stopcamera")) {
				String uid = intent.getStringExtra("uid");
				
				if(uid == null || uid.length() == 0)
					return;
				
				for(int i=0;i<4;i++) {
					if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay == true) {
						if(mInfo[i].mCamera.getUID().equals(uid))
							StopPlay(i);
					}
				}
			} else if(intent.getAction().equalsIgnoreCase("com.p2pviewcam.stopallrealplay")) {
				for(int i=0;i<4;i++) {
					if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay == true) {
						StopPlay(i);
					}
				}
			}
		}
	}
	
	/**
	 * Only the mounted state counts as usable.
	 */
	private static boolean isSDCardValid() {
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns false without writing when the name is null or empty. Otherwise it writes a JPEG at
	 * quality 90 and overwrites any old file. If an exception occurs, the stream is closed in
	 * finally and false is returned. Only a saved file is added to the gallery.
	 */
	private boolean saveImage(String fileName,Bitmap bitmap) {
		boolean retVal = false;
		if(null != fileName && fileName.length()>0) {
			FileOutputStream fos = null;
			boolean bErr = false;
			try {	
				fos = new FileOutputStream(fileName,false);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				retVal = true;
			} catch(Exception ex) {
				bErr = true;
				System.out.println("saveImage(.): " + ex.getMessage());
			} finally {
				if(bErr) {
					try {
						if(null!=fos) {
							fos.close();
						}
					}catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}	
		
		if(retVal) {
			File file = new File(fileName);
			addImageGallery(file);
		}
		
		return retVal;
	}
	
	/**
	 * Inserts the file's path and MIME type into the external images table, so gallery apps can
	 * list the snapshot.
	 */
	private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
	
	private static String getFileNameWithTime(int nChannel) {
		// Uses local time from the default Calendar.
		java.util.Calendar c = java.util.Calendar.getInstance();
		int mYear = c.get(java.util.Calendar.YEAR); 
		int mMonth = c.get(java.util.Calendar.MONTH) + 1;// 获取当前月份
		int mDay = c.get(java.util.Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		int mHour = c.get(java.util.Calendar.HOUR_OF_DAY);//获取当前的小时数
		int mMinute = c.get(java.util.Calendar.MINUTE);//获取当前的分钟数
		int mSec = c.get(java.util.Calendar.SECOND);//获取当前的秒
		
		// Channels are shown 1-based. Example: channel 0 at 2:05:09 pm becomes
		// ..._140509_CH01.jpg.
		String sFileName = String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg", mYear, mMonth, mDay, mHour, mMinute, mSec, nChannel + 1);
		
		return sFileName;
	}
	 @Override
	 protected void onDestroy() {
		// The receiver registered in onCreate is unregistered here; the views stop and the capture sound is released.
		super.onDestroy();
		if(mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);	
		for(int i=0;i<4;i++)
			StopPlay(i);
		if(mp != null)
			mp.release();
	 }

	/**
	 * Uses the same list object as fragments, so pages added to fragments show up here without
	 * copying.
	 */
	private class MyViewPagerAdapter extends FragmentStatePagerAdapter{

		private List<RealPlayFragment> fragmentList = new ArrayList<RealPlayFragment>();
		
		public MyViewPagerAdapter(FragmentManager fm,List<RealPlayFragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;

		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return fragmentList == null ? 0 : fragmentList.size();
		}

		private Fragment mPrimary;

		// support-v4 r7's FragmentStatePagerAdapter gives no visibility hints (later ones do), and pages play on them.
		@Override
		public void setPrimaryItem(android.view.ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if(object != mPrimary) {
				if(mPrimary != null) {
					// A swipe selects the new page before the pager settles: the old page stops through its own container.
					mVideoContainer = ((RealPlayFragment) mPrimary).getmVideoContainer();
					mPrimary.setUserVisibleHint(false);
				}
				mPrimary = (Fragment) object;
				mPrimary.setUserVisibleHint(true);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager re-create every page whenever notifyDataSetChanged is
			// called.
			return POSITION_NONE;
		}
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * Switches mVideoContainer to the selected page's container and highlights its dot. With a
	 * single page, dotViews is empty and the loop does nothing.
	 */
	@Override
	public void onPageSelected(int position) {
		viewPager.setCurrentItem(position);
		mVideoContainer = fragments.get(position).getmVideoContainer();
		for(int i = 0;i < dotViews.size();i++){
			if(i == position){
				dotViews.get(position).setBackgroundResource(R.drawable.icon_dot_selected);
			}else{
				dotViews.get(i).setBackgroundResource(R.drawable.icon_dot_normal);
			}
		}
	}
}
