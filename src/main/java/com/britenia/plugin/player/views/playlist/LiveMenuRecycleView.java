/*
 * Shows a vertical channel list on a gray gradient panel, with a centered RecyclerView whose rows
 * are focusable boxes holding a one-line scrolling title. The adapter holds the PlayItem list, and
 * curIndex marks the playing row. That row is drawn selected, and lastSelectView tracks it so that
 * selecting another row deselects the old one. setCurIndex rebinds every row and then
 * smooth-scrolls to the chosen one on a posted runnable. A click on an unselected row notifies the
 * listener and moves the selection there.
 */
package com.britenia.plugin.player.views.playlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.player.views.OnItemClickListener;
import com.britenia.plugin.player.views.PlayItem;
import com.britenia.sunday.plugin.base.DesignResource;

import java.util.ArrayList;
import java.util.List;

public class LiveMenuRecycleView extends RelativeLayout {
    private RecyclerView recyclerView;
    public LiveMenuListAdapter adapter;
    private int curIndex = -1;
    /**
     * Static, so setFocusedColor changes the highlight for every instance, and the focus listeners
     * read it each time focus changes.
     */
    private static int focusedColor = Color.parseColor("#FF9300");
    /**
     * The row view last drawn as selected, so setCurIndexView can deselect it when another row
     * takes the selection.
     */
    private View lastSelectView;
    private OnItemClickListener mListener;
    private static  AutoSize autoSizeHorizontal = new AutoSize(1920.0f, true);
    private static  AutoSize autoSizeVertical = new AutoSize(1080.0f, true);
    /**
     * 0 is fully transparent ARGB, so setSelected clears a row's background rather than painting
     * it.
     */
    private int defaultColor = 0;

    public static void setFocusedColor(int focusedColor) {
        LiveMenuRecycleView.focusedColor = focusedColor;
    }

    private AutoSizeResourceWrapper mResources;

    @Override
    public Resources getResources() {
        // The wrapper is built once, on the first call, so the orientation choice is made once per
        // view; dp2px reads density through it.
        if(mResources == null){
            mResources = new AutoSizeResourceWrapper(super.getResources(), Utils.isVerticalScreen()?autoSizeVertical:autoSizeHorizontal);
        }
        return mResources==null?super.getResources():mResources;
    }

    /**
     * Alpha rises from 0x33 to 0xFF while the gray darkens, so the left-to-right gradient goes
     * from faint and light to opaque and dark.
     */
    int colors[] = {Color.parseColor("#33CCCCCC"), Color.parseColor("#44AAAAAA"), Color.parseColor("#55999999"),
            Color.parseColor("#66666666"), Color.parseColor("#99555555"),
            Color.parseColor("#AA444444"), Color.parseColor("#BB444444"),
            Color.parseColor("#CC444444"), Color.parseColor("#DD444444"),
            Color.parseColor("#EE444444"), Color.parseColor("#FF444444")};

    public LiveMenuRecycleView(Context context, List<PlayItem> data) {
        super(context);
        initView(context, data);
    }

    private void initView(Context context, List<PlayItem> data) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColors(colors);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        setBackground(gd);

