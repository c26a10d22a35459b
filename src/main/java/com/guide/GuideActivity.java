package com.guide;

import android.app.Activity;

/** skeleton */
public class GuideActivity extends Activity {
}
