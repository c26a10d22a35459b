package com.p2p.viewcam;

import android.view.MotionEvent;

/**
 * 
 * 类名: GestureListener
 * 作用:  手势
 * 功能:  1.读取手势
 */
public interface GestureListener {
  /**
   * Event Handler
   * @param ev Touch Event
   */
  public void onGestureEvent(MotionEvent ev);
}