        recyclerView = new RecyclerView(context);
        // The manager is overridden only so that smoothScrollToPosition uses a slower scroller.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                LinearSmoothScroller smoothScroller =
                        new LinearSmoothScroller(recyclerView.getContext()) {
                            //控制移动速度
                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // Milliseconds per pixel: at 320 dpi this is about 0.47 ms/px, so
                                // 1000 px takes roughly 470 ms, six times slower than the library
                                // default of 25 per inch.
                                return 150f / (float) displayMetrics.densityDpi;
                            }
                        };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new LiveMenuListAdapter(data);
        // The ids are the positions themselves (see getItemId).
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // With no animator, the rebinds from notifyDataSetChanged repaint rows in place without
        // fades.
        recyclerView.setItemAnimator(null);
        if (data != null) {
            adapter.notifyDataSetChanged();
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These margins are raw pixels and are not scaled by the resource wrapper.
        lp.topMargin = 20;
        lp.bottomMargin = 20;
        addView(recyclerView, lp);
    }

    public void setData(List<PlayItem> data) {
        if(adapter!=null){
            adapter.setData(data);
        }
    }

    public int getCurIndex() {
        return curIndex;
    }
    /**
     * findViewByPosition returns null for a row that is not laid out, and for curIndex -1, so in
     * those cases no row gets focus.
     */
    public void setRecycleViewFocus(){
        if(recyclerView.getLayoutManager()!= null){
            final View view = recyclerView.getLayoutManager().findViewByPosition(curIndex);
            if(view!=null){
                view.requestFocus();
            }
        }

    }
    /**
     * Out-of-range values are ignored, which covers every value when the list is empty. The full
     * rebind lets onBindViewHolder restyle the new row. The scroll is posted so it runs after the
     * pending layout.
     */
    public void setCurIndex(final int curIndex) {
        if (curIndex < 0 || curIndex >= adapter.getItemCount())
            return;
        this.curIndex = curIndex;
        adapter.notifyDataSetChanged();
        post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null)
                    recyclerView.smoothScrollToPosition(curIndex);
            }
        });
    }

    public void changeData(List<PlayItem> data){
        if(adapter!=null){
            adapter.setData(data);
        }
    }
    public class LiveMenuListViewHolder extends RecyclerView.ViewHolder {
        private MarQueeTextView nameView;

        public LiveMenuListViewHolder(View itemView) {
            super(itemView);
        }

        public void setChildren(MarQueeTextView nameView) {
            this.nameView = nameView;
        }
    }

    public class LiveMenuListAdapter extends RecyclerView.Adapter<LiveMenuListViewHolder> {
        private List<PlayItem> list;

        public LiveMenuListAdapter(List<PlayItem> list) {
            // A non-null list is kept as the same object, and setData later clears and refills it
            // in place.
            this.list = list != null ? list : new ArrayList<PlayItem>();
        }

        @Override
        public LiveMenuListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // setMarQueeTextView lets the row's setSelected recolor its title.
            final ItemBackgroundRelativeLayout ir = new ItemBackgroundRelativeLayout(parent.getContext());

            final MarQueeTextView tv = new MarQueeTextView(ir.getContext());
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ir.addView(tv, layoutParams1);
            ir.setMarQueeTextView(tv);

            Point point = DesignResource.getScreenSizePoint(ir.getContext());
            // Each row is a quarter of the screen width by a tenth of its height. On 1920x1080
            // that is 480x108, with 480/24 = 20 px padding at each side.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(point.x / 4, point.y / 10);
            int marginLeft = layoutParams.width / 24;
            int marginRight = layoutParams.width / 24;
            ir.setPadding(marginLeft, 0, marginRight, 0);
            ir.setLayoutParams(layoutParams);

            LiveMenuListViewHolder lmlv = new LiveMenuListViewHolder(ir);
            lmlv.setChildren(tv);
            return lmlv;
        }

        @Override
        public void onBindViewHolder(final LiveMenuListViewHolder holder, final int position) {
            final PlayItem playItem = list.get(position);
            holder.nameView.setText(playItem.getName());
            // Binding the playing row runs setSelected(true), which also requests focus, and then
            // setCurIndexView paints the focused look. Every other row is deselected, which resets
            // it to white text on a transparent background.
            if(position==curIndex){
                lastSelectView = holder.itemView;
                setCurIndexView(holder.itemView,holder.nameView,curIndex);
            }else {
                holder.itemView.setSelected(false);
            }

            // A focused row grows 10%, gets a focusedColor background and white text, and starts
            // its marquee. On losing focus, an unselected row resets, while the playing row keeps
            // focusedColor text on a transparent background and keeps its marquee running.
            holder.itemView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        holder.itemView.setScaleX(1.1f);
                        holder.itemView.setScaleY(1.1f);
                        holder.itemView.setBackgroundColor(focusedColor);
                        holder.nameView.setTextColor(Color.WHITE);
                        holder.nameView.setSelected(true);
                    } else {
                        holder.itemView.setScaleX(1f);
                        holder.itemView.setScaleY(1f);
                        if(!holder.itemView.isSelected()){
                            // The row is already unselected, but calling setSelected(false) still
                            // runs the override that restores the colors, and it stops the title's
                            // marquee.
                            holder.itemView.setSelected(false);
                            holder.nameView.setSelected(false);
                        }else {
                            holder.itemView.setBackgroundColor(0x00000000);
                            holder.nameView.setTextColor(focusedColor);
                        }
                    }
                }
            });
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the playing row does nothing. The listener is told before the
                    // selection moves.
                    if(holder.itemView.isSelected())
                        return;
                    if (mListener != null)
                        mListener.onItemClicked(playItem);
                   setCurIndexView(holder.itemView,holder.nameView,position);
                }
            });
        }

        public int getItemCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            // Because ids follow position rather than item, an item that moves keeps no identity
            // across refreshes.
            return position;
        }

        public void setData(List<PlayItem> data) {
            if (data == null)
                data = new ArrayList<>();
            // The list is emptied and refilled in place, so the adapter keeps the same list object
            // it was built with. The new items are copied first, in case data is that same list.
            List<PlayItem> items = new ArrayList<>(data);
            list.clear();
            list.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    public class ItemBackgroundRelativeLayout extends RelativeLayout {
        private MarQueeTextView textView;

        private void setMarQueeTextView(MarQueeTextView textView) {
            this.textView = textView;
        }

        public ItemBackgroundRelativeLayout(Context context) {
            this(context, null);
        }

        public ItemBackgroundRelativeLayout(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ItemBackgroundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView();
        }

        private void initView() {
            // Focusable, so D-pad navigation can land on each row.
            setFocusable(true);
        }

        /**
         * Colors change only once a title is attached. Selecting a row also pulls focus to it, so
         * setCurIndex and rebinding move focus to the playing row.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected) {
                if(textView!=null){
                    textView.setTextColor(focusedColor);
                    setBackgroundColor(defaultColor);
                }
                requestFocus();
            } else {
                if (textView != null){
                    setBackgroundColor(defaultColor);
                    textView.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Moves the selection. After the range check it records the index, selects the new row,
     * deselects the previous one unless it is the same view, and remembers the new row.
     */
    private void setCurIndexView(View itemView,TextView nameView,int index) {
        if (index < 0 || index >= adapter.getItemCount())
            return;
        this.curIndex = index;
        itemView.setSelected(true);
        if(lastSelectView!=null&&!lastSelectView.equals(itemView)){
            lastSelectView.setSelected(false);
        }
        lastSelectView = itemView;
        // setSelected(true) left the background transparent with focusedColor text. Since the row
        // has just requested focus, this repaints it in the focused style.
        itemView.setBackgroundColor(focusedColor);
        nameView.setTextColor(Color.WHITE);
    }

    public void setOnMenuItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @SuppressLint("AppCompatCustomView")
    public class MarQueeTextView extends TextView {
        public MarQueeTextView(Context context) {
            this(context, null);
        }

        public MarQueeTextView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public MarQueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            initView(context, attrs, defStyleAttr);
        }

        private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            // -1 makes the marquee repeat without limit.
            setMarqueeRepeatLimit(-1);
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
            // 30 is multiplied by the density from the outer view's wrapped resources and applied
            // in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(30));
        }


        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // TextView runs a marquee only while it is selected or focused, so the title switches
            // between scrolling when selected and an end ellipsis otherwise.
            if(selected) {
                setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }else {
                setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    public int dp2px(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

}
