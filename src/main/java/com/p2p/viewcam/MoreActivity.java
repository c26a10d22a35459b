/*
 * Shows a settings hub with three tappable rows that either swap the activity's whole content view
 * to an about page or a system page, or open the guide screen. All pages are inflated once in
 * FindViews and kept in fields, so returning to the hub reuses the same view tree instead of
 * rebuilding it. One click listener serves both the hub rows and the title button on each
 * sub-page, choosing its action by the clicked view's id. The spinner on the system page reads and
 * writes the language index held by the application object.
 */
package com.p2p.viewcam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.guide.GuideActivity;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class MoreActivity extends Activity {

	private static final String TAG = "MoreActivity";
	public LayoutInflater mInflater;
	
	public LinearLayout mMorePage;
	public View mAboutPage;
	public View mHelpPage;
	public View mSystemPage;
	public Spinner mSpinner;
	public View.OnClickListener mOnClickListener;
	public LinearLayout mAboutLayout;
	public LinearLayout mHelpLayout;
	public LinearLayout mSystemLayout;
	
	private int count = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		mMorePage  = (LinearLayout) mInflater.inflate(
				R.layout.morepage, null);
		setContentView(mMorePage);
		FindViews();
	}


	/**
	 * Must run after setContentView(mMorePage), because the three hub rows are looked up with the
	 * activity's findViewById, which searches only the current content view. The sub-pages are
	 * inflated with a null parent, so they stay detached until one is set as content.
	 */
	void FindViews() {
		mAboutPage = mInflater.inflate(R.layout.about, null);
		mHelpPage = mInflater.inflate(R.layout.help, null);
		mSystemPage = mInflater.inflate(R.layout.system, null);
		mSpinner = (Spinner) mSystemPage.findViewById(R.id.system_language_togglebutton);	
		// Apply the adapter to the spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.language_options,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setPrompt(getString(R.string.language));
        MyApp app = (MyApp)getApplication();	
		// The spinner position is the same integer MyApp stores as its language preference, so the
		// entry order of the language array has to match the 0, 1, 2 mapping in
		// MyApp.updateLanguage.
		mSpinner.setSelection(app.lang);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
           		MyApp app = (MyApp)getApplication();			
           		// SetLanguage only stores the index. The locale itself is applied by
           		// updateLanguage when the application starts, so a new choice shows up on the next
           		// launch.
           		app.SetLanguage(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
						
		String strVersion = "";
		int iVersionCode = 0;
		// Both values are read from this app's own package entry. If that lookup throws, the
		// defaults stay in place: an empty name and code 0.
		try
		{
			strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			iVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			
		}
		TextView txtVersion = (TextView)mAboutPage.findViewById(R.id.about_version_text);
		TextView txtIOTCAPIs = (TextView)mAboutPage.findViewById(R.id.about_IOTCAPIs_text);
		TextView txtAVAPIs = (TextView)mAboutPage.findViewById(R.id.about_AVAPIs_text);
		TextView txtDate = (TextView)mAboutPage.findViewById(R.id.about_date_text);

		strVersion = String.format("%s build %02d", getText(R.string.app_name).toString() + " " + strVersion, iVersionCode);

		txtVersion.setText("示例相机 v1.0");
		txtAVAPIs.setText("03-55501234");
		txtDate.setText("2016-06-14");

		// These rows live in mMorePage, which is the current content view at this point.
		mAboutLayout= (LinearLayout)findViewById(R.id.more_about_clickview);
		mHelpLayout = (LinearLayout) findViewById(R.id.help_clickview);
		mSystemLayout = (LinearLayout) findViewById(R.id.system_info_clickview);


		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nId = v.getId();
				// Hub rows are matched against the ids of the stored layouts. The title buttons
				// are matched against resource ids directly, since their views are not kept in
				// fields.
				if (nId == mAboutLayout.getId()) {
					// Replaces the entire content view. The hub comes back only when the
					// sub-page's title button is handled by the last branch below.
					MoreActivity.this.setContentView(mAboutPage);
				}else if(nId== mHelpLayout.getId()){
					Intent intent = new Intent(MoreActivity.this,GuideActivity.class);
					startActivity(intent);
				} else if (nId == mSystemLayout.getId()) {
					MoreActivity.this.setContentView(mSystemPage);
				} else if(nId == R.id.about_title_button_more
						|| nId== R.id.system_title_button
						|| nId == R.id.help_title_button
						){
					MoreActivity.this.setContentView(mMorePage);
				}
			}
		};
		mAboutLayout.setOnClickListener(mOnClickListener);
		mHelpLayout.setOnClickListener(mOnClickListener);
		mSystemLayout.setOnClickListener(mOnClickListener);
		
		// The title buttons sit inside the detached sub-pages, so they have to be found on those
		// views rather than through the activity.
		mAboutPage.findViewById(R.id.about_title_button_more).setOnClickListener(mOnClickListener);
		mSystemPage.findViewById(R.id.system_title_button).setOnClickListener(mOnClickListener);
		mHelpPage.findViewById(R.id.help_title_button).setOnClickListener(mOnClickListener);

	}
	
	private String getIOTCAPis() {
		byte[] bytVer = new byte[4];
		// A one-element array that receives the version as an out-parameter.
		int[] lVer = new int[1];
		IOTCAPIs.IOTC_Get_Version(lVer);
		int ver = lVer[0];
		StringBuffer sb = new StringBuffer();
		bytVer[3] = (byte) ver;
		bytVer[2] = (byte) (ver >>> 8);
		bytVer[1] = (byte) (ver >>> 16);
		bytVer[0] = (byte) (ver >>> 24);
		sb.append(bytVer[0] & 0xFF);
		sb.append('.');
		sb.append(bytVer[1] & 0xFF);
		sb.append('.');
		sb.append(bytVer[2] & 0xFF);
		sb.append('.');
		sb.append(bytVer[3] & 0xFF);
		return sb.toString();
	}
	
	/**
	 * Uses the same byte unpacking as getIOTCAPis, but the library returns the version directly
	 * instead of through an array.
	 */
	private String getAVAPis() {
		byte[] bytVer = new byte[4];
		int ver = AVAPIs.avGetAVApiVer();
		StringBuffer sb = new StringBuffer();
		bytVer[3] = (byte) ver;
		bytVer[2] = (byte) (ver >>> 8);
		bytVer[1] = (byte) (ver >>> 16);
		bytVer[0] = (byte) (ver >>> 24);
		sb.append(bytVer[0] & 0xFF);
		sb.append('.');
		sb.append(bytVer[1] & 0xFF);
		sb.append('.');
		sb.append(bytVer[2] & 0xFF);
		sb.append('.');
		sb.append(bytVer[3] & 0xFF);
		return sb.toString();
	}

	


}
