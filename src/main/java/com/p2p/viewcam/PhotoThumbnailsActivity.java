package com.p2p.viewcam;

import android.app.Activity;

/** skeleton */
public class PhotoThumbnailsActivity extends Activity {
}
