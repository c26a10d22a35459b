/*
 * Hosts the app's four tabs (device list, live view, playback and more) in a TabHost, each tab an
 * activity started by intent under an inflated indicator layout. Changing tabs highlights the
 * selected indicator and resets the others. The same step frees rotation on the live-view tab and
 * locks every other tab to portrait, and onResume applies that orientation rule again. The tab bar
 * is hidden in landscape and shown in portrait. Back asks for confirmation, then quit sends the
 * task back and ends the process. Two static helpers turn event type codes into text and show a
 * one-button alert.
 */
package com.p2p.viewcam;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";
	 
	public TabHost mTabHost;
	public TabWidget mTabWidget;
	
	/**
	 * Indicator layouts by tab index; indexes 0 to 3 are filled in onCreate and kept so the
	 * selected one can be redrawn.
	 */
	private LinearLayout []mTabLinearLayout;
	
	/**
	 * TAB_IMAGE_NORMAL, TAB_IMAGE_PRESSED, TAB_IMAGE_ID and TAB_TEXT_ID are parallel, indexed by
	 * tab position (0 device, 1 live view, 2 playback, 3 more), so their order must match the
	 * order of the addTab calls.
	 */
	private final int[] TAB_IMAGE_NORMAL = {
												R.drawable.tab_device_normal,
												R.drawable.tab_liveview_normal,
												R.drawable.tab_playback_normal,
												R.drawable.tab_more_normal
									 		};
	private final int[] TAB_IMAGE_PRESSED = {
												R.drawable.tab_device_pressed,
												R.drawable.tab_liveview_pressed,
												R.drawable.tab_playback_pressed,
												R.drawable.tab_more_pressed
								 			};
	private final int[] TAB_IMAGE_ID = {
												R.id.maintoolbar_device_image,
												R.id.maintoolbar_liveview_image,
												R.id.maintoolbar_playback_image,
												R.id.maintoolbar_more_image
 										};
	private final int[] TAB_TEXT_ID = {
											R.id.maintoolbar_device_text,
											R.id.maintoolbar_liveview_text,
											R.id.maintoolbar_playback_text,
											R.id.maintoolbar_more_text
 										};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "[onCreate]");
        
        setContentView(R.layout.mainui);
        // The screen stays on while this window is showing, which covers every tab.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mTabHost = getTabHost();
        mTabWidget = getTabWidget();
        
		mTabLinearLayout = new LinearLayout[5];
        
		// Each indicator is inflated with no parent, because addTab attaches it to the tab widget.
		mTabLinearLayout[0] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.devicetab, null);
		mTabHost.addTab(mTabHost.newTabSpec("device")
				.setIndicator(mTabLinearLayout[0])
				.setContent(new Intent(this,DeviceListActivity.class)));
		
		mTabLinearLayout[1] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.liveviewtab, null);
		mTabHost.addTab(mTabHost.newTabSpec("liveview")
				.setIndicator(mTabLinearLayout[1])
				.setContent(new Intent(this,RealPlayActivity.class)));
		
		mTabLinearLayout[2] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.playbacktab, null);
		mTabHost.addTab(mTabHost.newTabSpec("playback")
				.setIndicator(mTabLinearLayout[2])
				.setContent(new Intent(this,PlaybackActivity.class)));
		
		mTabLinearLayout[3] = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.moretab, null);
		mTabHost.addTab(mTabHost.newTabSpec("about")
				.setIndicator(mTabLinearLayout[3])
				.setContent(new Intent(this,MoreActivity.class)));
		
		// The first tab is highlighted directly because the change listener is attached only after
		// this.
		this.SetTabWidgetBackground(0, true);
		mTabHost.setCurrentTab(0);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				// i runs over the tab widget's children, which match the tab indexes used by
				// SetTabWidgetBackground.
				for(int i=0;i<mTabWidget.getChildCount();i++)
				{
				    // Index 1 is the live-view tab, the only one that may rotate. The others are
				    // requested in portrait, but only when the requested orientation differs.
				    if(mTabHost.getCurrentTab() == 1){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				    }else{
				        if(getRequestedOrientation() !=  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
	                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    }
					if(mTabHost.getCurrentTab() == i)
					{
						SetTabWidgetBackground(i,true);
						mTabLinearLayout[i].invalidate();
					}
					else
					{
						SetTabWidgetBackground(i,false);
					}
				}
			}});
		
		// The starting visibility of the tab bar follows the current orientation, the same way
		// onConfigurationChanged does later.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mTabWidget.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTabWidget.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Switches tabs by index; when the tab changes, TabHost calls the change listener, which
     * updates the highlight and orientation.
     */
    public void setCurrentTab(int index){
    	mTabHost.setCurrentTab(index);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	// Only landscape and portrait change the bar; any other orientation value leaves it as it
    	// was.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mTabWidget.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTabWidget.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Shows the pressed or normal icon and text color for tab nId, in the range 0 to 3. An index
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    private void SetTabWidgetBackground(int nId,boolean state)
	{
		ImageView image = (ImageView)findViewById(TAB_IMAGE_ID[nId]);
		image.setImageResource(state?TAB_IMAGE_PRESSED[nId]:TAB_IMAGE_NORMAL[nId]);
		TextView tv = (TextView)findViewById(TAB_TEXT_ID[nId]);
		tv.setTextColor(state? Color.argb(200, 231,108,18):Color.WHITE);
	}
    
    /**
     * Maps an event type code to display text. Code 0x00 means "all" in a search and full-time
     * recording otherwise, and any code without a case returns an empty string.
     */
    public static final String getEventType(Context context, int eventType, boolean isSearch) {
		String type = "";

		switch (eventType) {
		case 0x00:
			if (isSearch) {
				type = context.getText(R.string.evttype_all).toString();
			} else {
				type = context.getText(R.string.evttype_fulltime_recording).toString();
			}
			break;

		case 0x01:
			type = context.getText(R.string.evttype_motion_detection).toString();
			break;

		case 0x02:
			type = context.getText(R.string.evttype_video_lost).toString();
			break;

		case 0x03:
			type = context.getText(R.string.evttype_io_alarm).toString();
			break;

		case 0x04:
			type = context.getText(R.string.evttype_motion_pass).toString();
			break;

		case 0x05:
			type = context.getText(R.string.evttype_video_resume).toString();
			break;

		case 0x06:
			type = context.getText(R.string.evttype_io_alarm_pass).toString();
			break;

		case 0x10:
			type = context.getText(R.string.evttype_expt_reboot).toString();
			break;

		case 0x11:
			type = context.getText(R.string.evttype_sd_fault).toString();
			break;
		}

		return type;
	}
    
    /**
     * Shows a dialog with one button whose listener does nothing, so a tap only closes it.
     */
    public static void showAlert(Context context, CharSequence title,
			CharSequence message, CharSequence btnTitle) {
	
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setIcon(R.drawable.icon);
		dlgBuilder.setTitle(title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(btnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
    
    /**
     * Posts a move of the task to the back, then kills this process by its pid; System.exit
     * follows.
     */
    void quit() {
        Log.v(TAG, "quit");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveTaskToBack(false);
            }
        });
        final int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirm dialog and returns true, so the key goes no further; other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.app_name)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            quit();
                        }
                    }).setNegativeButton(getText(R.string.btnCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();                            
                        }
                    }).show();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
	    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is intercepted on key down to ask for confirmation before exit; the event goes no
        // further.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_exit)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            quit();
                        }   
                    })
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
                    {
                    	@Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
                return true;
            }
        } 
        
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Only calls through to the default handling; no results are read here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
	
    /**
     * onPause, onStop, onRestart and onStart only log and then call the default handling.
     */
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.v(TAG, "[onResume]:"+mTabHost.getCurrentTab());
        // The orientation rule from the tab listener is applied again before resuming, so coming
        // back to a tab other than live view locks portrait again.
        if(mTabHost.getCurrentTab() == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            if(getRequestedOrientation() !=  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        Log.v(TAG, "[onStop]");
        super.onStop();
    }
    
    @Override
    protected void onRestart() {
        Log.v(TAG, "[onRestart]");
        super.onRestart();
    }
    
    @Override
    protected void onStart() {
        Log.v(TAG, "[onStart]");
        super.onStart();
    }
 
    @Override
    protected void onDestroy() {
        Log.v(TAG, "[onDestroy]");
        super.onDestroy();

    }
}
