/*
 * Keeps the saved cameras in process-wide static lists: DeviceList holds the row data and
 * CameraList the camera objects. The two stay index-aligned because AddCamera appends to both and
 * RemoveCamera removes the same index from both. On first creation the cameras are read from an
 * SQLite table and each is connected. The activity registers itself as listener on every camera
 * and turns their callbacks into Handler messages that update the status text in the list. A tap
 * hands the chosen camera's channels over through autoAddList and autoAdd and switches the host
 * tab.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices tab: lists the saved cameras with their status, adds, removes and connects them.
 * The last row opens the add dialog; a tap sends a camera's channels to the live view.
 */
public class DeviceListActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * These lists are static so they outlive this activity; a recreated activity finds them filled
	 * and only registers its listener again.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	/**
	 * ShowCamera fills this with one level-1 item per supported stream of the tapped camera,
	 * clearing it on each tap; autoAdd is set true at the same time.
	 */
	public static List<DeviceSelectListItem> autoAddList = new ArrayList<DeviceSelectListItem>();
	public static boolean autoAdd = false;

	private static final int MSG_STATUS = 1;
	private static final int MSG_DEVINFO = 2;

	private ListView mListView;
	private DeviceListAdapter mAdapter;
	private DatabaseManager mDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		mDatabase = new DatabaseManager(this);
		// Loading happens only while DeviceList is empty, so the database is read once per process
		// unless every camera has been removed.
		if (DeviceList.isEmpty())
			LoadDevices();
		else
			for (MyCamera camera : CameraList)
				camera.registerIOTCListener(this);

		mAdapter = new DeviceListAdapter();
		mListView = (ListView) findViewById(R.id.lstCameraList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions past the last device belong to the extra add row that the adapter
				// appends.
				if (position < DeviceList.size())
					ShowCamera(CameraList.get(position));
				else
					ShowAddDialog();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Returning false on the add row leaves the long press unhandled.
				if (position >= DeviceList.size())
					return false;
				final MyCamera camera = CameraList.get(position);
				new AlertDialog.Builder(DeviceListActivity.this).setTitle(R.string.ctxRemoveCamera)
						.setMessage(R.string.tips_remove_camera_confirm)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RemoveCamera(camera);
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Registration belongs to each activity instance, so it is undone here and done again in
		// onCreate when the lists already hold cameras.
		for (MyCamera camera : CameraList)
			camera.unregisterIOTCListener(this);
		mDatabase.close();
		super.onDestroy();
	}

	private void LoadDevices() {
		// Rows are ordered by _id so the cameras come back in the order they were added.
		Cursor cursor = mDatabase.getReadableDatabase().query(DatabaseManager.TABLE_DEVICE,
				new String[] { "dev_nickname", "dev_uid", "view_acc", "view_pwd" }, null, null, null, null, "_id");
		while (cursor.moveToNext())
			AddCamera(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
		cursor.close();
	}

	private void AddCamera(String name, String uid, String acc, String pwd) {
		MyCamera camera = new MyCamera(name, uid, acc, pwd);
		// The status starts as connecting until the first session or channel callback replaces it
		// through the handler.
		DeviceList.add(new DeviceInfo(camera.getUUID(), name, uid, acc, pwd, getString(R.string.connstus_connecting), 0));
		CameraList.add(camera);
		camera.registerIOTCListener(this);
		// connect opens the session to the UID, and start opens the default AV channel with the
		// view account and password. The two sendIOCtrl calls then send the supported-stream
		// request and the device-info request on that channel.
		camera.connect(uid);
		camera.start(Camera.DEFAULT_AV_CHANNEL, acc, pwd);
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
	}

	private void ShowAddDialog() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText[] fields = new EditText[4];
		int[] labels = { R.string.txtName, R.string.txtUID, R.string.txtUserName, R.string.txtSecurityCode };
		for (int i = 0; i < 4; i++) {
			TextView label = new TextView(this);
			label.setText(labels[i]);
			layout.addView(label);
			fields[i] = new EditText(this);
			fields[i].setSingleLine();
			// The fourth field, the security code, is masked as a password.
			if (i == 3)
				fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			layout.addView(fields[i]);
		}
		new AlertDialog.Builder(this).setTitle(R.string.dialog_AddCamera).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] values = new String[4];
						for (int i = 0; i < 4; i++) {
							values[i] = fields[i].getText().toString().trim();
							// A field that is empty after trimming ends the handler with a toast,
							// and nothing is stored.
							if (values[i].length() == 0) {
								Toast.makeText(DeviceListActivity.this, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						for (DeviceInfo dev : DeviceList) {
							// UIDs are compared without regard to case, so "ABC" and "abc" count
							// as the same camera.
							if (dev.UID.equalsIgnoreCase(values[1])) {
								Toast.makeText(DeviceListActivity.this, R.string.tips_add_camera_duplicated, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						ContentValues row = new ContentValues();
						row.put("dev_nickname", values[0]);
						row.put("dev_uid", values[1]);
						row.put("view_acc", values[2]);
						row.put("view_pwd", values[3]);
						// The row is stored before AddCamera, so a later LoadDevices restores this
						// camera at the same list position.
						mDatabase.getWritableDatabase().insert(DatabaseManager.TABLE_DEVICE, null, row);
						AddCamera(values[0], values[1], values[2], values[3]);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(DeviceListActivity.this, R.string.tips_add_camera_ok, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void RemoveCamera(MyCamera camera) {
		// CameraList and DeviceList share indices, so the position found here also removes the
		// matching DeviceInfo.
		int index = CameraList.indexOf(camera);
		if (index < 0)
			return;
		String uid = camera.getUID();
		// Unregistering first keeps this camera's callbacks from reaching the handler; messages
		// already queued are dropped by the index check in handleMessage.
		camera.unregisterIOTCListener(this);
		camera.disconnect();
		CameraList.remove(index);
		DeviceList.remove(index);
		// Walks backward so a removal does not skip the next entry; only items holding this very
		// camera object are removed.
		for (int i = autoAddList.size() - 1; i >= 0; i--)
			if (autoAddList.get(i).camera == camera)
				autoAddList.remove(i);
		// Deletes every stored row whose dev_uid equals this UID.
		mDatabase.getWritableDatabase().delete(DatabaseManager.TABLE_DEVICE, "dev_uid = ?", new String[] { uid });
		// Announces the removal with the UID in the extra "uid".
		Intent intent = new Intent("com.p2pviewcam.stopcamera");
		intent.putExtra("uid", uid);
		sendBroadcast(intent);
		mAdapter.notifyDataSetChanged();
	}

	private void ShowCamera(MyCamera camera) {
		autoAddList.clear();
		// A camera that is not valid adds no channels, but autoAdd is still set and the tab still
		// switches.
		if (camera.bIsValid) {
			for (int nChannel = 0; nChannel < camera.getSupportedStream().length; nChannel++) {
				String title = String.format("%s %d", getString(R.string.channel), nChannel + 1);
				// The item id is the channel number as text, its parent is the camera UID and its
				// level is 1, which makes it a channel row under that camera.
				DeviceSelectListItem item = new DeviceSelectListItem(String.valueOf(nChannel), title, "", true, false, camera.getUID(), 1, false);
				item.setCamera(camera);
				item.SetChannel(nChannel);
				autoAddList.add(item);
			}
		}
		// getParent must be a MainActivity; its tab 1 is shown next.
		autoAdd = true;
		((MainActivity) getParent()).setCurrentTab(1);
	}

	/**
	 * Any code not listed here shows the disconnect text.
	 */
	private int StatusText(int code) {
		switch (code) {
		case Camera.CONNECTION_STATE_CONNECTING:
			return R.string.connstus_connecting;
		case Camera.CONNECTION_STATE_CONNECTED:
			return R.string.connstus_connected;
		case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
			return R.string.connstus_unknown_device;
		case Camera.CONNECTION_STATE_WRONG_PASSWORD:
			return R.string.connstus_wrong_password;
		case Camera.CONNECTION_STATE_CONNECT_FAILED:
			return R.string.connstus_connection_failed;
		default:
			return R.string.connstus_disconnect;
		}
	}

	/**
	 * The Handler is created with the activity on the main thread, so the list is changed and
	 * redrawn there whatever thread the listener callbacks run on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The camera may have been removed between posting and handling, in which case the
			// message is dropped.
			int index = CameraList.indexOf(msg.obj);
			if (index < 0)
				return;
			DeviceInfo dev = DeviceList.get(index);
			if (msg.what == MSG_STATUS)
				dev.Status = getString(StatusText(msg.arg1));
			// An invalid camera always shows the invalid-device text, overriding any status just
			// set; MSG_DEVINFO messages reach only this check and the redraw.
			if (!CameraList.get(index).bIsValid)
				dev.Status = getString(R.string.invaliddevice);
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		handler.obtainMessage(MSG_STATUS, resultCode, 0, camera).sendToTarget();
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Only the default channel's result feeds the status line.
		if (avChannel == Camera.DEFAULT_AV_CHANNEL)
			handler.obtainMessage(MSG_STATUS, resultCode, 0, camera).sendToTarget();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Reply type 817 triggers a refresh so the camera's validity shows in its row; the reply
		// data is not read here.
		if (avIOCtrlMsgType == 817)
			handler.obtainMessage(MSG_DEVINFO, camera).sendToTarget();
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] rgba, int width, int height, int streamIndex, int pts) {
	}

	private class DeviceListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One row more than the devices, for the add-camera row at the end.
			return DeviceList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < DeviceList.size() ? DeviceList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already holds three TextViews: name, UID and status.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(DeviceListActivity.this);
				row.setOrientation(LinearLayout.VERTICAL);
				row.setPadding(20, 12, 20, 12);
				for (int i = 0; i < 3; i++)
					row.addView(new TextView(DeviceListActivity.this));
				((TextView) row.getChildAt(0)).setTextSize(18);
			}
			TextView name = (TextView) row.getChildAt(0);
			boolean isDevice = position < DeviceList.size();
			// Visibility is set on every call because a recycled view may last have shown the
			// other kind of row.
			row.getChildAt(1).setVisibility(isDevice ? View.VISIBLE : View.GONE);
			row.getChildAt(2).setVisibility(isDevice ? View.VISIBLE : View.GONE);
			if (!isDevice) {
				name.setText(R.string.lstClickToAddCamera);
				return row;
			}
			DeviceInfo dev = DeviceList.get(position);
			name.setText(dev.NickName);
			((TextView) row.getChildAt(1)).setText(dev.UID);
			((TextView) row.getChildAt(2)).setText(dev.Status);
			return row;
		}
	}

	private static class DatabaseManager extends SQLiteOpenHelper {
		static final String TABLE_DEVICE = "device";

		DatabaseManager(Context context) {
			// SQLiteOpenHelper runs onCreate only when this database file has no schema yet.
			super(context, "p2pviewcam.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "dev_nickname TEXT, dev_uid TEXT, view_acc TEXT, view_pwd TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
