/*
 * Shows a list of four playback choices and opens the screen for the one picked: remote playback
 * by time, remote playback by event, local recordings, or snapshots. getData builds the rows once
 * as maps with "image", "title" and "content" keys, and the adapter reads them by position. A
 * row's position maps directly to a case in the click handler, so reordering getData changes which
 * screen each row opens. The activity also sets up a web view in its layout.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackActivity extends Activity {
	
	public static final String TAG = "PlaybackActivity";
	
	/**
	 * This value and EVENT_PLAYBACK_MODE are sent to RemotePlaybackActivity as the "mode" extra.
	 */
	public static final int TIME_PLAYBACK_MODE = 0;
	
	public static final int EVENT_PLAYBACK_MODE = 1;
	
	public View mPlaybackView;
	public List<Map<String, Object>> mData;
	public ListView mPlaybackList;
	public View.OnClickListener mOnClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlaybackView = LayoutInflater.from(this).inflate(
				R.layout.playbackpage, null);
		setContentView(mPlaybackView);
		// Must be filled before the adapter is attached, because getCount and getView read mData.
		mData = getData();
		mPlaybackList = (ListView) mPlaybackView.findViewById(R.id.playback_listview);
		mPlaybackList.setAdapter(new PlaybackAdapter(this));
		mPlaybackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v(TAG, "onItemSelected__position =" + position);
	            Intent intent;
	            String path;
				// Cases 0 to 3 follow the order in which getData adds its rows.
				switch (position)
				{
				  case 0:
			            intent = new Intent(PlaybackActivity.this,RemotePlaybackActivity.class);
			            intent.putExtra("mode", TIME_PLAYBACK_MODE);
			            startActivity(intent);
			            break;
				  case 1:
			            intent = new Intent(PlaybackActivity.this,RemotePlaybackActivity.class);
			            intent.putExtra("mode", EVENT_PLAYBACK_MODE);
			            startActivity(intent);
			            break;
				  case 2:
				      // The path is built under the external storage root and keeps its trailing
				      // slash.
				      path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zview/record/";
			          intent = new Intent(PlaybackActivity.this,LocalFileListActivity.class);
			          intent.putExtra("record_path", path);
			          startActivity(intent);
			          break;
				  case 3:	
				  path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zview/Snapshot/";
			      intent = new Intent(PlaybackActivity.this,PhotoThumbnailsActivity.class);
				  intent.putExtra("path", path);
				  startActivity(intent);
				  break;
				}
			}
		});
		
		mOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int nId = v.getId();
			}
		};
		
		// Found through the activity, so the view must belong to the playbackpage layout set as
		// content above.
		WebView mWebView = (WebView) findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);  
		settings.setAllowFileAccess(true);  
		mWebView.setWebViewClient(new WebViewClient(){
	        @Override  
	           public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	               // Loads each followed link into this same view rather than passing it
	               // elsewhere.
	               view.loadUrl(url);  
	              return super.shouldOverrideUrlLoading(view, url);  
	           }  
	      });  
	}
	
	/**
	 * Every row map holds an Integer drawable id under "image" and Strings under "title" and
	 * "content". getView casts to exactly these types, so any other value type would throw
	 * ClassCastException.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> playbackList = new ArrayList<Map<String, Object>>();
		Map<String, Object> remoteMap = new HashMap<String, Object>();
		remoteMap.put("image", R.drawable.playback_remote);
		remoteMap.put("title", getString(R.string.remote_playback));
		remoteMap.put("content", getString(R.string.remote_playback_content));
		playbackList.add(remoteMap);
		Map<String, Object> eventMap = new HashMap<String, Object>();
		eventMap.put("image", R.drawable.playbackevent);
		eventMap.put("title", getString(R.string.event_playback));
		eventMap.put("content", getString(R.string.event_playback_content));
		playbackList.add(eventMap);
		Map<String, Object> localMap = new HashMap<String, Object>();
		localMap.put("image", R.drawable.playback_local);
		localMap.put("title", getString(R.string.local_playback));
		localMap.put("content", getString(R.string.local_playback_content));
		playbackList.add(localMap);
		
		Map<String, Object> imageMap = new HashMap<String, Object>();
		imageMap.put("image", R.drawable.playback_image);
		imageMap.put("title", getString(R.string.image_playback));
		imageMap.put("content", getString(R.string.image_playback_content));
		playbackList.add(imageMap);
		return playbackList;
	}
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}
	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
	}
	@Override
	protected void onRestart() {
		Log.v(TAG, "onRestart");
		super.onRestart();
	}
	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Holds a row's child views so a recycled row doesn't need its findViewById lookups repeated.
	 */
	public class ViewHolder{
		public ImageView img;
		public TextView title;
		public TextView content;
	}
	
	public class PlaybackAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		public PlaybackAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mData.size();
		}
		/**
		 * The click handler works from the position alone, so neither this method nor getItemId is
		 * relied on there.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when there is no recycled view to reuse. Otherwise its holder
			// comes back from the view's tag.
			if (convertView == null) {
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.playback_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.playback_item_image);
				holder.title = (TextView)convertView.findViewById(R.id.playback_item_title);
				holder.content = (TextView)convertView.findViewById(R.id.playback_item_content);
				convertView.setTag(holder);
					}else {
					holder = (ViewHolder)convertView.getTag();
				}
				// The icon is set as the view's background from the stored drawable id, not as its
				// image source.
				holder.img.setBackgroundResource((Integer)mData.get(position).get("image"));
				holder.title.setText((String)mData.get(position).get("title"));
				holder.content.setText((String)mData.get(position).get("content"));
				return convertView;
		}
	}
}
