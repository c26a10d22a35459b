/*
 * Plays back a recorded time range from a remote camera and shows it with seek, pause, stop,
 * snapshot and mute controls. onCreate reads the device and the time range from the intent extras,
 * finds the matching MyCamera in DeviceListActivity.CameraList, registers as its listener and
 * calls StartPlay to send a start request. receiveIOCtrlData forwards each reply to handler; a
 * start reply carrying a channel number from 0 to 31 becomes mPlaybackChannel, and that channel is
 * started and shown. receiveRGBData then draws each frame and moves the seek bar and the time
 * label, dropping frames whose stream index is not mStreamIndex. msgHandler owns the loading
 * dialog, the no-frame timer and the end-of-record dialog.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteFilePlayActivity extends Activity implements
		IRegisterIOTCListener
{
	public Timer mTimer;
	private static final String TAG = "RemoteFilePlayActivity";
	public AlertDialog mAlertDialog;
	public ProgressDialog mProgressDialog;
	private String mDevUUID;
	private String mDevNickname;
	private int mMode;
	public TextView mtvTitle;
	public SingleMonitor mSingleMonitor;
	public SeekBar mSeekBar;
	public TextView mtvTime;
	public TextView mtvSpeed;
	public ImageView mImgPlay;
	public ImageView mImgStop;
	public ImageView mImgCapture;
	public ImageView mImgSound;
	public Button mBtnCancel;
	public Button mbtnCancel;
	public Toast toast;
	/**
	 * mMediaState values: OPENING is set only by StartPlay while it waits for a start reply, and
	 * it is the only state in which handler accepts that reply.
	 */
	private final int MEDIA_STATE_STOPPED = 0;
	private final int MEDIA_STATE_PLAYING = 1;
	private final int MEDIA_STATE_PAUSED = 2;
	private final int MEDIA_STATE_OPENING = 3;

	/**
	 * What codes for msgHandler: START shows the loading dialog and arms the timer, FINISHED
	 * removes both, WARNING shows a failure toast, END shows the end dialog.
	 */
	private final int REMOTE_FILEPLAY_START = 1;
	private final int REMOTE_FILEPLAY_FINISHED = 2;
	private final int REMOTE_FILEPLAY_WARNING = 3;
	private final int REMOTE_FILEPLAY_END = 4;

	public MyCamera mCamera = null;
	public boolean mbShow = true;
	/**
	 * The range to play, built from the raw "starttime" and "endtime" extras; the start is the
	 * zero point of the seek bar, and the end's day, hour, minute and second fill the last four
	 * fields of each request.
	 */
	public AVIOCTRLDEFs.STimeDay mStartTime;
	public AVIOCTRLDEFs.STimeDay mEndTime;
	public int mSpeed = 1;
	/**
	 * True while the user drags the seek bar; receiveRGBData neither moves the bar nor draws
	 * frames while it is set, so the thumb is not pulled back under the finger.
	 */
	public boolean mTracking = false;
	public boolean mbMute = false;
	public int mTotalSeconds;
	/**
	 * pts of the first drawn frame, taken once while the field is 0; seek progress is pts minus
	 * this, e.g. base 36000 and pts 36125 give progress 125.
	 */
	public int mulBasePts = 0;
	private int mCameraChannel = -1;
	/**
	 * mCameraChannel is the device channel whose recording is requested; mPlaybackChannel is the
	 * AV channel that the start reply grants, and -1 means no playback is open.
	 */
	private int mPlaybackChannel = -1;

	private int mMediaState = MEDIA_STATE_STOPPED;
	/**
	 * Tags frames of the current request: StartPlay resets it to 0, each seek raises it by one,
	 * and receiveRGBData draws only frames that carry this value.
	 */
	private int mStreamIndex = 0;
	private String mViewAcc;
	private String mViewPwd;

	private RemotePlaybackBroadcastReceiver mBroadcastReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remotefileplayback);

		IntentFilter intentFilter = new IntentFilter();
		// Any broadcast with this action stops playback through RemotePlaybackBroadcastReceiver;
		// onDestroy unregisters it.
		intentFilter.addAction("com.p2pviewcam.stopremoteplayback");
		mBroadcastReceiver = new RemotePlaybackBroadcastReceiver();
		registerReceiver(mBroadcastReceiver, intentFilter);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mDevUUID = (bundle != null ? bundle.getString("dev_uuid") : "");
		mDevNickname = (bundle != null ? bundle.getString("dev_nickname") : "");
		mCameraChannel = (bundle != null ? bundle.getInt("camera_channel") : -1);
		mViewAcc = (bundle != null ? bundle.getString("view_acc") : "");
		mViewPwd = (bundle != null ? bundle.getString("view_pwd") : "");

		// mode 0 selects the remote playback title in findViews, and any other value selects the
		// event playback title.
		this.mStartTime = new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("starttime"));
		this.mEndTime = new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("endtime"));
		this.mMode = bundle.getInt("mode");

		// The UUID match ignores case; if no camera matches, mCamera stays null and every request
		// path checks for that, so the screen opens but sends nothing.
		for (MyCamera camera : DeviceListActivity.CameraList)
		{
			if (mDevUUID.equalsIgnoreCase(camera.getUUID()))
			{
				mCamera = camera;
				// Registration comes before StartPlay so the start reply reaches
				// receiveIOCtrlData.
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		// findViews reads mMode, mStartTime and mEndTime, so it must run after they are set above.
		findViews();

		StartPlay();
	}

	private void findViews()
	{
		mtvTitle = (TextView) findViewById(R.id.remoteplayback_title_text);
		mSingleMonitor = (SingleMonitor) findViewById(R.id.local_playback_video);
		mSeekBar = (SeekBar) findViewById(R.id.local_playback_progressbar);
		mtvTime = (TextView) findViewById(R.id.local_playback_progress_text);
		mtvSpeed = (TextView) findViewById(R.id.local_playback_playrate_text);
		mImgPlay = (ImageView) findViewById(R.id.local_playback_controlbar_play);
		mImgStop = (ImageView) findViewById(R.id.local_playback_controlbar_stop);
		mImgCapture = (ImageView) findViewById(R.id.local_playback_controlbar_capture);
		mImgSound = (ImageView) findViewById(R.id.local_playback_controlbar_soundopen);
		mBtnCancel = (Button) findViewById(R.id.remote_playback_title_cancel);

		if (mMode == 0)
			mtvTitle.setText(getString(R.string.remote_playback));
		else
			mtvTitle.setText(getString(R.string.event_playback));

		mImgPlay.setOnClickListener(mOnClickListener);
		mImgStop.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgSound.setOnClickListener(mOnClickListener);
		mBtnCancel.setOnClickListener(mOnClickListener);

		// The start time is shifted by RemotePlaybackActivity.mnGMTDiff hours; Calendar is
		// lenient, so an overflowing hour rolls into the next day, e.g. 20 + 8 gives 04:00.
		Calendar sCalendar = Calendar.getInstance();
		sCalendar.set(mStartTime.year, (mStartTime.month - 1), mStartTime.day,
				mStartTime.hour, mStartTime.minute, mStartTime.second);
		sCalendar.set(Calendar.HOUR_OF_DAY,
				(sCalendar.get(Calendar.HOUR_OF_DAY) + RemotePlaybackActivity.mnGMTDiff));
		String sInfo = String.format("%02d:%02d:%02d",
				sCalendar.get(Calendar.HOUR_OF_DAY),
				sCalendar.get(Calendar.MINUTE),
				sCalendar.get(Calendar.SECOND));
		mtvTime.setText(sInfo);

		Calendar eCalendar = Calendar.getInstance();
		eCalendar.set(mEndTime.year, (mEndTime.month - 1), mEndTime.day,
				mEndTime.hour, mEndTime.minute, mEndTime.second);
		eCalendar.set(Calendar.HOUR_OF_DAY,
				(eCalendar.get(Calendar.HOUR_OF_DAY) + RemotePlaybackActivity.mnGMTDiff));

		// Seek bar range in seconds; both ends carry the same hour shift, so it cancels, e.g.
		// 10:00:00 to 10:30:00 gives a maximum of 1800.
		long totalseconds = ((eCalendar.getTime().getTime() - sCalendar.getTime()
				.getTime()) / 1000);
		mSeekBar.setMax((int) totalseconds);

		String eInfo = String.format("%02d:%02d:%02d",
				eCalendar.get(Calendar.HOUR_OF_DAY),
				eCalendar.get(Calendar.MINUTE),
				eCalendar.get(Calendar.SECOND));
		// mtvSpeed holds the end time in the same HH:mm:ss form, and receiveRGBData compares its
		// own label text against it to detect the end.
		mtvSpeed.setText(eInfo);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Fires for user drags and for setProgress calls from receiveRGBData; the label is
			// shifted start plus progress seconds, e.g. 10:00:00 with progress 90 shows 10:01:30.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar sCalendar = Calendar.getInstance();
				sCalendar.set(mStartTime.year, (mStartTime.month - 1),
						mStartTime.day, mStartTime.hour, mStartTime.minute,
						mStartTime.second);
				sCalendar.set(Calendar.HOUR_OF_DAY,
						(sCalendar.get(Calendar.HOUR_OF_DAY) + RemotePlaybackActivity.mnGMTDiff));
				sCalendar.set(Calendar.SECOND,
						(sCalendar.get(Calendar.SECOND) + mSeekBar.getProgress()));
				String starttime = df.format(sCalendar.getTime());
				// The full date string is built only for this log line.
				Log.v(TAG, "starttime =" + starttime);
				String info = String.format("%02d:%02d:%02d",
						sCalendar.get(Calendar.HOUR_OF_DAY),
						sCalendar.get(Calendar.MINUTE),
						sCalendar.get(Calendar.SECOND));
				mtvTime.setText(info);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				mTracking = true;
			}

			// On release, the target time is mStartTime plus the progress in seconds; no hour
			// shift is applied here.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Calendar sCalendar = Calendar.getInstance();
				sCalendar.set(mStartTime.year, (mStartTime.month - 1),
						mStartTime.day, mStartTime.hour, mStartTime.minute,
						mStartTime.second);
				sCalendar.set(Calendar.SECOND,
						(sCalendar.get(Calendar.SECOND) + mSeekBar.getProgress()));

				// seek request, with a new stream index so stale frames are ignored
				if (mCamera != null && mCamera.isSessionConnected())
				{
					// Command 6, which handler logs as seek; the stream index advances modulo 255,
					// so 254 wraps to 0.
					mCamera.sendIOCtrl(
							Camera.DEFAULT_AV_CHANNEL,
							794,
							AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
									6,
									(mStreamIndex = (mStreamIndex + 1) % 0xFF), AVIOCTRLDEFs.STimeDay.parseContent(
											sCalendar.get(Calendar.YEAR),
											(sCalendar.get(Calendar.MONTH) + 1),
											sCalendar.get(Calendar.DATE), 0,
											sCalendar
													.get(Calendar.HOUR_OF_DAY),
											sCalendar.get(Calendar.MINUTE),
											sCalendar.get(Calendar.SECOND)),
									mEndTime.day, mEndTime.hour,
									mEndTime.minute, mEndTime.second));

					// The camera gets the same index for mPlaybackChannel, the value
					// receiveRGBData compares frames against.
					mCamera.updateChannelStreamIndex(mPlaybackChannel, mStreamIndex);
				}
				// Cleared only after the request, so frame updates resume against the new index.
				mTracking = false;
			}
		});
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v.getId() == R.id.local_playback_controlbar_play)
			{
				// Any channel the start reply granted, 0 included, toggles pause; with no channel
				// (-1) playback starts again.
				if (mPlaybackChannel >= 0)
				{
					if (mCamera == null || !mCamera.isSessionConnected())
						return;

					// The request carries the current position, start plus progress seconds, and
					// the same stream index.
					Calendar sCalendar = Calendar.getInstance();
					sCalendar.set(mStartTime.year, (mStartTime.month - 1),
							mStartTime.day, mStartTime.hour, mStartTime.minute,
							mStartTime.second);
					sCalendar.set(Calendar.SECOND,
							(sCalendar.get(Calendar.SECOND) + mSeekBar.getProgress()));

					if (mCamera != null && mPlaybackChannel >= 0)
					{
						// State and icon flip locally before the request; from OPENING or STOPPED
						// neither changes, but command 0 is still sent.
						if (mMediaState == MEDIA_STATE_PAUSED)
						{
							mMediaState = MEDIA_STATE_PLAYING;
							mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
						}
						else if (mMediaState == MEDIA_STATE_PLAYING)
						{
							mMediaState = MEDIA_STATE_PAUSED;
							mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
						}

						// Command 0, which handler logs as pause; its reply does nothing.
						mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,
								794,
								AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
										mCameraChannel,
										0,
										mStreamIndex, AVIOCTRLDEFs.STimeDay.parseContent(
												sCalendar.get(Calendar.YEAR),
												(sCalendar.get(Calendar.MONTH) + 1),
												sCalendar.get(Calendar.DATE),
												0,
												sCalendar.get(Calendar.HOUR_OF_DAY),
												sCalendar.get(Calendar.MINUTE),
												sCalendar.get(Calendar.SECOND)),
										mEndTime.day, mEndTime.hour,
										mEndTime.minute, mEndTime.second));
					}
				}
				else
				{
					StartPlay();
				}
			}
			else if (v.getId() == R.id.local_playback_controlbar_stop)
			{
				StopPlay();
			}
			else if (v.getId() == R.id.local_playback_controlbar_capture)
			{
				if (mCamera != null && mCamera.isSessionConnected())
				{
					if (mPlaybackChannel >= 0)
					{
						// Snapshot takes the current frame of the playback channel and may return
						// null.
						Bitmap frame = mCamera.Snapshot(mPlaybackChannel);

						File rootFolder = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/zview/Snapshot/");
						// mkdirs builds the whole path; the mkdir call after it is a second
						// attempt at the last folder only.
						if (!rootFolder.exists())
							rootFolder.mkdirs();

						if (!rootFolder.exists())
							rootFolder.mkdir();

						// The channel argument is fixed at 1, so every name ends in _CH02.
						String file = android.os.Environment
								.getExternalStorageDirectory()
								+ "/zview/Snapshot/"
								+ getFileNameWithTime(1);
						// The MediaPlayer is created once from R.raw.capture and reused, and
						// onDestroy releases it; the sound plays even when the frame is null or
						// the save fails.
						if (mp == null)
						{
							mp = MediaPlayer.create(RemoteFilePlayActivity.this,
									R.raw.capture);
						}
						mp.start();
						// The success toast needs both a frame and a successful save; a failed
						// save shows nothing, and the failure toast appears only when the session
						// is not connected.
						if (frame != null && saveImage(file, frame))
						{
							Toast.makeText(
									RemoteFilePlayActivity.this,
									getText(R.string.tips_snapshot_ok),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					Toast.makeText(
							RemoteFilePlayActivity.this,
							getText(R.string.tips_snapshot_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
			else if (v.getId() == R.id.local_playback_controlbar_soundopen)
			{
				// mbMute and the icon flip even with no playback channel; audio starts or stops
				// only when a channel is open.
				if (mbMute)
				{
					mbMute = false;
					if (mCamera != null && mPlaybackChannel >= 0)
					{
						mCamera.startListening(mPlaybackChannel);
					}
					mImgSound
							.setImageResource(R.drawable.local_playback_controlbar_soundopen);
				}
				else
				{
					mbMute = true;
					if (mCamera != null && mPlaybackChannel >= 0)
					{
						mCamera.stopListening(mPlaybackChannel);
					}
					mImgSound
							.setImageResource(R.drawable.local_playback_controlbar_soundclose);
				}
			}
			else if (v.getId() == R.id.remote_playback_title_cancel)
			{
				// StopPlay runs again in onDestroy, and with mPlaybackChannel back at -1 that
				// second call only resets the views.
				StopPlay();
				finish();
			}
		}
	};

	/**
	 * Builds a snapshot name from the current local time to the second and a 1-based channel
	 * number, e.g. nChannel 1 gives the suffix _CH02.
	 */
	private static String getFileNameWithTime(int nChannel)
	{
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);

		// The name carries the time to the second plus a 1-based channel number, so two captures
		// in the same second share one file name.
		return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg",
				mYear, mMonth, mDay, mHour, mMinute, mSec, nChannel + 1);
	}

	/**
	 * Landscape hides the title, progress and control bars, leaving only the video; portrait shows
	 * them again, and any other orientation leaves them as they are.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			findViewById(R.id.remotefileplayback_title).setVisibility(View.GONE);
			findViewById(R.id.remotefileplayback_progress).setVisibility(
					View.GONE);
			findViewById(R.id.remotefileplayback_controlbar).setVisibility(
					View.GONE);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			findViewById(R.id.remotefileplayback_title).setVisibility(
					View.VISIBLE);
			findViewById(R.id.remotefileplayback_progress).setVisibility(
					View.VISIBLE);
			findViewById(R.id.remotefileplayback_controlbar).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Resets the stream index, shows the loading dialog, broadcasts the stopallrealplay action,
	 * and then sends a request: with no open channel, command 16 with the full start time; with a
	 * channel open, command 0 with zeroed end fields.
	 */
	public void StartPlay()
	{
		mStreamIndex = 0;
		Message msg = msgHandler.obtainMessage(REMOTE_FILEPLAY_START);
		msgHandler.sendMessage(msg);

		Intent intent = new Intent();
		intent.setAction("com.p2pviewcam.stopallrealplay");
		sendBroadcast(intent);

		if (mPlaybackChannel < 0)
		{
			if (mCamera != null)
			{
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
								16, mStreamIndex,
								mStartTime.toByteArray(),
								mEndTime.day, mEndTime.hour,
								mEndTime.minute, mEndTime.second));
				// OPENING is what lets handler accept the start reply.
				mMediaState = MEDIA_STATE_OPENING;
				// give up waiting for the start response after 5 seconds
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// After 5 seconds with no granted channel, the state falls back to
						// STOPPED, so a later start reply is ignored; the loading dialog is left
						// for the 10-second timer.
						if (mPlaybackChannel < 0
								&& mMediaState == MEDIA_STATE_OPENING)
						{
							mMediaState = MEDIA_STATE_STOPPED;
							mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
						}
					}
				}, 5000L);

				// The pause icon is shown before any reply arrives.
				mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
			}
		}
		else
		{
			if (mCamera != null)
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
								0, 0,
								mStartTime.toByteArray(), (byte) 0,
								(byte) 0, (byte) 0, (byte) 0));
		}
	}

	/**
	 * Sends command 1 only while the playback channel is still connected, but always stops showing
	 * and stopping that channel locally; it then resets the channel, state, icon, monitor and time
	 * label.
	 */
	public void StopPlay()
	{
		if (mCamera != null && mPlaybackChannel >= 0)
		{
			if (mCamera.isChannelConnected(mPlaybackChannel))
			{
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
								1, 0,
								mStartTime.toByteArray(),
								(byte) 0, (byte) 0, (byte) 0, (byte) 0));
			}

			mCamera.stopShow(mPlaybackChannel);
			mCamera.stop(mPlaybackChannel);
		}
		mPlaybackChannel = -1;
		mMediaState = MEDIA_STATE_STOPPED;
		mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
		mSingleMonitor.ClearDraw();
		mtvTime.setText("00:00:00");
	}

	public MediaPlayer mp;

	/**
	 * Writes the frame as a JPEG at quality 90, replacing any file of that name, and registers it
	 * with MediaStore; it returns false on a null or empty name or on any exception, after closing
	 * the stream.
	 */
	private boolean saveImage(String fileName, Bitmap frame)
	{
		if (fileName != null && fileName.length() > 0)
		{
			boolean bErr = false;
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(fileName, false);
				frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			}
			catch (Exception er)
			{
				bErr = true;
				System.out.println("saveImage(.): " + er.getMessage());
			}
			finally
			{
				if (bErr)
				{
					if (fos != null)
					{
						try
						{
							fos.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			if (!bErr)
			{
				File file = new File(fileName);
				addImageGallery(file);
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a MediaStore row with the file path and the image/jpeg type, so gallery apps list the
	 * snapshot.
	 */
	private void addImageGallery(File file)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * The listener is removed before StopPlay, so replies to the stop request no longer reach this
	 * activity.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		mbShow = false;

		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		StopPlay();

		if (mBroadcastReceiver != null)
		{
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}

		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}

		if (mp != null)
		{
			mp.release();
			mp = null;
		}
	}

	/**
	 * Unused here; frames are drawn from receiveRGBData.
	 */
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
	{
	}

	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framePackInfo, int len, byte[] frameData, int frameDataLen)
	{
	}

	/**
	 * Created while the activity is built, so it runs on the main thread; it handles the IOCtrl
	 * replies queued by receiveIOCtrlData.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 795:
					// The reply payload is a little-endian int command at offset 0 and an int
					// result at offset 4.
					int command = Packet.byteArrayToInt_Little(data, 0);
					int result = Packet.byteArrayToInt_Little(data, 4);
					// Command 16, logged as start, counts only while OPENING; a result from 0 to
					// 31 becomes the playback channel, and any other value, e.g. -1, removes the
					// dialog and shows a failure toast.
					if (command == 16)
					{
						Log.v(TAG, "AVIOCTRL_RECORD_PLAY_START");
						if (mMediaState == MEDIA_STATE_OPENING)
						{
							if (result >= 0 && result <= 31)
							{
								mPlaybackChannel = result;
								mMediaState = MEDIA_STATE_PLAYING;
								Log.v(TAG, "mPlaybackChannel =" + mPlaybackChannel);
								if (null != mCamera && mCamera.isSessionConnected())
								{
									// The channel is opened with the view account and password,
									// tagged with the current stream index, and then shown.
									mCamera.start(mPlaybackChannel, mViewAcc, mViewPwd);
									mCamera.updateChannelStreamIndex(mPlaybackChannel, mStreamIndex);
									mCamera.startShow2(mPlaybackChannel);
								}
								mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
							}
							else
							{
								Message ready_msg = msgHandler.obtainMessage(REMOTE_FILEPLAY_FINISHED);
								msgHandler.sendMessage(ready_msg);
								Toast.makeText(RemoteFilePlayActivity.this,
										getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
					else if (command == 0)
					{
						Log.v(TAG, "AVIOCTRL_RECORD_PLAY_PAUSE");
						if (mPlaybackChannel >= 0 && mCamera != null)
						{
						}
					}
					else if (command == 1)
					{
						// Command 1, logged as stop, tears down like StopPlay and also stops
						// audio, but sends no request of its own.
						Log.v(TAG, "AVIOCTRL_RECORD_PLAY_STOP");
						if (mPlaybackChannel >= 0 && mCamera != null)
						{
							mCamera.stopListening(mPlaybackChannel);
							mCamera.stopShow(mPlaybackChannel);
							mCamera.stop(mPlaybackChannel);
						}
						mPlaybackChannel = -1;
						mMediaState = MEDIA_STATE_STOPPED;
						mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
						mtvTime.setText("00:00:00");
					}
					else if (command == 6)
					{
						// Seek replies are only logged; the seek takes effect through the stream
						// index.
						Log.v(TAG, "AVIOCTRL_RECORD_PLAY_SEEKTIME");
					}
					break;
			}
		}
	};

	private Handler msgHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == REMOTE_FILEPLAY_START)
			{
				if (mProgressDialog != null)
				{
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
				mProgressDialog = new ProgressDialog(RemoteFilePlayActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.show();
				// Any earlier timer is cancelled so only one no-frame check is pending.
				if (mTimer != null)
				{
					mTimer.cancel();
					mTimer = null;
				}
				// warn if no frame has arrived within 10 seconds
				mTimer = new Timer();
				// Runs after 10 seconds on the timer thread unless a first frame has already sent
				// FINISHED, which cancels this timer.
				mTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// The dialog is dropped on the UI thread, the only one that touches it.
						msgHandler.sendEmptyMessage(REMOTE_FILEPLAY_FINISHED);
						Message msg = msgHandler.obtainMessage(REMOTE_FILEPLAY_WARNING);
						// This call runs on the timer thread; the WARNING branch posts its toast
						// to the seek bar, so the toast is shown on the UI thread.
						msgHandler.handleMessage(msg);
					}
				}, 10000L);
			}
			else if (msg.what == REMOTE_FILEPLAY_FINISHED)
			{
				// FINISHED comes from the first frame, a failed start reply or the timer itself.
				if (mProgressDialog != null)
				{
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
				if (mTimer != null)
				{
					mTimer.cancel();
					mTimer = null;
				}

			}
			else if (msg.what == REMOTE_FILEPLAY_WARNING)
			{
				mSeekBar.post(new Runnable()
				{
					public void run()
					{
						Toast.makeText(RemoteFilePlayActivity.this, getText(R.string.tips_play_record_failed),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			else if (msg.what == REMOTE_FILEPLAY_END)
			{
				// The end dialog is built only while mAlertDialog is null; its OK button just
				// dismisses it.
				if (mAlertDialog == null)
				{
					mAlertDialog = new AlertDialog.Builder(RemoteFilePlayActivity.this)
							.setIcon(R.drawable.icon).setTitle(R.string.app_name)
							.setMessage(getText(R.string.tips_play_record_end))
							.setNegativeButton(getText(R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
				}
			}
		}
	};

	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int width, int height,
			int nStreamIndex, int pts)
	{
		// Frames from other cameras and other channels are ignored.
		if (mCamera != camera)
			return;
		if (avChannel == mPlaybackChannel)
		{
			// The first frame of the playback channel removes the loading dialog and cancels the
			// no-frame timer.
			if (mProgressDialog != null)
			{
				Message msg = msgHandler.obtainMessage(REMOTE_FILEPLAY_FINISHED);
				msgHandler.sendMessage(msg);
			}
			// Frames are drawn only while playing, not dragging and tagged with the current stream
			// index, so paused frames and frames from before a seek are skipped.
			if (!mTracking && nStreamIndex == mStreamIndex && mMediaState == MEDIA_STATE_PLAYING)
			{
				if (mulBasePts == 0)
					mulBasePts = pts;

				final int pos = pts;
				mSeekBar.post(new Runnable()
				{
					public void run()
					{
						int nTimeSpan = pos - mulBasePts;
						mSeekBar.setProgress(	nTimeSpan);

						// pts is read as seconds of the day, e.g. 37815 gives 10:30:15; the hour
						// takes the GMT shift modulo 24, e.g. 22 with +3 gives 01.
						final int nHour = pos / 3600;
						final int nMinute = (pos - nHour * 3600) / 60;
						final int nSeconds = pos % 60;
						String info = String.format("%02d:%02d:%02d", (nHour + RemotePlaybackActivity.mnGMTDiff + 24) % 24, nMinute, nSeconds);
						mtvTime.setText(info);
						// reached the end time shown in mtvSpeed
						if(info.contentEquals(mtvSpeed.getText()))
						{
							mSeekBar.setProgress(mSeekBar.getMax());
							Message msg = msgHandler.obtainMessage(REMOTE_FILEPLAY_END);
							msgHandler.sendMessage(msg);
						}
					}
				});
				// The frame is written from the callback thread, not from the posted Runnable.
				mSingleMonitor.WriteIn(RGBData, width, height); 
			}
		}
	}

	public void receiveSessionInfo(Camera camera, int resultCode)
	{
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
	{
	}

	/**
	 * Replies from other cameras are dropped; the message type becomes what and the payload
	 * travels in the Bundle, so handler handles them in order on the main thread.
	 */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		Log.v(TAG, "[receiveIOCtrlData]avIOCtrlMsgType =" + avIOCtrlMsgType);
		if (camera == mCamera)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.setData(bundle);
			msg.what = avIOCtrlMsgType;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Stops playback on the stopremoteplayback broadcast without closing the screen.
	 */
	private class RemotePlaybackBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			StopPlay();
		}
	}

}
