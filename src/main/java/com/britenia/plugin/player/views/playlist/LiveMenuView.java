/*
 * Holds the full-screen channel overlay: a text label at the top left that clears itself 5 seconds
 * after each setLogoText, and a LiveMenuRecycleView pinned to the right edge. Clicks in the list
 * go to the listener set on this view. preChannel and nextChannel step from the list's current
 * index, show a toast at either end, and otherwise set isChangeChannel and pass the neighbouring
 * item to the same listener. Stepping does not move the index itself; only setCurIndex does.
 */
package com.britenia.plugin.player.views.playlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.player.views.OnItemClickListener;
import com.britenia.plugin.player.views.PlayItem;
import com.britenia.sunday.plugin.base.DesignResource;
import com.britenia.sunday.plugin.base.Toast;

import java.util.ArrayList;
import java.util.List;

public class LiveMenuView extends RelativeLayout {
    private TextView tv_logo;
    private LiveMenuRecycleView recycleView;
    /**
     * At first this same object becomes the adapter's list. After changeData it points to the
     * caller's list, while the adapter refills its own list from a copy.
     */
    public List<PlayItem> menulist = new ArrayList<>();
    private OnItemClickListener mListener;
    /**
     * Set to true before a stepped channel is reported. Nothing in this class clears it.
     */
    public boolean isChangeChannel = false;
    private static  AutoSize autoSizeHorizontal = new AutoSize(1920.0f, true);
    private static  AutoSize autoSizeVertical = new AutoSize(1080.0f, true);

    private AutoSizeResourceWrapper mResources;

    @Override
    public Resources getResources() {
        if(mResources == null){
            mResources = new AutoSizeResourceWrapper(super.getResources(), Utils.isVerticalScreen()?autoSizeVertical:autoSizeHorizontal);
        }
        return mResources==null?super.getResources():mResources;
    }

    public LiveMenuView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        tv_logo = new TextView(context);
        tv_logo.setFocusable(false);
        tv_logo.setTextColor(Color.WHITE);
        tv_logo.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(36));
        tv_logo.setSingleLine();
        RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Point point = DesignResource.getScreenSizePoint(context);

        // On 1920x1080 the label sits 240 px from the left and 108 px from the top.
        logoLayout.leftMargin = point.x / 8;
        logoLayout.topMargin = point.y / 10;
        addView(tv_logo, logoLayout);

        recycleView = new LiveMenuRecycleView(getContext(),menulist);
        // The list fills the height, takes its width from its rows, and hugs the right edge.
        RelativeLayout.LayoutParams lmrv_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lmrv_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(recycleView,lmrv_lp);
        recycleView.setOnMenuItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(PlayItem playItem) {
                if(mListener!=null){
                    mListener.onItemClicked(playItem);
                }
            }
        });
    }

    public void setLogoText(String logoUrl) {
        if (tv_logo == null)
            return;
        tv_logo.setText(logoUrl);
        // Dropping the pending clear first restarts the 5 s countdown for the newest text.
        removeCallbacks(dismiss);
        postDelayed(dismiss, 5000);
    }
    public void setCurIndex(int index){
        recycleView.setCurIndex(index);
    }

    public int getCurIndex(){
        // Returns 0 when there is no list view, and -1 until an index has been set.
        return recycleView==null?0:recycleView.getCurIndex();
    }
    public void changeData(List<PlayItem> list){
        if(recycleView!=null){
            this.menulist = list;
            recycleView.setData(list);
        }
    }
    private Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            tv_logo.setText("");
        }
    };
    public void setOnMenuItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }
    public void preChannel(){
        int curIndex = getCurIndex();
        // Nothing happens while no row is current (-1).
        if (curIndex < 0) return;
        if(curIndex==0){
            Toast.makeText(getContext(),"当前正在播放第一个节目", 0).show();
            return;
        }
        if (mListener != null){
            isChangeChannel = true;
            // The index moves only when a caller then calls setCurIndex.
            mListener.onItemClicked(menulist.get(curIndex-1));
        }

    }
    public void nextChannel(){
        // There is no -1 check here. With a non-empty list and curIndex -1, item 0 is sent. With
        // an empty list, size-1 is -1, which matches -1, so the toast is shown.
        int curIndex = getCurIndex();
        if(curIndex==menulist.size()-1){
            Toast.makeText(getContext(),"当前正在播放最后一个节目", 0).show();
            return;
        }
        if (mListener != null){
            isChangeChannel = true;
            mListener.onItemClicked(menulist.get(curIndex+1));
        }

    }
    public int dp2px(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    public void setRecycleViewFocus() {
        recycleView.setRecycleViewFocus();
    }

    public LiveMenuRecycleView getRecycleView() {
        return recycleView;
    }

    /**
     * Cancels a pending clear of the label without changing its text.
     */
    public void removeDismissCallbacks(){
        removeCallbacks(dismiss);
    }
}
