package com.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.p2p.viewcam.R;

/** Help screen of More: short help text and a back button. */
public class GuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		// btnClose must exist in R.layout.guide, or findViewById returns null here.
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
