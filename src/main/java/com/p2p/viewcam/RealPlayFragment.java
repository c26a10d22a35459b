/*
 * Shows one page of a view pager with up to four live camera views, and starts them only when the
 * page is both created and visible. onCreate sets isCreated, onCreateView sets isPrepared, and
 * setUserVisibleHint sets isVisible; once all of these hold, onLazyLoad binds the VideoContainer
 * to the activity and pager and asks the activity to play each camera slot. A delayed handler
 * message then hides the spinner, shows the videos and unlocks paging. Hiding the page stops four
 * slots and resets the spinner. Slot i on page p plays entry i + 4p of
 * DeviceListActivity.autoAddList.
 */
package com.p2p.viewcam;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class RealPlayFragment extends Fragment {
    private RealPlayActivity activity;
    private View rootView;
    private int cameraCount;
    private int pageIndex =0;
    private int pages =0;
    private ProgressBar mLoading;
    private VideoContainer mVideoContainer =null;
    private MyViewPager viewPager;
    /**
     * Set once the root view and its children are inflated, so onLazyLoad can use them.
     */
    private boolean isPrepared = false;
    private boolean isVisible = false;
    /**
     * Set in onCreate; visibility hints that arrive before it are ignored, when activity may not
     * be assigned yet.
     */
    private boolean isCreated = false;

    public RealPlayFragment() {

    }

    /**
     * Suppressed lint because the fragment keeps constructor arguments; a fragment rebuilt through
     * the empty constructor takes its activity in onCreate but has a zero camera count.
     */
    @SuppressLint("ValidFragment")
    public RealPlayFragment(RealPlayActivity activity, int cameraCount, int pageIndex,int pages, MyViewPager viewPager) {
        this.activity = activity;
        this.pages = pages;
        this.cameraCount = cameraCount;
        this.pageIndex = pageIndex;
        this.viewPager = viewPager;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.isCreated){
            if (isVisibleToUser) {
                this.isVisible = true;
                onLazyLoad();
            } else {
                this.isVisible = false;
                if (mVideoContainer != null){
                    // Stops all four slots whatever cameraCount is, since a page has four views.
                    for (int i = 0; i < 4; i++){
                        activity.StopPlay(i);
                    }
                    if (mVideoContainer != null){
                        mVideoContainer.clearAnimation();
                        mVideoContainer.removeAllViews();
                    }
                    // Puts back the loading state, so the next onLazyLoad finds the spinner
                    // visible and locks paging again.
                    mLoading.setVisibility(View.VISIBLE);
                    mVideoContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (RealPlayActivity) getActivity();
        this.isCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (this.rootView == null){
            this.rootView = inflater.inflate(R.layout.myviewpager_item, container, false);
            mLoading = (ProgressBar) this.rootView.findViewById(R.id.progress_loading);
            mVideoContainer = (VideoContainer) rootView.findViewById(R.id.real_play_video_container);
        }
        this.isPrepared = true;
        return this.rootView;
    }

    private void onLazyLoad(){
        if(this.isPrepared && this.isVisible){
            if (viewPager != null){
                // Paging is locked only while the spinner shows, so the user cannot swipe away
                // during setup; the handler unlocks it.
                if (mLoading.getVisibility() == View.VISIBLE){
                    this.viewPager.setScrollable(false);
                }
            }
            this.mVideoContainer.setViewPager(viewPager);
            this.mVideoContainer.SetActivity(activity);
            this.mVideoContainer.LoadViews();
            this.mVideoContainer.SetInitMode(4);
            // Starts one slot per camera with a 250 ms pause after each; with four cameras the
            // calling thread waits about one second before the reveal is posted.
            for (int i = 0; i < this.cameraCount; i++){
                setPlayState(i, this.pageIndex);
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Message 0 reveals the videos after 1.5 s; onDestroyView removes it if the view goes
            // first.
            this.mHandler.sendEmptyMessageDelayed(0, 1500);


        }
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLoading.setVisibility(View.GONE);
            mVideoContainer.setVisibility(View.VISIBLE);
            if (viewPager !=null){
                // The spinner was hidden just above, so this check passes and swiping is allowed
                // again.
                if (mLoading.getVisibility() != View.VISIBLE){
                    viewPager.setScrollable(true);
                }
            }
        }
    };

    private void setPlayState(int view_number, int pageIndex) {
        // each page shows four views
        int position = view_number + pageIndex * 4;
        // Slots past the end of the list get no play state; for example, slot 2 on page 1 is
        // position 6 and needs at least seven entries.
        if (position < DeviceListActivity.autoAddList.size()){
            String uid = DeviceListActivity.autoAddList.get(position).camera.getUID();
            String uuid = DeviceListActivity.autoAddList.get(position).camera.getUUID();
            int nSelectChannel = DeviceListActivity.autoAddList.get(position).GetChannel();
            activity.setUpPlayState(uid,uuid,nSelectChannel, view_number);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isFirstLoad is static, so only the first page of the first load triggers itself here,
        // and the flag is cleared so this happens once.
        if (this.pageIndex == 0 && RealPlayActivity.isFirstLoad){
            RealPlayActivity.isFirstLoad = false;
            activity.checkVideoContainer(this.pageIndex);
            this.setUserVisibleHint(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending reveal so it does not run after the view is torn down.
        mHandler.removeMessages(0);
        if (this.rootView != null){
            // rootView is kept and returned again by onCreateView, so it is detached from its old
            // parent before it can be added to a new container.
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent !=null){
                parent.removeView(rootView);
            }
        }
    }

    public VideoContainer getmVideoContainer(){
        return mVideoContainer;
    }
}
