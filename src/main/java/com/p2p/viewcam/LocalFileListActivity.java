/*
 * Lists the recorded video files held by FileUtils and lets the user open one for playback or
 * delete a selection of them. FileUtils owns the file list and each file's select flag. The
 * adapter reads rows from it by position, and row checkboxes write back to it through
 * setCheckState. The Edit button flips mbEdit, which shows the delete button, select tools and
 * checkboxes and hides the return button. Each action that changes selection, files or edit mode
 * ends with notifyDataSetChanged, so the rows redraw from FileUtils.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.tools.FileUtils;

public class LocalFileListActivity extends Activity{
	
	public static final String TAG = "LocalFileListActivity";
	
	/* 集合 */
	private ListView mListView;
	/* 录像目录 */
	private String recordPath;
	
    private Button mbtnEdit;
    private Button mbtnReturn;
    private Button mbtnDelete;
    private Button mbtnSelectAll;
    private Button mbtnInverse;
    
    public LinearLayout mEdittoolbar;
    
    private FileUtils mFileUtils;
    
    /* 按键状态 */
    private boolean mbEdit = false;

	public RecordFileAdapter mAdapter;
    
	/*
	 * 创建界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localfilelist_view);
		
		// Created before the adapter, because getCount and getView read every row from it.
		mFileUtils = new FileUtils(this);
		
		/* 获取相应视图 */
		mListView = (ListView) findViewById(R.id.lstLocalFileList);
		mbtnEdit = (Button) findViewById(R.id.localfile_title_edit);
		mbtnReturn = (Button) findViewById(R.id.localfile_title_playback);
		mbtnDelete = (Button) findViewById(R.id.localfile_title_delete);
		mEdittoolbar = (LinearLayout)findViewById(R.id.edittoolbar);
		mbtnSelectAll = (Button) findViewById(R.id.selectall);
		mbtnInverse = (Button) findViewById(R.id.inverse);
	
		// The adapter is an inner class and reads this activity's mFileUtils and mbEdit directly.
		mAdapter = new RecordFileAdapter(LocalFileListActivity.this);
		
		
		mListView.setAdapter(mAdapter);
		
        // 绑定监听器
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // The path is taken from the tapped row's ViewHolder, which getView stored as the
                // view's tag, not looked up by position.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                /**
                 * 列表项的数据绑定
                 */
                ViewHolder holder = (ViewHolder) v.getTag();
                Intent intent = new Intent();

				/* 获得文件名 */
				intent.putExtra("file_path", holder.path);

                /* 录像回放界面 */
				intent.setClass(LocalFileListActivity.this, LocalPlaybackActivity.class);
                // The chosen file's path travels in the file_path extra to LocalPlaybackActivity.
                startActivity(intent);
            }
        });
		
        /* 返回按钮事件 */
        mbtnReturn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {
			LocalFileListActivity.this.finish();
			}	
		});
        
        /* 删除 */
        mbtnDelete.setOnClickListener(new Button.OnClickListener()
        {
			public void onClick(View v) {
				// The number of selected files decides which dialog appears: a single-button
				// notice when none are selected, or a cancel/confirm prompt otherwise.
				if(mFileUtils.getSelCount() == 0)
				{
					AlertDialog dlg = new AlertDialog.Builder(LocalFileListActivity.this).
					setIcon(R.drawable.icon).
					setTitle(R.string.app_name).
					setMessage(R.string.pleaseselectfile).
					setPositiveButton(R.string.confirm, 
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,int which) 
								{				
									// Deletion goes through FileUtils, then the list redraws from
									// its current contents.
									deleteSelectFile();
									mAdapter.notifyDataSetChanged();
								}
							}).
							show();	
				}
				else
				{
		            new AlertDialog.Builder(LocalFileListActivity.this)
		            				.setIcon(R.drawable.icon)
		            				.setTitle(R.string.app_name)
		            				.setMessage(R.string.confirm_delete)
		            				.setNegativeButton(R.string.cancel,
		            						new DialogInterface.OnClickListener()
		            						{
													// Cancel does nothing beyond the dialog closing, so
													// no files change.
													public void onClick(DialogInterface dialog,int which)
													{                  
													}
											})
									.setPositiveButton(R.string.confirm, 
													new DialogInterface.OnClickListener() 
													{
														public void onClick(DialogInterface dialog,int which) 
														{	                		
															// Only the confirm button deletes the selected
															// files; the redraw then drops the removed rows.
															deleteSelectFile();
															mAdapter.notifyDataSetChanged();
														}
													}).show();
				}	
			}	
        });
        
        /* 编辑按钮事件 */
        mbtnEdit.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) {
				Log.v(TAG,"setOnClickListener");
				// Each tap flips between browse and edit mode.
				mbEdit = !mbEdit;				
			
				if(mbEdit)
				{
					mbtnEdit.setText(R.string.cancel);
					mbtnDelete.setVisibility(View.VISIBLE);
					mbtnReturn.setVisibility(View.GONE);
					mEdittoolbar.setVisibility(View.VISIBLE);
					
				}
				else
				{
					mbtnEdit.setText(R.string.edit);
					mbtnDelete.setVisibility(View.GONE);	
					mbtnReturn.setVisibility(View.VISIBLE);
					mEdittoolbar.setVisibility(View.GONE);
				}
				// A redraw is needed because getView reads mbEdit to show or hide every row's
				// checkbox.
				mAdapter.notifyDataSetChanged();		
			}	
		});
        
        /* 返回按钮事件 */
        mbtnReturn.setOnClickListener(new Button.OnClickListener()
		{
			// Setting the listener again replaces the one set above; both only close the activity.
			public void onClick(View v) {
			LocalFileListActivity.this.finish();
			}	
		});
        
        /* 全选 */
        mbtnSelectAll.setOnClickListener(new Button.OnClickListener()
        {
			public void onClick(View v) {
				// FileUtils changes the select flags, and the redraw re-reads them so every
				// checkbox shows the new state.
				mFileUtils.SelectAll();
				mAdapter.notifyDataSetChanged();
			}	
        });
        
        /* 反选 */
        mbtnInverse.setOnClickListener(new Button.OnClickListener()
        {
			public void onClick(View v) {
				// Flips every file's select flag, then redraws.
				mFileUtils.Inverse();
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
    /*
     * 删除选择的文件 
     */
    public void deleteSelectFile()
    {     	
    	/* 删除数据 */
    	mFileUtils.deleteSelectItems();
    }
    
    /**
     * Returns true while edit mode is on.
     */
    public boolean getEditState()
    {
    	return mbEdit;
    }
    
	/*
	 * 录像文件适配器
	 */
    public class RecordFileAdapter extends BaseAdapter{

        public Context mContext;
        private LayoutInflater mInflater;

        /*
         * 构建列表
         */
        public RecordFileAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        
        /*
         * 文件数目
         */
        public int getCount() {
            // The row count always comes from FileUtils, so it reflects deletions after
            // notifyDataSetChanged.
            return mFileUtils.getCount();
        }

        /*
         * 项数据
         */
        public Object getItem(int position) {
            // No item object is exposed; clicks read the row's data from its ViewHolder instead.
            return null;
        }

        /*
         * 项ID
         */
        public long getItemId(int position) {
            return 0;
        }
         
        /*
         * 填充地址信息
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows cache their child views in a tag; recycled rows reuse that holder.
            if (convertView == null) {
                /* 填充适配器 */
            	holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.localplaybacklistitem, null);
				holder.img = (ImageView) convertView.findViewById(R.id.localplaybackitem_image);
                holder.tvFileName = (TextView) convertView.findViewById(R.id.localplaybackitem_text);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.localplaybackitem_info);
                holder.cbDelete = (CheckBox) convertView.findViewById(R.id.localplaybackitem_delete);
                holder.tvFileSize = (TextView)convertView.findViewById(R.id.localplaybackitem_size);          
                convertView.setTag(holder);                               
            } else {
                holder = (ViewHolder) convertView.getTag();                
            }
            
            mFileUtils.getAt(position); 
            holder.position = position;
            holder.img.setImageResource(R.drawable.video_file);
            // Each row field comes from the map returned by getAt, using the keys filename, info,
            // size, path and select.
            holder.tvFileName.setText(mFileUtils.getAt(position).get("filename").toString());
            holder.tvInfo.setText(mFileUtils.getAt(position).get("info").toString());
            holder.tvFileSize.setText(mFileUtils.getAt(position).get("size").toString());
            holder.path = mFileUtils.getAt(position).get("path").toString();
            // The select value goes through parseBoolean, so only the text "true", in any case,
            // checks the box; any other value leaves it unchecked.
            holder.cbDelete.setChecked(Boolean.parseBoolean(mFileUtils.getAt(position).get("select").toString()));
            // The checkbox is tagged with its current position on every bind, because a recycled
            // view would otherwise still carry the index of the row it showed before.
            holder.cbDelete.setTag(position);
            // Checkboxes appear only in edit mode.
            if(mbEdit)
            {
            	holder.cbDelete.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.cbDelete.setVisibility(View.GONE);	
            }
           
            // A fresh listener replaces any earlier one on this checkbox each time the row is
            // bound.
            holder.cbDelete.setOnClickListener(new View.OnClickListener() 
            {
             	 public void onClick(View v) 
            	 {
                  	 CheckBox cb = (CheckBox)v;	   
                   	 // The index comes from the tag set at bind time. By the time onClick runs, a
                   	 // CheckBox has already toggled, so isChecked() gives the new state stored in
                   	 // FileUtils.
                   	 int nIndex = (Integer)v.getTag();
                   	 
   					  /* 选择文件 */
                   	 mFileUtils.setCheckState(nIndex, cb.isChecked());
   				     
                  }
             });
                       
            // The same view is returned whether it was inflated or recycled.
            return convertView;
        }
    }
    
	/*
	 * 
	 * 类名: ViewHolder
	 * 作用: 视图集合
	 * 功能: ViewHolder 
	 */    
    public class ViewHolder { /* 自定义控件集合 */
    	public ImageView img;
        public TextView tvFileName;
        public TextView tvInfo;
        public CheckBox cbDelete;
        /**
         * position and path are filled on every bind, so handlers read the row's current position
         * and path rather than those of the row this view first showed.
         */
        public int position;
        public TextView tvFileSize;
        public String path;

    }    
}
