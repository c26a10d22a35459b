/*
 * Plays a recorded video file from local storage through a native file decoder and shows its
 * frames, position and controls. onCreate reads the path from the "file_path" intent extra, binds
 * the widgets, builds the decoder callback and starts playback. Each callback writes a frame into
 * the SingleMonitor and, depending on its type, records the length, moves the seek bar and time
 * text, or stops at the end. The buttons share one click listener that changes the state fields
 * and forwards pause, speed, mute and capture to FilePlayer with the open handle, and the seek bar
 * forwards seeks the same way. onDestroy stops playback and frees the sound player.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.h264.FilePlay.FilePlaybackInterface;
import com.h264.FilePlay.FilePlayer;

import java.util.Calendar;

public class LocalPlaybackActivity  extends Activity{
	private static final String TAG = "LocalPlaybackActivity";
	
	/**
	 * One listener serves all six control buttons and branches on the clicked view's id; FindViews
	 * creates and attaches it.
	 */
	public View.OnClickListener mOnClickListener;
	
	public ImageView mImgSpeedDown;
	public ImageView mImgStop;
	public ImageView mImgPlay;
	public ImageView mImgSpeedUp;
	public ImageView mImgCapture;
	public ImageView mImgSound;
	
	public TextView mtvTime;
	public TextView mtvSpeed;
	
	public SeekBar mSeekBar;
	
	/**
	 * Length reported by the decoder with type 1 reports, and the seek bar's maximum. It is 0
	 * until the first such report, and while it is 0 seeks are skipped.
	 */
	public int mTotalValues;
	/**
	 * Position from type 2 reports; the posted UI update reads it to move the thumb and format the
	 * time text.
	 */
	public int mCurrentValues;
	/**
	 * True from touch start until 500 ms after release. While it is set, position reports update
	 * the time text but leave the thumb where the user put it.
	 */
	public boolean mbTracking;
	
	SingleMonitor mSingleMonitor;

    /**
     * A value of 0 means no decoder is open; the button handlers check it and skip player calls
     * when it is zero.
     */
    public int mFilePlayHandle = 0;
    /**
     * Passed to AVFileSetSpeed. The slow and fast buttons only move it among -2, 1 and 2.
     */
    public int mSpeed = 1;
    public boolean mbMute;
    /**
     * True from StartPlay until StopPlay; decides whether the play button starts playback or
     * toggles pause.
     */
    public boolean mbPlay;
    public boolean mTracking = false;
    /**
     * Toggled by the play button while playing; StopPlay clears it so the next start is not
     * paused.
     */
    public boolean mbPause;
    /**
     * Shutter sound for captures: created on the first capture, reused after that, and released in
     * onDestroy.
     */
    public MediaPlayer mp;
    
    FilePlaybackInterface     mInterface;
    FilePlayer                mFilePlayer;
    String mPlaybackFileName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mbTracking = false;
        mbMute = false;
        mbPlay = false;
        mbPause = false;

        Intent i = getIntent();
        // The starting intent must carry extras; getExtras() returns null when it has none, and
        // this line then throws.
        mPlaybackFileName = i.getExtras().getString("file_path");
        
        // The layout must be set before FindViews, because findViewById only finds views after
        // setContentView.
        setContentView(R.layout.localplayback);
        FindViews();
        InitContent();
        // The callback must exist before StartPlay, which registers it with the player.
        mInterface = new FilePlaybackInterface(){
          public void FilePlaybackCallback(int nChannel, byte[] pData,
                  int nWidth, int nHeight, int nType ,int nValues){
              // Every report delivers a frame to the monitor, whatever its type.
              mSingleMonitor.WriteIn(pData, nWidth, nHeight);
              // A type 1 report only stores the length. The seek bar picks it up on the next type
              // 2 report, when its maximum is compared and reset.
              if(nType == 1){
                  mTotalValues = nValues;
              }else if(nType == 2){
                  mCurrentValues = nValues;
                  // post runs the widget changes on the UI thread, whichever thread the decoder
                  // calls from.
                  mSeekBar.post(new Runnable(){
                      @Override
                      public void run() {
                          if(!mbTracking){
                              Log.v(TAG, "getMax = " + mSeekBar.getMax());
                              if(mSeekBar.getMax() != mTotalValues){
                                  mSeekBar.setMax(mTotalValues);
                              }
                              mSeekBar.setProgress(mCurrentValues);
                          }
                          // The position is shown as minutes and seconds; for example, 125 gives
                          // 125/60 = 2 and 125%60 = 5, shown as "02:05".
                          String tvProgress = String.format("%02d:%02d", mCurrentValues/60,mCurrentValues%60);
                          mtvTime.setText(tvProgress);
                      }
                  });
              }else if(nType == 3){
                  mSeekBar.post(new Runnable(){
                      @Override
                      public void run(){
                           mSeekBar.setProgress(0);
                           mtvTime.setText("00:00");
                          StopPlay();
                      }
                    });
              }
          }
      };
      
      StartPlay();
    }
    
    /**
     * Binds the widgets and attaches the listeners. It must run after setContentView and before
     * StartPlay, which uses mImgPlay and mSingleMonitor.
     */
    public void FindViews()
    {
        mSingleMonitor = (SingleMonitor)findViewById( R.id.local_playback_video );
        
        this.mSeekBar = (SeekBar)findViewById(R.id.local_playback_progressbar);
        this.mtvTime = (TextView)findViewById(R.id.local_playback_progress_text);
        this.mtvSpeed = (TextView)findViewById(R.id.local_playback_playrate_text);
        
        this.mImgPlay = (ImageView)findViewById(R.id.local_playback_controlbar_play);
        this.mImgStop = (ImageView)findViewById(R.id.local_playback_controlbar_stop);
        this.mImgSpeedUp = (ImageView)findViewById(R.id.local_playback_controlbar_fast);
        this.mImgSpeedDown = (ImageView)findViewById(R.id.local_playback_controlbar_slow);
        this.mImgCapture = (ImageView)findViewById(R.id.local_playback_controlbar_capture);
        this.mImgSound = (ImageView)findViewById(R.id.local_playback_controlbar_soundopen);
        
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mbTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The position is read only on release, so dragging itself sends no seeks.
                int nValues = seekBar.getProgress();
                // The decoder seeks by percent, not seconds. For example, progress 30 with a total
                // of 120 gives 30*100/120 = 25. Integer division drops the fraction. Until the
                // decoder has reported a length above zero there is nothing to seek in.
                if(mTotalValues > 0)
                    mFilePlayer.AVFileSeekPos(mFilePlayHandle, nValues * 100 / mTotalValues);
                // mbTracking stays set for 500 ms while the seek settles, so position reports
                // from before the seek do not move the thumb back; the UI thread goes on meanwhile.
                mSeekBar.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        mbTracking = false; 
                    }
                }, 500);
            }
            
        });
        
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch( v.getId() )
                {
                case R.id.local_playback_controlbar_stop:
                {
                    StopPlay();
                }
                break;
                case R.id.local_playback_controlbar_play:
                {
                    ImageView imgPlay = (ImageView)findViewById(R.id.local_playback_controlbar_play);
                    // When nothing is playing, the play button reopens the file from the start
                    // through StartPlay.
                    if(!mbPlay){
                        imgPlay.setImageResource(R.drawable.pause);
                        StartPlay();
                    }else{
                        // While playing, each press flips pause. bState 1 pauses and 0 resumes,
                        // and the current speed is sent again after the change.
                        mbPause = !mbPause;
                        int bState = 0;
                        if(mbPause){
                            imgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
                            bState =1;
                            mFilePlayer.AVFileSetSpeed(mFilePlayHandle,mSpeed);
                        }else{
                            imgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
                            bState = 0;
                        }
                        if(mFilePlayer != null && mFilePlayHandle != 0){
                            mFilePlayer.AVFilePause(mFilePlayHandle, bState);
                            mFilePlayer.AVFileSetSpeed(mFilePlayHandle,mSpeed);
                        }
                    }
                }
                break;
                case R.id.local_playback_controlbar_capture:
                {
                    // A capture needs an open decoder. The name comes from getFileNameWithTime(1),
                    // so it ends in "_CH02.jpg".
                    if(mFilePlayer != null && mFilePlayHandle !=0){
                        String file = Environment.getExternalStorageDirectory()+ "/zview/Snapshot/" + getFileNameWithTime(1);
                        mFilePlayer.AVFileCapture(mFilePlayHandle,file);
                        
                        if(mp==null)
                       {
                            mp = MediaPlayer.create(LocalPlaybackActivity.this, R.raw.capture);
                       }
                        mp.start();
                        Toast.makeText(LocalPlaybackActivity.this, getText(R.string.tips_snapshot_ok),
                                Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(LocalPlaybackActivity.this, getText(R.string.tips_snapshot_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    
                }
                break;
                case R.id.local_playback_controlbar_slow:
                {
                    // The slow button steps 2 to 1 and 1 to -2. At -2 the speed stays unchanged,
                    // and the label shows "-2X".
                    switch(mSpeed){
                    case 1:
                        mSpeed = -2;
                        break;
                    case 2:
                        mSpeed = 1;
                        break;
                    default:
                        break;
                    }
                    String text = String.format("%dX",mSpeed);
                    mtvSpeed.setText(text);
                    if(mFilePlayer != null && mFilePlayHandle != 0){
                        mFilePlayer.AVFileSetSpeed(mFilePlayHandle,mSpeed);
                    }
                }
                break;
                case R.id.local_playback_controlbar_fast:
                {
                    // The fast button mirrors the slow one: -2 goes to 1 and 1 goes to 2, while at
                    // 2 the speed stays put.
                    switch(mSpeed){
                    case 1:
                        mSpeed = 2;
                        break;
                    case -2:
                        mSpeed = 1;
                        break;
                    default:
                        break;
                    }
                    String text = String.format("%dX",mSpeed);
                    mtvSpeed.setText(text);
                    if(mFilePlayer != null && mFilePlayHandle != 0){
                        mFilePlayer.AVFileSetSpeed(mFilePlayHandle,mSpeed);
                    }
                }
                break;
                case R.id.local_playback_controlbar_soundopen:
                {
                    // nMute is 1 to silence and 0 to restore sound, and the icon shows the new
                    // state. The flag flips even when no decoder is open.
                    int nMute = 1;
                    if(mbMute){
                        mbMute = false;
                        mImgSound.setImageResource(R.drawable.local_playback_controlbar_soundopen);
                        nMute = 0;
                    }else{
                        mbMute = true;
                        mImgSound.setImageResource(R.drawable.local_playback_controlbar_soundclose);
                        nMute = 1;
                    }
                    if(mFilePlayer != null && mFilePlayHandle != 0){
                        mFilePlayer.AVFileSetMute(mFilePlayHandle,nMute);
                    }
                }
                break;
                    default:
                        break;
                }
            }
        };
        
        this.mImgStop.setOnClickListener( this.mOnClickListener );
        this.mImgSpeedUp.setOnClickListener( this.mOnClickListener );
        this.mImgSpeedDown.setOnClickListener( this.mOnClickListener );
        this.mImgCapture.setOnClickListener( this.mOnClickListener );
        this.mImgPlay.setOnClickListener( this.mOnClickListener );
        this.mImgSound.setOnClickListener( this.mOnClickListener );
    }
    
    /**
     * Landscape hides the control bar, progress row and title so the video fills the screen, and
     * portrait shows them again. Other orientation values change nothing, and invalidate redraws
     * the monitor at its new size.
     */
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.local_playback_controlbar).setVisibility(View.GONE);
            findViewById(R.id.local_playback_progress).setVisibility(View.GONE);
            findViewById(R.id.local_playback_title).setVisibility(View.GONE);
            mSingleMonitor .invalidate();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.local_playback_controlbar).setVisibility(View.VISIBLE);
            findViewById(R.id.local_playback_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.local_playback_title).setVisibility(View.VISIBLE);
            mSingleMonitor .invalidate();
        }
    }
    
    /**
     * Resets the position, time and speed display to their starting values.
     */
    public void InitContent() {
        this.mSeekBar.setProgress(0);
        this.mtvTime.setText("00:00");
        this.mtvSpeed.setText("1X");
    }
    
    /**
     * Restarting is allowed: an open decoder is closed and its handle zeroed before a new one
     * opens. The FilePlayer object is created once and reused.
     */
    public void StartPlay(){
        if((mFilePlayHandle != 0) && (mFilePlayer != null))
        {
            mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
            mFilePlayHandle = 0;
        }
        
        if(mFilePlayer == null)
            mFilePlayer = new FilePlayer() ;
        // The path is turned into bytes with the platform default charset before it goes to the
        // native decoder.
        mFilePlayHandle = mFilePlayer.AVOpenFileDecoder(mPlaybackFileName.getBytes());
        // The callback is registered before AVStartFilePlay, so the first reports already reach
        // it.
        mFilePlayer.SetFilePlaybackInterface(mInterface);
        mFilePlayer.AVStartFilePlay(mFilePlayHandle);
        mbPlay = true;
        // The placeholder background is cleared so decoded frames show; StopPlay puts the icon
        // back.
        mSingleMonitor.setBackgroundResource(0);
        mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
    }
    
    /**
     * Stops before closing the decoder. A second call finds the handle at 0, skips the player and
     * only resets the UI.
     */
    public void StopPlay(){
        if (mFilePlayHandle != 0) {
            mFilePlayer.AVStopFilePlay(mFilePlayHandle);
            mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
            mFilePlayHandle = 0;
        }
        mbPlay = false;
        mbPause = false;
        mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
        mtvTime.setText("00:00");
        // The speed returns to 1X, the speed a newly opened decoder starts at.
        mSpeed = 1;
        mtvSpeed.setText("1X");
        mSingleMonitor.setBackgroundResource(R.drawable.icon);
    }

    /**
     * Builds a snapshot name from the current local time and the channel; any caller gets the same
     * pattern.
     */
    private static String getFileNameWithTime(int nChannel){
        Calendar c=Calendar.getInstance(); 
        int mYear=c.get(Calendar.YEAR); //获取当前年份  
       int mMonth=c.get(Calendar.MONTH)+1;//获取当前月份  
       int mDay=c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码  
        int mHour=c.get(Calendar.HOUR_OF_DAY);
        int mMinute=c.get(Calendar.MINUTE);
        int mSec=c.get(Calendar.SECOND);
        // The month from Calendar is zero-based, hence the +1 above. The channel is printed
        // one-based. Two captures within one second get the same name.
        return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg",mYear,mMonth,mDay,mHour,mMinute,mSec,nChannel+1);
  }
    
    @Override
    protected void onDestroy()
    {
        // Tearing down here releases the native decoder and the shutter sound player when the
        // activity goes away.
        super.onDestroy();
        // StopPlay runs first so the decoder is closed before the sound player is released.
        StopPlay();
        if(mp != null){
            mp.release();
            mp = null;
        }
    }
}
