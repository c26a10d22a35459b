/*
 * Keeps the app's language choice as an index (0, 1 or 2) in a private shared-preferences file and
 * applies the matching locale to the application's resources at startup. On a first run with no
 * stored index, it guesses one from the device's country and stores the guess. A lifecycle
 * callback then copies the application's locale into each activity's resources as that activity is
 * created.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.common.debug.LogcatFileManager;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class MyApp extends Application {
	private static final int CWJ_HEAP_SIZE = 12582912;
	/**
	 * -1 means no usable choice. load can leave it at -1 when the device country is not one it
	 * recognizes.
	 */
	public  int lang = -1;
	@Override
	public void onCreate() {
		super.onCreate();
		load();
		// A value of -1 skips the override, so the device locale stays in effect.
		if (lang >= 0)
			updateLanguage(lang);
		// each screen gets its own Resources; give it the app's locale before it inflates its layout
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Resources resources = activity.getResources();
				Configuration config = resources.getConfiguration();
				// Reads the application-level locale, which updateLanguage set, and writes it into
				// this activity's own configuration.
				config.locale = getResources().getConfiguration().locale;
				resources.updateConfiguration(config, resources.getDisplayMetrics());
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		LogcatFileManager.getInstance().stop();
	}
	public void load(){
		// Mode 0 opens the preferences file as private to this app.
		lang = getSharedPreferences("P2PViewCam",0).getInt("language", -1);
		// For example, country "TW" yields 2. A country matching none of the checks, such as "FR",
		// leaves -1. That -1 is then stored, so the guess runs again on every start.
		if(lang==-1){
			Locale locale =getResources().getConfiguration().locale;
			if(locale.getCountry().equals("CN")){
				lang=1;
			}else if(locale.getCountry().equals("TW")){
				lang=2;
			}else if(locale.getCountry().equals("US")||locale.getCountry().equals("GB")){
				lang=0;
			}
			SetLanguage(lang);       
		}
	}
	
    public void updateLanguage(int position)   
    {   	
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Any position other than 0, 1 or 2 leaves config.locale as it was. The configuration is
        // still pushed and the value still stored.
        if(position==0){
            config.locale =Locale. ENGLISH;
        }
        else if(position==1)
        {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        else if(position==2)
        {
            config.locale = Locale.TRADITIONAL_CHINESE;
        }
        resources.updateConfiguration(config, dm);  
        SetLanguage(position);
    }  

	public void SetLanguage(int _lang) {
		SharedPreferences sharepreferences = getSharedPreferences("P2PViewCam",0);
		SharedPreferences.Editor editor = sharepreferences.edit();
		editor.putInt("language",_lang);	
		// commit writes synchronously and blocks until the value is on disk.
		editor.commit();
	}

    /**
     * Returns true when the path already exists as a directory or when mkdirs creates it along
     * with any missing parents. Returns false for a null or empty name and whenever mkdirs fails,
     * including when a plain file already occupies the path.
     */
    public static boolean makeDirs(String folderName) {
		if (folderName == null || folderName.isEmpty())
			return false;
		File folder = new File(folderName);
		if (folder.exists() && folder.isDirectory())
			return true;
		return folder.mkdirs();
	}

}
