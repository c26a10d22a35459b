/*
 * Lets the user pick one channel of one camera from a two-level expandable list. initialData fills
 * group with one row per camera, and child with every camera row plus one row per supported stream
 * of each valid camera. Tapping a camera row inserts its matching child rows under it, or removes
 * the deeper rows that follow it. Tapping a channel row returns the camera UID, UUID, channel and
 * the caller's view_number as the activity result. The adapter renders group itself, so each
 * change to group is followed by notifyDataSetChanged.
 */
package com.p2p.viewcam;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 * 
 * 类名: DeviceSelectActivity
 * 作用: 选择播放哪一台摄像机
 * 功能: 1.选择播放哪一台摄像机的哪个通道
 */
public class DeviceSelectActivity extends ListActivity {
	
	private static final String TAG = "DeviceSelectActivity";
	
    /* 树节点 */
    private ArrayList<DeviceSelectListItem> group = new ArrayList<DeviceSelectListItem>();
    
    /* 树子节点 */
    private ArrayList<DeviceSelectListItem> child = new ArrayList<DeviceSelectListItem>();
    
    /* 菜单适配器 */
    private TreeViewAdapter treeViewAdapter = null;
    
    /* 是多少号窗口 */
    public int mViewNumber = 0;
    
    /*
     * 创建菜单
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 设置界面 */
        setContentView(R.layout.deviceselectlist);

        /* 获取请求此界面的窗口ID */
        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry extras holding view_number. The value is returned
        // unchanged in the result, so the caller can tell which window the chosen channel belongs
        // to.
        mViewNumber = bundle.getInt("view_number");
        
        /* 获取设备列表 */
        initialData();

        /* 创建列表适配器 */
        treeViewAdapter = new TreeViewAdapter(this, R.layout.deviceselectitem, group);
        // From here on, group is the list being shown. Only camera rows are in it at first;
        // channel rows are added when a camera is expanded.
        setListAdapter(treeViewAdapter);

