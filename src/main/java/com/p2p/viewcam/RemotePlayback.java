/*
 * Shows a month calendar that marks the days on which a camera has recordings, and lets the user
 * pick one of those days. searchMonth sends a time-zone request and a month-record request over
 * the camera's I/O control channel. The listener repacks each reply into a Message, so handler
 * processes it on its own thread, where it updates the calendar or the shared GMT offset. Each
 * search is bracketed by a loading dialog and a ten-second timer, which endSearch tears down.
 * findViews must run before init or refresh, since both use the views it looks up.
 */
package com.p2p.viewcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovia.calendar.CalendarView;
import com.ixnovia.calendar.UpdateCalendarInterface;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RemotePlayback extends LinearLayout {
    private static final String TAG = "RemotePlayback";

    /**
     * Replies from any other camera are dropped in receiveIOCtrlData; this stays null until init
     * or the activity's device selection sets it.
     */
    public MyCamera  mCamera;

    public LayoutInflater mInflater;
    public Context mContext ;

    public  CalendarView mCalendarView ;

    public  ImageView mBtnSelect ;
    public  TextView  mtvSelect   ;
    public  Button    mBtnNext    ;
    public  Button    mBtnCancel ;
    public  TextView  mtvTitle   ;

    public  Timer mTimer ;
    public  ProgressDialog mProgressDialog ;

    /**
     * mMonth is 1-based (InitTime adds 1, searchMonth subtracts 1), and mDay is the last day
     * tapped on the calendar.
     */
    public int  mYear  = 0 ;
    public int  mMonth = 0 ;
    public int  mDay   = 0 ;

    public  MyApp mApp ;
    public OnClickListener   mOnClickListener  = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == mBtnSelect.getId()){
                ;
			}else if(v.getId() == R.id.remote_playback_title_button_refresh){
				refresh();
			}
		}
	};

	/**
	 * These share handler with I/O control replies, whose type becomes msg.what, so they must
	 * differ from the reply types handled below.
	 */
	private static final int SEARCHMONTH_START    = 1 ;
    private static final int SEARCHMONTH_FINISHED = 2 ;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any earlier dialog and timer are replaced, so at most one of each exists.
            if(msg.what == SEARCHMONTH_START){
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                    mProgressDialog = null ;
                }
                mProgressDialog = new ProgressDialog(mContext);
                // The user cannot dismiss the dialog; only a reply, the timer or uninit closes it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(mContext.getString(R.string.loading));
                mProgressDialog.show();
                {
                    if(mTimer != null){
                        mTimer.cancel();
                        mTimer = null ;
                    }
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // If no month reply arrives within 10 seconds, the loading dialog is
                            // dropped so the non-cancelable dialog does not block the screen. The
                            // handler's thread does it, the only one that touches the dialog.
                            handler.sendEmptyMessage(SEARCHMONTH_FINISHED);
                        }
                    },10*1000);
                }
            }else if(msg.what == SEARCHMONTH_FINISHED){
                endSearch();
            }else if(msg.what == 8198){
                // month record response
                Bundle bundle = msg.getData();
                bundle.getInt("channel");
                byte [] data = bundle.getByteArray("data");

                AVIOCTRLDEFs.SMsgAVIoctrlGetMonthRecordResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlGetMonthRecordResp(data);
                // Only a reply for the channel currently selected changes the calendar, and it is
                // filed under the month held at the time the reply is handled.
                if(resp.channel == RemotePlaybackActivity.mChannel){
                    mCalendarView.mRecordTimeInfo.nYear = mYear ;
                    mCalendarView.mRecordTimeInfo.nMonth = mMonth ;
                    // The value is stored unchanged, and updateCalendar draws the month from it.
                    mCalendarView.mRecordTimeInfo.nDayBits = resp.month_record_info ;
                    Log.v(TAG, "nDayBits =" +mCalendarView.mRecordTimeInfo.nDayBits);
                    mCalendarView.updateCalendar();
                }
                // The wait ends even when the channel does not match, so a stray reply still
                // closes the dialog.
                Message message = handler.obtainMessage(SEARCHMONTH_FINISHED);
                handler.sendMessage(message);
            }else if(msg.what == 929){
                // time zone response
                Bundle bundle = msg.getData();
                bundle.getInt("channel");
                byte [] data = bundle.getByteArray("data");
                AVIOCTRLDEFs.SMsgAVIoctrlTimeZone resp = new AVIOCTRLDEFs.SMsgAVIoctrlTimeZone(data);
                // The offset is kept statically on the activity; onDestroy resets mChannel there
                // but not this value.
                RemotePlaybackActivity.mnGMTDiff = resp.nGMTDiff;
            }
        }
    };

    /**
     * CalendarView calls back here when the user changes month or taps a day.
     */
    private UpdateCalendarInterface mUpdateCalendar = new UpdateCalendarInterface() {
        @Override
        public void UpdateCalendar(int nYear, int nMonth) {
            Log.v(TAG, "[UpdateCalendar]nYear = "+nYear+", nMonth = "+nMonth);
            mYear = nYear ;
            mMonth = nMonth ;
            // Example: when the user moves to April 2024, mYear becomes 2024 and mMonth becomes 4,
            // and refresh clears the marks and searches that month.
            refresh();
        }

        @Override
        public void SelectDay(int nYear, int nMonth, int nDay, boolean bRecord) {
            if(! bRecord){
                mBtnNext.setEnabled(false);
            }
            if(bRecord){
                mBtnNext.setEnabled(true);
            }
            // The day is kept even without recordings, but Next stays disabled, so the file list
            // is not opened for it.
            mDay = nDay ;
        }
    };

    private IRegisterIOTCListener mIRegisterIOTCListener = new IRegisterIOTCListener() {
        @Override
        public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {

        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

        }

        @Override
        public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight, int nStreamIndex, int nSeconds) {

        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {

        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // Switching cameras does not unregister this listener from the old one, so this
            // identity check keeps the other camera's replies out.
            if(mCamera == camera){
                Bundle bundle = new Bundle();
                bundle.putInt("channel", avChannel);
                bundle.putByteArray("data", data);
                Message message = new Message();
                // The reply type becomes the message code, so handleMessage dispatches on it
                // directly.
                message.what = avIOCtrlMsgType;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    };


    /**
     * Both constructors only store the context and inflater; the child views exist after
     * inflation, when findViews is called.
     */
    public RemotePlayback(Context context) {
        super(context);
        mContext = context ;
        mInflater = LayoutInflater.from(mContext);
    }

    public RemotePlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context ;
        mInflater = LayoutInflater.from(mContext);
    }

    public void findViews(){

        mBtnSelect  = (ImageView) findViewById(R.id.btnselectdevice);
         Log.v(TAG, "mBtnSelect =" +mBtnSelect);
        mtvSelect   = (TextView)findViewById(R.id.tvselectdevice);
        mCalendarView = (CalendarView) findViewById(R.id.calendarview);
        mCalendarView.SetUpdateCalendarInterface(mUpdateCalendar);
        mBtnNext    = (Button) findViewById(R.id.btnnext);
        mtvTitle    = (TextView)findViewById(R.id.remote_playback_title_text);
        // Mode 0 titles the screen as remote playback, and any other mode titles it as event
        // playback.
        if(RemotePlaybackActivity.mMode ==0){
            mtvTitle.setText(mContext.getString(R.string.remote_playback));
        }else{
            mtvTitle.setText(mContext.getString(R.string.event_playback));
        }
        mBtnCancel  = (Button) findViewById(R.id.remote_playback_title_cancel);
        Button btnRefresh = (Button) findViewById(R.id.remote_playback_title_button_refresh);


        btnRefresh.setOnClickListener(mOnClickListener);
    }


    /**
     * Runs only once per camera: the first camera in the device list is taken, and the first
     * search uses the channel the label shows.
     */
    public void init(){
        if(mCamera == null){
            if(DeviceListActivity.CameraList != null && DeviceListActivity.CameraList.size() > 0){
                mCamera = DeviceListActivity.CameraList.get(0);
                mCamera.registerIOTCListener(mIRegisterIOTCListener);
                // The channel is shown 1-based and two digits wide: channel 0 of a camera named
                // Door reads "Door-CH01".
                String strSelect = String.format("%s-CH%02d", mCamera.getName(), RemotePlaybackActivity.mChannel + 1);
                mtvSelect.setText(strSelect);

                InitTime();
                searchMonth(mYear, mMonth, RemotePlaybackActivity.mChannel );
            }
        }
    }

    /**
     * Calendar.MONTH counts from 0, so March yields 2 and is stored as 3.
     */
    private void InitTime(){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        mYear = calendar.get(Calendar.YEAR);
        mMonth =calendar.get(Calendar.MONTH)+1 ;


    }
    /**
     * The listener is nulled after unregistering, so this view never receives replies again once
     * uninit has run.
     */
    public void uninit(){
        if(mCamera != null){
            if(mIRegisterIOTCListener != null){
                mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
                mIRegisterIOTCListener = null ;
            }
            mCamera = null ;
        }
        // A pending search's time limit and loading dialog go with the view.
        endSearch();
    }

    /**
     * Each part is cleared only if present, so this may run repeatedly, for example on a timeout
     * and again on a late reply.
     */
    private void endSearch(){
        if(mProgressDialog != null){
            mProgressDialog.cancel();
            mProgressDialog = null ;
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null ;
        }
    }

    public void refresh(){
        if(mCamera != null){
            mCamera.registerIOTCListener(mIRegisterIOTCListener);
        }
        if(mCamera != null){
            String strSelect = String.format("%s-CH%02d", mCamera.getName(), RemotePlaybackActivity.mChannel + 1);
            mtvSelect.setText(strSelect);
        }
        // Old marks are cleared before the new search, so a previous month's days are not shown
        // while waiting; with no camera the calendar simply stays empty.
        mCalendarView.mRecordTimeInfo.nDayBits = 0 ;
        mCalendarView.updateCalendar();
        searchMonth(mYear,mMonth, RemotePlaybackActivity.mChannel );
    }

    private void searchMonth(int year, int month , int channel)
    {
        if(mCamera != null){
            Log.v(TAG, "year =" + year + ", month =" +month + ", channel =" +channel + "uid =" + mCamera.getUID() );
            // No request, dialog or timer is started unless the session is connected, so a
            // disconnected camera leaves the blank calendar with no feedback.
            if(mCamera != null && mCamera.isSessionConnected()){
                // The start message is queued before any reply can be queued, so the dialog and
                // timer are set up before a reply's finish message is handled.
                Message message = handler.obtainMessage(SEARCHMONTH_START);
                handler.sendMessage(message);
                // 928: time zone request, 8197: month record request
                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 928,
                        AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent() );
                // The month goes out 0-based: mMonth 3 is sent as 2.
                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 8197,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetMonthRecordReq.parseContent(channel, (short)year, (short)(month-1)));
            }
        }
    }



}
