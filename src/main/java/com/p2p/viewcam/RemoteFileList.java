/*
 * Shows, inside a LinearLayout, the recordings a camera holds for one chosen day, and opens a
 * tapped one for playback. refresh() clears the rows, shows a loading dialog and sends a list
 * request covering that day. Replies reach the IOTC listener, which passes them to a Handler; it
 * parses records, splits any longer than 30 minutes into 30-minute rows and fills mRemoteFileList
 * for FileListAdapter. Times are moved by RemotePlaybackActivity.mnGMTDiff hours: subtracted for
 * the request and added back for display. findViews() must run before refresh(), and mCamera,
 * mYear, mMonth and mDay must be set first.
 */
package com.p2p.viewcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteFileList extends LinearLayout {
	private static final String TAG = "RemoteFileList";

	/**
	 * Camera whose recordings are listed; refresh() only clears the rows while it is null or not
	 * connected, and callbacks from any other camera are ignored.
	 */
	public MyCamera mCamera = null;
	/**
	 * Day to search, read by getData together with mMonth (1 to 12, since one is subtracted for
	 * Calendar) and mYear.
	 */
	public int mDay = 0;
	public int mMonth;
	public int mYear;
	public Button mbtnCancel;
	public TextView mtvTitle;
	/**
	 * Ten-second limit on a search; replaced on each start and cancelled on finish or in uninit.
	 */
	public Timer mTimer;
	public ProgressDialog mProgressDialog;

	private ListView mListView;
	private FileListAdapter mAdapter;
	private Context mContext;

	/**
	 * Record types as single bit values; getView compares them with == to pick a row colour, and
	 * mode 1 drops the first two.
	 */
	private static final int GENERAL_RECORD = 0x01;
	private static final int MANUAL_RECORD = 0x02;
	private static final int ALARM_RECORD = 0x04;
	private static final int MOTION_RECORD = 0x08;

	/**
	 * Rows shown by FileListAdapter, indexed by list position, which the item click relies on;
	 * filled on the handler and cleared by getData.
	 */
	private List<RemoteFileInfo> mRemoteFileList = new ArrayList<RemoteFileInfo>();
	private Toast mToast;

	/**
	 * Private codes for handler; device replies arrive on the same handler with their IO control
	 * type as what, so these codes must not equal 8200.
	 */
	private static final int SEARCHFILELIST_START = 0x0001;
	private static final int SEARCHFILELIST_FINISHED = 0x0002;
	private static final int SEARCHFILELIST_ERROR = 0x0003;

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Refresh reruns the search; the cancel id hides the view through the overridden
			// setVisibility, which also dismisses a shown toast.
			if (v.getId() == R.id.remote_filelist_title_button_refresh) {
				refresh();
			} else if (v.getId() == R.id.remote_filelist_title_cancel) {
				setVisibility(View.GONE);
			}

		}

	};
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any earlier dialog and timer are dropped first, so repeated refreshes never stack
			// dialogs or timers.
			if (msg.what == SEARCHFILELIST_START) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(mContext
						.getString(R.string.loading));
				mProgressDialog.show();
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}

				// If no final packet arrives, the loading dialog is closed after 10 seconds so it
				// cannot block the screen indefinitely; on this handler's thread, the only one that
				// touches the dialog.
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(SEARCHFILELIST_FINISHED);
					}
				}, 10000);

			}

			else if (msg.what == SEARCHFILELIST_FINISHED) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}

			}

			else if (msg.what == 8200) {

				// Messages of type 8200, posted by receiveIOCtrlData, carry a record-list reply in
				// their data bytes.
				Bundle bundle = msg.getData();
				byte[] data = bundle.getByteArray("data");

				// pEventList可以看作一个结构体的头，里面包含了count数来表明数组的长度，用这个数据去解析数组
				AVIOCTRLDEFs.SMsgAVIoctrlListRecordResp pEventList = new AVIOCTRLDEFs.SMsgAVIoctrlListRecordResp(
						data);

				// Items are 24 bytes each after a 12-byte header. The loop stops at count or at
				// the first item that would run past the end of data, so an 84-byte reply yields
				// at most 3 items whatever count says.
				for (int i = 0; i < pEventList.count
						&& 12 + (i + 1) * 24 <= data.length; i++) {

					AVIOCTRLDEFs.SMsgAVIoctrlRecordItem record = new AVIOCTRLDEFs.SMsgAVIoctrlRecordItem(
							data, 12 + i * 24);

					if (RemotePlaybackActivity.mMode == 1) {
						// 模式1下跳过常规录像和手动录像
						if (record.type == MANUAL_RECORD
								|| record.type == GENERAL_RECORD) {
							continue;
						}
					}

					// Month fields are 1-based, as the parseContent calls below add one back, so
					// one is subtracted for Calendar.
					Calendar csCalendar = Calendar.getInstance();
					csCalendar.set(record.begin_time.year,
							record.begin_time.month - 1,
							record.begin_time.day, record.begin_time.hour,
							record.begin_time.minute, record.begin_time.second);
					csCalendar.getTimeZone();

					Calendar ceCalendar = Calendar.getInstance();
					ceCalendar.set(record.end_time.year,
							record.end_time.month - 1, record.end_time.day,
							record.end_time.hour, record.end_time.minute,
							record.end_time.second);

					// 解析出来的整段录像大于30分则切分
					if (ceCalendar.getTimeInMillis()
							- csCalendar.getTimeInMillis() > 1800000) {

						// A cursor walks from start to end. Each pass takes 30 minutes while more
						// than that remains, then a final row up to the end, after which the
						// cursor equals the end and the loop stops. 10:00:00 to 11:10:00 gives
						// 10:00–10:30, 10:30–11:00 and 11:00–11:10; a record of exactly 30 minutes
						// is not split.
						Calendar ccsCalendar = Calendar.getInstance();

						ccsCalendar.setTime(csCalendar.getTime());

						while (ccsCalendar.getTimeInMillis() != ceCalendar
								.getTimeInMillis()) {

							// 还有大于30分钟则按30分钟切分
							if (ceCalendar.getTimeInMillis()
									- ccsCalendar.getTimeInMillis() > 1800000) {

								Calendar ecCalendar = Calendar.getInstance();
								ecCalendar.setTimeInMillis(ccsCalendar
										.getTimeInMillis() + 1800000);

								RemoteFileInfo info = new RemoteFileInfo();

								// The fourth parseContent argument is 0 in every call in this
								// file; the rest are calendar fields with the month made 1-based
								// again.
								info.starttime = new AVIOCTRLDEFs.STimeDay(
										AVIOCTRLDEFs.STimeDay.parseContent(
												ccsCalendar.get(Calendar.YEAR),
												ccsCalendar.get(Calendar.MONTH) + 1,
												ccsCalendar
														.get(Calendar.DAY_OF_MONTH),
												0,
												ccsCalendar
														.get(Calendar.HOUR_OF_DAY),
												ccsCalendar
														.get(Calendar.MINUTE),
												ccsCalendar
														.get(Calendar.SECOND)));
								info.endtime = new AVIOCTRLDEFs.STimeDay(
										AVIOCTRLDEFs.STimeDay.parseContent(
												ecCalendar.get(Calendar.YEAR),
												ecCalendar.get(Calendar.MONTH) + 1,
												ecCalendar
														.get(Calendar.DAY_OF_MONTH),
												0,
												ecCalendar
														.get(Calendar.HOUR_OF_DAY),
												ecCalendar
														.get(Calendar.MINUTE),
												ecCalendar
														.get(Calendar.SECOND)));

								info.type = record.type;

								mRemoteFileList.add(info);

								// The cursor moves to this chunk's end, so the next chunk starts
								// where this one stopped.
								ccsCalendar.setTimeInMillis(ecCalendar
										.getTimeInMillis());

							} else {

								Calendar ecCalendar = Calendar.getInstance();
								ecCalendar.setTimeInMillis(csCalendar
										.getTimeInMillis());

								// 从当前的开始时间切到结束时间
								RemoteFileInfo info = new RemoteFileInfo();

								info.starttime = new AVIOCTRLDEFs.STimeDay(
										AVIOCTRLDEFs.STimeDay.parseContent(
												ccsCalendar.get(Calendar.YEAR),
												ccsCalendar.get(Calendar.MONTH) + 1,
												ccsCalendar
														.get(Calendar.DAY_OF_MONTH),
												0,
												ccsCalendar
														.get(Calendar.HOUR_OF_DAY),
												ccsCalendar
														.get(Calendar.MINUTE),
												ccsCalendar
														.get(Calendar.SECOND)));
								info.endtime = new AVIOCTRLDEFs.STimeDay(
										AVIOCTRLDEFs.STimeDay.parseContent(
												ceCalendar.get(Calendar.YEAR),
												ceCalendar.get(Calendar.MONTH) + 1,
												ceCalendar
														.get(Calendar.DAY_OF_MONTH),
												0,
												ceCalendar
														.get(Calendar.HOUR_OF_DAY),
												ceCalendar
														.get(Calendar.MINUTE),
												ceCalendar
														.get(Calendar.SECOND)));

								info.type = record.type;

								mRemoteFileList.add(info);

								// Setting the cursor to the end is what ends the while loop.
								ccsCalendar.setTimeInMillis(ceCalendar
										.getTimeInMillis());
								ecCalendar.setTimeInMillis(ceCalendar
										.getTimeInMillis());
							}
						}

					} else {

						// Records of 30 minutes or less become one row as they are.
						RemoteFileInfo info = new RemoteFileInfo();

						info.starttime = new AVIOCTRLDEFs.STimeDay(
								AVIOCTRLDEFs.STimeDay.parseContent(csCalendar
										.get(Calendar.YEAR), csCalendar
										.get(Calendar.MONTH) + 1, csCalendar
										.get(Calendar.DAY_OF_MONTH), 0,
										csCalendar.get(Calendar.HOUR_OF_DAY),
										csCalendar.get(Calendar.MINUTE),
										csCalendar.get(Calendar.SECOND)));

						info.endtime = new AVIOCTRLDEFs.STimeDay(
								AVIOCTRLDEFs.STimeDay.parseContent(ceCalendar
										.get(Calendar.YEAR), ceCalendar
										.get(Calendar.MONTH) + 1, ceCalendar
										.get(Calendar.DAY_OF_MONTH), 0,
										ceCalendar.get(Calendar.HOUR_OF_DAY),
										ceCalendar.get(Calendar.MINUTE),
										ceCalendar.get(Calendar.SECOND)));

						info.type = record.type;
						mRemoteFileList.add(info);
					}

				}

					// The device may answer in several packets; each packet's entries are shown as
					// they come, for the list view must hear of every change to its rows. The list
					// is sorted and the loading dialog closed once the packet with endflag 1 arrives.
					mAdapter.notifyDataSetChanged();
					if (pEventList.endflag == 1) {
						// On the final packet a non-empty list is sorted by start time; an empty
						// one instead shows a toast suggesting another channel.
						if (mRemoteFileList != null && mRemoteFileList.size() > 0) {
							Collections.sort(mRemoteFileList, new SortComparator());
						} else {
							if (mToast != null) {
								mToast.cancel();
								mToast = null;
							}
							mToast = Toast.makeText(mContext,
									mContext.getString(R.string.retryanotherchannel), Toast.LENGTH_SHORT);
							mToast.show();
						}

						// Notified again because the sort reorders rows already shown.
						mAdapter.notifyDataSetChanged();

						// Closes the dialog and cancels the 10-second timer through the same path
						// the timer uses.
						Message message = handler
								.obtainMessage(SEARCHFILELIST_FINISHED);
						handler.sendMessage(message);
					}

			}

		}
	};

	/**
	 * Shows an online or offline toast for session results posted by receiveSessionInfo.
	 */
	private Handler sessionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Camera.CONNECTION_STATE_CONNECTED) {
				// The previous toast is cancelled first so the new one shows at once instead of
				// waiting behind it.
				if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
				mToast = Toast.makeText(mContext,
						mContext.getString(R.string.deviceonline),
						Toast.LENGTH_SHORT);
				mToast.show();
			} else {
				mToast = Toast.makeText(mContext,
						mContext.getString(R.string.deviceoffline),
						Toast.LENGTH_SHORT);
				mToast.show();
			}
		}
	};

	/**
	 * Registered on mCamera by getData; only the session and IO control callbacks do work, and
	 * both hand off to Handlers so the UI is touched on their thread.
	 */
	private IRegisterIOTCListener mIRegisterIOTCListener = new IRegisterIOTCListener() {

		@Override
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			// The session result code becomes the message type; connected is treated as online and
			// any other value as offline.
			if (mCamera == camera) {
				Bundle bundle = new Bundle();
				Message msg = sessionHandler.obtainMessage(resultCode);
				msg.what = resultCode;

				msg.setData(bundle);
				sessionHandler.sendMessage(msg);
			}
		}

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel,
				int avIOCtrlMsgType, byte[] data) {
			// Channel and payload go into a Bundle and the IO control type becomes what, so
			// handler can pick out 8200 replies.
			if (mCamera == camera) {
				Bundle bundle = new Bundle();
				bundle.putInt("channel", avChannel);
				bundle.putByteArray("data", data);

				Message msg = handler.obtainMessage();
				msg.setData(bundle);
				msg.what = avIOCtrlMsgType;
				handler.sendMessage(msg);
			}
		}

        @Override
        public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight, int nStreamIndex, int nSeconds) {

        }

        @Override
        public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {

        }
    };

	public RemoteFileList(Context context) {
		super(context);
		Log.v(TAG, "RemoteFileList");
		mContext = context;
	}

	public RemoteFileList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Binds child views, so it must run after the layout holding these ids is inflated and before
	 * refresh(), whose getData uses mAdapter. The title reads remote playback in mode 0 and event
	 * playback otherwise.
	 */
	public void findViews() {
		mtvTitle = (TextView) findViewById(R.id.remote_filelist_title_text);
		if (RemotePlaybackActivity.mMode == 0) {
			mtvTitle.setText(R.string.remote_playback);
		} else {
			mtvTitle.setText(R.string.event_playback);
		}
		mListView = (ListView) findViewById(R.id.filelist);
		mAdapter = new FileListAdapter();
		mListView.setAdapter(mAdapter);

		Button btnRefresh = (Button) findViewById(R.id.remote_filelist_title_button_refresh);
		btnRefresh.setOnClickListener(mOnClickListener);

		mbtnCancel = (Button) findViewById(R.id.remote_filelist_title_cancel);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens RemoteFilePlayActivity with the camera's identity, login, channel and
				// mode, plus the row's start and end as bytes; these are the stored device times,
				// not the shifted ones shown in the row.
				RemoteFileInfo info = mRemoteFileList.get(position);
				Intent intent = new Intent(mContext, RemoteFilePlayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dev_uuid", mCamera.getUUID());
				bundle.putString("dev_nickname", mCamera.getName());
				bundle.putInt("camera_channel", RemotePlaybackActivity.mChannel);
				bundle.putString("view_acc", mCamera.getAccount());
				bundle.putString("view_pwd", mCamera.getPassword());
				bundle.putByteArray("starttime", info.starttime.toByteArray());
				bundle.putByteArray("endtime", info.endtime.toByteArray());
				bundle.putInt("mode", RemotePlaybackActivity.mMode);
				intent.putExtras(bundle);
				mContext.startActivity(intent);

			}
		});
	}

	public void refresh() {
		getData();
	}

	/**
	 * Unregisters the listener and drops the camera reference, so further callbacks are no longer
	 * handled for it; a search's time limit goes too.
	 */
	public void uninit() {
		if (mCamera != null && mIRegisterIOTCListener != null)
			mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
		mCamera = null;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Rows are cleared and redrawn before the connection check, so stale rows vanish even when no
	 * request can be sent.
	 */
	private void getData() {
		mRemoteFileList.clear();
		mAdapter.notifyDataSetChanged();
		if (mCamera == null || !mCamera.isSessionConnected())
			return;
		// START is queued on handler ahead of any reply, so replies are handled only after the
		// dialog and timer exist.
		Message msg = handler.obtainMessage(SEARCHFILELIST_START);
		handler.sendMessage(msg);

		mCamera.registerIOTCListener(mIRegisterIOTCListener);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Calendar csCalendar = Calendar.getInstance();

		// Midnight of the chosen day is moved back by mnGMTDiff hours, and Calendar's lenient
		// fields carry the change across days: with mnGMTDiff 8, midnight becomes 16:00:00 of the
		// day before.
		csCalendar.set(mYear, mMonth - 1, mDay, 0, 0, 0);
		csCalendar.getTimeZone();

		csCalendar.set(
				Calendar.HOUR_OF_DAY,
				csCalendar.get(Calendar.HOUR_OF_DAY)
						- RemotePlaybackActivity.mnGMTDiff);

		String starttime = sdf.format(csCalendar.getTime());
		Log.v(TAG, "starttime =" + starttime);

		Calendar ceCalendar = Calendar.getInstance();

		// End of day is moved back the same way through the 12-hour HOUR field, which keeps the PM
		// half: 23:59:59 with mnGMTDiff 8 becomes 15:59:59.
		ceCalendar.set(mYear, mMonth - 1, mDay, 23, 59, 59);

		ceCalendar.set(Calendar.HOUR,
				ceCalendar.get(Calendar.HOUR)
						- RemotePlaybackActivity.mnGMTDiff);

		String endtime = sdf.format(ceCalendar.getTime());
		Log.v(TAG, "endtime =" + endtime);

		// Built only for the log; the request below rebuilds both times from the calendars.
		String info = String.format(
				"%04d-%02d-%02d %02d:%02d:%02d to %04d-%02d-%02d %02d:%02d:%02d",
				csCalendar.get(Calendar.YEAR),
				csCalendar.get(Calendar.MONTH) + 1,
				csCalendar.get(Calendar.DAY_OF_MONTH),
				csCalendar.get(Calendar.HOUR_OF_DAY),
				csCalendar.get(Calendar.MINUTE),
				csCalendar.get(Calendar.SECOND),
				ceCalendar.get(Calendar.YEAR),
				ceCalendar.get(Calendar.MONTH) + 1,
				ceCalendar.get(Calendar.DAY_OF_MONTH),
				ceCalendar.get(Calendar.HOUR_OF_DAY),
				ceCalendar.get(Calendar.MINUTE),
				ceCalendar.get(Calendar.SECOND));

		Log.v(TAG, "info =" + info);
		// Asks the device, as IO control type 8199, for recordings on
		// RemotePlaybackActivity.mChannel between the two shifted times; the answer returns
		// through receiveIOCtrlData.
		mCamera.sendIOCtrl(
				Camera.DEFAULT_AV_CHANNEL,
				8199,
				AVIOCTRLDEFs.SMsgAVIoctrlListRecordReq.parseContent(
						RemotePlaybackActivity.mChannel,
						AVIOCTRLDEFs.STimeDay
								.parseContent(csCalendar.get(Calendar.YEAR),
										csCalendar.get(Calendar.MONTH) + 1,
										csCalendar.get(Calendar.DAY_OF_MONTH),
										0, csCalendar.get(Calendar.HOUR_OF_DAY),
										csCalendar.get(Calendar.MINUTE),
										csCalendar.get(Calendar.SECOND)),
						AVIOCTRLDEFs.STimeDay.parseContent(ceCalendar
								.get(Calendar.YEAR), ceCalendar
								.get(Calendar.MONTH) + 1, ceCalendar
								.get(Calendar.DAY_OF_MONTH), 0, ceCalendar
								.get(Calendar.HOUR_OF_DAY), ceCalendar
								.get(Calendar.MINUTE), ceCalendar
								.get(Calendar.SECOND))));
	}

	/**
	 * Any shown toast is dismissed whenever visibility changes, including on hide.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}

	/**
	 * Rows are read straight from mRemoteFileList by position; getItem and getItemId return null
	 * and 0.
	 */
	public class FileListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRemoteFileList == null ? 0 : mRemoteFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled views keep their ViewHolder in the tag; a new holder is made only when no
			// view is passed in.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.remotefileitem, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.title);

			RemoteFileInfo info = mRemoteFileList.get(position);

			Calendar csCalendar = Calendar.getInstance();
			csCalendar.set(info.starttime.year, info.starttime.month - 1,
					info.starttime.day, info.starttime.hour,
					info.starttime.minute, info.starttime.second);
			// Stored device time plus mnGMTDiff hours gives the shown time, so 16:00:00 with
			// mnGMTDiff 8 shows as 00:00:00.
			csCalendar.set(Calendar.HOUR_OF_DAY, csCalendar
					.get(Calendar.HOUR_OF_DAY)
					+ RemotePlaybackActivity.mnGMTDiff);

			Calendar ceCalendar = Calendar.getInstance();
			ceCalendar
					.set(info.endtime.year, info.endtime.month - 1,
							info.endtime.day, info.endtime.hour,
							info.endtime.minute, info.endtime.second);
			ceCalendar.set(Calendar.HOUR_OF_DAY, ceCalendar
					.get(Calendar.HOUR_OF_DAY)
					+ RemotePlaybackActivity.mnGMTDiff);

			String starttime = String.format("%02d:%02d:%02d-%02d:%02d:%02d", 
					csCalendar.get(Calendar.HOUR_OF_DAY),
					csCalendar.get(Calendar.MINUTE),
					csCalendar.get(Calendar.SECOND),
					ceCalendar.get(Calendar.HOUR_OF_DAY),
					ceCalendar.get(Calendar.MINUTE),
					ceCalendar.get(Calendar.SECOND));

			// Colour follows the record type: black, green, red or pale yellow for the four known
			// values.
			if (info.type == GENERAL_RECORD) {
				holder.tvTitle.setTextColor(Color.BLACK);
			} else if (info.type == MANUAL_RECORD) {
				holder.tvTitle.setTextColor(Color.rgb(77, 172, 65));
			} else if (info.type == ALARM_RECORD) {
				holder.tvTitle.setTextColor(Color.RED);
			} else if (info.type == MOTION_RECORD) {
				holder.tvTitle.setTextColor(Color.rgb(0xfe, 0xea, 0xac));
			}
			holder.tvTitle.setText(starttime);

			return convertView;
		}
	}

	/**
	 * Orders rows by start time. Both sides are moved by the same mnGMTDiff hours, so the shift
	 * leaves the order unchanged; the result is the difference in whole seconds, negative when
	 * info1 starts first.
	 */
	public class SortComparator implements Comparator<RemoteFileInfo> {
		@Override
		public int compare(RemoteFileInfo info1, RemoteFileInfo info2) {

			Calendar csCalendar1 = Calendar.getInstance();
			csCalendar1.set(info1.starttime.year, info1.starttime.month - 1,
					info1.starttime.day, info1.starttime.hour, info1.starttime.minute,
					info1.starttime.second);
			csCalendar1.set(Calendar.HOUR, csCalendar1.get(Calendar.HOUR)
					- RemotePlaybackActivity.mnGMTDiff);

			Calendar csCalendar2 = Calendar.getInstance();
			csCalendar2.set(info2.starttime.year, info2.starttime.month - 1,
					info2.starttime.day, info2.starttime.hour, info2.starttime.minute,
					info2.starttime.second);
			csCalendar2.set(Calendar.HOUR, csCalendar2.get(Calendar.HOUR)
					- RemotePlaybackActivity.mnGMTDiff);

			return (int) ((csCalendar1.getTimeInMillis() - csCalendar2
					.getTimeInMillis()) / 1000);
		}

	}

	public class ViewHolder {
		TextView tvTitle;
		TextView tvDetail;
	}
}