        /* 注册菜单 */
        registerForContextMenu(getListView());
    }
    
    /*
     * 显示菜单
     */
    private void initialData() {
        // Counts channel rows across all cameras, so each channel row gets an id unique in the
        // whole list. Example: camera A with 2 streams and camera B with 3 give ids "0","1" and
        // "2","3","4".
        int nCount = 0;
        
        /* 获取设备列表 */
        for (int i = 0; i < DeviceListActivity.DeviceList.size(); i++)
        {
        	/* 获取设备信息 */
        	MyCamera camera = DeviceListActivity.CameraList.get(i);
        	
        	/* UID 为该项的ID */
            DeviceSelectListItem item = new DeviceSelectListItem(camera.getUID(), camera.getName(), camera.getUID(), false, true, "00", 0, false);
            
            /* 添加进树父节点 */
            this.group.add(item);
            
            /* 添加进树子节点 */
            this.child.add(item);
            
            /* 就是否显示所有通道 */
            if(camera.bIsValid == true)
            {
	            /* 添加所有通道 */
	            for (int nChannel = 0; nChannel < camera.getSupportedStream().length; nChannel++)
	            {
	            	/* 摄像机标题 */
	            	String sFmt = "%s %d";
	            	String sTitle = String.format(sFmt, getString(R.string.channel),nChannel + 1);
	            	nCount++;
	            	// nCount was just incremented, so nCount - 1 is this row's zero-based global
	            	// index. The camera's UID is passed in so the row can be matched to its camera
	            	// when that camera is expanded.
	            	DeviceSelectListItem subItem = new DeviceSelectListItem(String.valueOf(nCount - 1),sTitle, "", true, false, camera.getUID(), 1, false);
	            	
		            /* 记录摄像机信息 */
	            	subItem.setCamera(camera);
	            	
	            	/* 记录通道 */
	            	subItem.SetChannel(nChannel);
	            	// Channel rows go only into child, never directly into group, so they stay
	            	// hidden until their camera is expanded.
	            	this.child.add(subItem);
	            }
            }
        }
    }
    
	/*
	 * 点击列表
	 */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A channel row has no children. Tapping one builds the result, then falls into the
        // expand/collapse logic below.
        super.onListItemClick(l, v, position, id);

        /* 点击的是通道项，返回选择结果 */
        if (!group.get(position).isHasChild())
        {
        	/* 抛出消息的 */
        	Bundle bundle = new Bundle();
        	// The camera is read from the row's camera field, which initialData sets only on
        	// channel rows through setCamera.
        	bundle.putString("dev_uid",group.get(position).camera.getUID());
        	bundle.putString("dev_uuid",group.get(position).camera.getUUID());
        	/* 记录通道 */
        	bundle.putInt("camera_channel", group.get(position).GetChannel());
        	bundle.putInt("view_number", mViewNumber);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The caller gets RESULT_OK with dev_uid, dev_uuid, camera_channel and view_number in
            // the intent extras.
            setResult(RESULT_OK, intent);
        	
            /* 销毁 */
            finish();
        }
        
        /* 展开或收起节点 */
        if (!group.get(position).isExpanded()) {
        	/* 设置展开 */
            group.get(position).setExpanded(true);
            
            /* 获取深度 */
            int level = group.get(position).getLevel();
            /* 设置插入到下一个树节点 */
            int nCount = 1;
            // Inserted rows are one level deeper than the tapped row. For example, a row at level
            // 0 gets children at level 1, which getView indents further.
            level++;
            
            /* 遍历树子节点 */
            for (int i = 0; i < child.size(); i++) {
            	/* 如果父节点是当前节点 */
                DeviceSelectListItem item = child.get(i);
                // A child belongs here when its getParent() equals the tapped row's getId().
                // Children are scanned in child order, so channels keep the order in which
                // initialData created them.
                if (item.getParent() == group.get(position).getId()) {
                	/* 增加并展开 */
                	item.setLevel(level);
                    item.setExpanded(false);

                    /* 插入到当前节点的下一级 */
                    Log.v(TAG, "group_add" + item.getTitle());
                    // nCount starts at 1, so the first match lands directly under the tapped row
                    // and each later one below the previous, e.g. positions p+1, p+2, p+3.
                    group.add(position + nCount, item);
                    // Each inserted child is reset to collapsed, so reopening a camera always
                    // shows it closed.
                    nCount++;
                }
            }

            /* 通知结构更新 */
            treeViewAdapter.notifyDataSetChanged();
        } else {
        	/* 关闭展开 */
            group.get(position).setExpanded(false);

            /* 获取树节点 */
            DeviceSelectListItem key = group.get(position);
            
            /* 删除目标列表 */
            ArrayList<DeviceSelectListItem> otherAry = new ArrayList<DeviceSelectListItem>();

            /* 目标列表赋值 */
            for (int i = position + 1; i < group.size(); i++) {
                // Collapsing removes the unbroken run of rows deeper than the tapped row. For rows
                // [A(0), ch1(1), ch2(1), B(0)], tapping A at position 0 collects ch1 and ch2.
                if (key.getLevel() < group.get(i).getLevel()) {
                    otherAry.add(group.get(i));
                } else {
                    // The first row at the same or a shallower level, such as the next camera,
                    // ends the subtree.
                    break;
                }
            }
            
            /* 删除指定结构 */
            group.removeAll(otherAry);
            
            /* 通知结构更新 */
            treeViewAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 
     * 类名: TreeViewAdapter
     * 功能: 1.建立列表适配器
     */
    private class TreeViewAdapter extends ArrayAdapter<Object> {
    	
        /**
         * This is the same list object as the activity's group, so inserts and removals there show
         * here after notifyDataSetChanged, with no copying.
         */
        private List<DeviceSelectListItem> mFileList;
        private LayoutInflater mInflater;
        private Bitmap imgClose;
        private Bitmap imgOpen;
        private Bitmap imgCamera;

        /*
         * 构造函数
         */
        public TreeViewAdapter(Context context, int textViewResourceId, List<DeviceSelectListItem> objects) {
            // The objects list is not handed to ArrayAdapter. Row count and row content come from
            // mFileList through the getCount and getView overrides.
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
            mFileList = objects;

            /* 获取图片 */
            imgClose = BitmapFactory.decodeResource(context.getResources(), R.drawable.tree_close);
            imgOpen = BitmapFactory.decodeResource(context.getResources(),R.drawable.tree_open);
            // The three icons are decoded once per adapter and shared by every row.
            imgCamera = BitmapFactory.decodeResource(context.getResources(),R.drawable.camera);
        }

        /*
         * 获取列表数目
         */
        @Override
        public int getCount() {
            // The count follows group's current size, which grows and shrinks as cameras are
            // expanded and collapsed.
            return mFileList.size();
        }

        /*
         * 获取列表项目
         */
        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        /*
         * 获取列表ID
         */
        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /*
         * 获取列表的View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // A new row view caches its child views in a ViewHolder tag. Recycled views reuse
                // it and skip findViewById.
                convertView = mInflater.inflate(R.layout.deviceselectitem, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.deviceselectitemtext);
                holder.detail = (TextView) convertView.findViewById(R.id.devicedetails);
                holder.icon = (ImageView) convertView.findViewById(R.id.deviceselectitemicon);
                convertView.setTag(holder);
            } else {
                // Every field below is re-bound for this position, because a recycled view still
                // shows the previous row's colour, detail and icon. The icon's left padding is 25
                // * (level + 1) px, so level 0 gets 25 and level 1 gets 50.
                holder = (ViewHolder) convertView.getTag();
            }

            /* 目标树深度 */
            int level = mFileList.get(position).getLevel();
            
            /* 按深度进行缩进 */
            holder.icon.setPadding(25 * (level + 1), holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());

            if (mFileList.get(position).camera != null)
            {
	            // Channels already in use are greyed out; camera rows have no camera and are black.
	            if (mFileList.get(position).camera.IsChannelUsed(mFileList.get(position).GetChannel()) == true)
	            {
	            	holder.title.setTextColor(Color.LTGRAY);
	            }
	            else
	            {
	            	holder.title.setTextColor(Color.BLACK);
	            }
            }
            else
            	holder.title.setTextColor(Color.BLACK);
            /* 设置标题 */
            holder.title.setText(mFileList.get(position).getTitle());
            // Only rows with children show the detail line. For leaf rows it is set to GONE, so it
            // takes no space.
            if (mFileList.get(position).isHasChild()) {
            	holder.detail.setText(mFileList.get(position).getDetail());
            	holder.detail.setVisibility(View.VISIBLE);
            } else {
            	/* 不显示信息 */
            	holder.detail.setVisibility(View.GONE);
            }
            // Expandable rows get the closed or open icon by their expanded state, and leaf rows
            // get the camera icon. The three branches together cover every combination.
            if ((mFileList.get(position).isHasChild() && !mFileList.get(position).isExpanded()))
            {
            	holder.icon.setImageBitmap(imgClose);
            }
            else if ((mFileList.get(position).isHasChild() && mFileList.get(position).isExpanded())) 
            {
                holder.icon.setImageBitmap(imgOpen);
            }
            else if (!mFileList.get(position).isHasChild())
            {
            	/* 是枝叶 */
            	holder.icon.setImageBitmap(imgCamera);
            }
            // The same view is returned whether it was inflated or recycled.
            return convertView;
        }
    }

    /*
     * 
     * 类名: ViewHolder
     * 作用: 视图
     * 功能: 1.视图
     */
    class ViewHolder {
        /**
         * Holds a row's title, detail and icon views so they are looked up once per inflated row.
         */
        TextView title;
        TextView detail;
        ImageView icon;
    }
}
