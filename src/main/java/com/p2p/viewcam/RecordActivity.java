/*
 * Lists the devices in DeviceListActivity's static DeviceList, one row per device with its
 * nickname and UID. Tapping a row checks that device's record folder on external storage. It opens
 * LocalFileListActivity when the folder holds any entry, or shows a toast when it does not. The
 * adapter reads DeviceList and CameraList at the same index, so the two lists must line up and
 * CameraList must be at least as long as DeviceList.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class RecordActivity extends Activity {
    public LayoutInflater mLayoutInflater = null;
    public View mDeviceSelect = null;
    private ListView listView;
    private DeviceListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(this);
        // Inflated without a parent and kept in a field because setupView sets it as the content
        // view again.
        mDeviceSelect = mLayoutInflater.inflate(R.layout.recordviewer, null);
        setContentView(mDeviceSelect);
        getIntent().getExtras();
        setupView();

    }
    private void setupView(){
        setContentView(mDeviceSelect);
        listView = (ListView) findViewById(R.id.lstCameraList);
        adapter = new DeviceListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listViewOnItemClickListener);

    }

    private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Ignores taps on positions past the end of DeviceList.
            if(position < DeviceListActivity.DeviceList.size())
            {
                Bundle ext = new Bundle();
                ext.putString("dev_uid", DeviceListActivity.DeviceList.get(position).UID);
                ext.putString("dev_uuid", DeviceListActivity.DeviceList.get(position).UUID);
                ext.putString("dev_nickname", DeviceListActivity.DeviceList.get(position).NickName);
                ext.putString("conn_status",DeviceListActivity.DeviceList.get(position).Status);
                ext.putString("view_acc", DeviceListActivity.DeviceList.get(position).View_Account);
                ext.putString("view_pwd",DeviceListActivity.DeviceList.get(position).View_Password);
                ext.putInt("camera_channel", DeviceListActivity.DeviceList.get(position).ChannelIndex);

                // The folder is the external storage root plus "/uvisioncctv/record/" plus the
                // UID; for UID "ABC" it ends in "/uvisioncctv/record/ABC".
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/uvisioncctv/record/" + DeviceListActivity.DeviceList.get(position).UID);
                // File.list returns null when the folder is missing or is not a directory, so both
                // that case and an empty folder lead to the toast.
                String[] arrays = file.list();
                if (arrays != null && arrays.length > 0)
                {
                    Intent intent = new Intent(RecordActivity.this, LocalFileListActivity.class);
                    // The next screen gets the UID under "snap" and the folder's absolute path
                    // under "record_path".
                    intent.putExtra("snap", DeviceListActivity.DeviceList.get(position).UID);
                    intent.putExtra("record_path", file.getAbsolutePath());
                    startActivity(intent);
                } else{
                    final String msg = getText(R.string.tips_no_snapshot_found).toString();
                    Toast.makeText(RecordActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DeviceListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The row count comes from DeviceList only, while getView also indexes CameraList at
            // each position.
            return DeviceListActivity.DeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return DeviceListActivity.DeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceInfo devInfo = DeviceListActivity.DeviceList.get(position);
            MyCamera camera = DeviceListActivity.CameraList.get(position);
            if(devInfo == null ) return null;
            if(camera == null) return null;

            ViewHolder holder;
            // New rows are inflated once and cache their subviews in a ViewHolder stored as the
            // tag; recycled rows reuse that holder instead of looking the views up again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.simple_device_list, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.eventLayout = (FrameLayout) convertView
                        .findViewById(R.id.eventLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(holder != null)
            {
                holder.title.setText(devInfo.NickName);
                holder.info.setText(devInfo.UID);

                // Registers a listener that does nothing, which makes the event area clickable so
                // taps there go to that view.
                holder.eventLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            return convertView;
        }

    }
    /**
     * Caches a row's title, info and event views so recycled rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView title;
        public TextView info;
        public FrameLayout eventLayout;
    }
}
