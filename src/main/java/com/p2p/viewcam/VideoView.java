package com.p2p.viewcam;

import android.content.Context;
import android.view.View;

/** skeleton */
public class VideoView extends View {
	public VideoView(Context context) { super(context); }
	public void attachCamera(MyCamera camera, int channel) { }
	public void deattachCamera() { }
}
