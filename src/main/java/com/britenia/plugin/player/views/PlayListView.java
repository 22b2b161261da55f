/*
 * Horizontal strip of poster-and-title items on a RecyclerView, built for D-pad navigation. The
 * constructor builds the list and hands any initial items to the inner adapter, which copies them;
 * changeData replaces them later. Each item's focus listener scales its poster and toggles its
 * enabled flag, which BorderImageView reads to draw a focus border, while setCurIndex marks one
 * item selected so that it gets a white border. Clicks travel through onItemClicked to the
 * registered OnItemClickListener. All sizes pass through dp2px, which reads display metrics from a
 * lazily built AutoSizeResourceWrapper.
 */
package com.britenia.plugin.player.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.plugin.player.Utils;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.List;

public class PlayListView extends FrameLayout {

    private static final String TAG = "PlayListView";
    private RecyclerView recyclerView;
    private PlayListAdapter adapter;
    private int curIndex;
    private OnItemClickListener listener;
    /**
     * Shared by every instance. getResources picks the 1080 one when Utils.isVerticalScreen() is
     * true and the 1920 one otherwise.
     */
    private static AutoSize autoSizeHorizontal = new AutoSize(1920.0f, true);
    private static AutoSize autoSizeVertical = new AutoSize(1080.0f, true);
    /**
     * Built on the first getResources call and then reused, so a later orientation change does not
     * switch the AutoSize in use.
     */
    private AutoSizeResourceWrapper mResources;


    /**
     * Stroke color of the focus border only; the selected border is always white.
     */
    private int focusedColor = Color.WHITE;

    public PlayListView(Context context) {
        this(context, null);
    }


    /**
     * Left and right are reported as handled even when no child used them, so they do not travel
     * past the list to its parent; other keys return false.
     */
    private boolean supportedKeyEvent(KeyEvent event) {
        // 左右方向键视为已处理
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;

        }
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass and children get the first chance; only when they decline does the
        // left/right rule apply.
        boolean ret = super.onKeyDown(keyCode, event);
        if (ret) {
            return ret;
        }

        if (supportedKeyEvent(event)) {
            return true;
        }
        return false;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same order as onKeyDown, so key-up events for left and right are swallowed as well.
        boolean ret = super.onKeyUp(keyCode, event);
        if (ret) {
            return ret;
        }

        if (supportedKeyEvent(event)) {
            return true;
        }

        return false;
    }


    @Override
    public Resources getResources() {
        // Built on first use, whether that comes from dp2px or from framework code.
        if (mResources == null) {
            mResources = new AutoSizeResourceWrapper(super.getResources(),
                    Utils.isVerticalScreen() ? autoSizeVertical : autoSizeHorizontal);
        }
        return mResources == null ? super.getResources() : mResources;
    }


    /**
     * data may be null, which leaves the list empty until changeData is called.
     */
    public PlayListView(Context context, List<PlayItem> data) {
        super(context);

        initView(context, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean ret = super.dispatchKeyEvent(event);
        return ret;
    }


    private void initView(Context context, List<PlayItem> data) {
        recyclerView = new RecyclerView(context) {
            @Override
            public View focusSearch(int direction) {
                return super.focusSearch(direction);
            }
        };
        // Lets child views draw outside the RecyclerView's bounds instead of being clipped at its
        // edges.
        recyclerView.setClipChildren(false);
        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp2px(10);
        addView(recyclerView, params);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                // Works out the adjacent adapter position for left and right. Up, down and any
                // other direction leave toPos equal to fromPos and go to the default search.
                int count = getItemCount();
                int fromPos = getPosition(focused);
                int lastVisibleItemPos = findLastVisibleItemPosition();

                int toPos = fromPos;
                switch (direction) {
                    case View.FOCUS_LEFT:
                        --toPos;
                        break;
                    case View.FOCUS_RIGHT:
                        ++toPos;
                        break;
                }

                Log.i("zzz", "onInterceptFocusSearch , fromPos = " + toPos + " , count = " + count + " , lastVisibleItemPos = " + lastVisibleItemPos);
                // Keeps focus on the end item at either edge. With 5 items, RIGHT from position 4
                // gives toPos 5, which is out of range, so the focused view is returned and focus
                // stays put; LEFT from 0 gives -1, handled the same way.
                if (toPos < 0 || toPos >= count) {
                    return focused;
                }

                // 在屏幕之外，需要自动滚动过去
                if (toPos > lastVisibleItemPos) {
                    // Only rightward targets beyond the last visible position are scrolled to
                    // first, so the default search below can find a view for them.
                    scrollToPosition(toPos);
                }

                return super.onInterceptFocusSearch(focused, direction);
            }

        };
        recyclerView.setLayoutManager(manager);
        // Adds the same horizontal gap on both sides of every item.
        recyclerView.addItemDecoration(new SpacesItemDecoration());
        this.adapter = getAdapter();
        recyclerView.setAdapter(adapter);

        if (null != data) {
            adapter.setData(data);
        }
    }


    public void changeData(List<PlayItem> list) {
        // list must not be null, because its size is logged before anything else.
        Log.i(TAG, "changeData list: " + list.size());
        if (null != adapter) {
            // setData copies the items, so later edits to the caller's list do not reach the
            // adapter without another call.
            adapter.setData(list);
        }
    }

    /**
     * 设置选中项
     */
    public void setCurIndex(int index) {
        // Out-of-range indexes are ignored, and so is every index while the list is empty. The
        // notify rebinds the items, so the highlight moves at once. The scroll is posted so it
        // runs after any pending layout.
        if (index < 0 || index >= adapter.getItemCount()) {
            return;
        }

        this.curIndex = index;
        adapter.notifyDataSetChanged();
        post(new Runnable() {
            @Override
            public void run() {
                if (PlayListView.this.recyclerView != null) {
                    PlayListView.this.recyclerView.smoothScrollToPosition(index);
                }
            }
        });
    }


    /**
     * 设置选中框颜色
     */
    public void setFocusBorderColor(int color) {
        // The notify rebinds every visible item, so setBorder runs again with the new color.
        this.focusedColor = color;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    private PlayListAdapter getAdapter() {
        return new PlayListAdapter();
    }


    /**
     * Clicks are dropped while no listener is set.
     */
    private void onItemClicked(PlayItem playItem) {
        if (null != listener) {
            listener.onItemClicked(playItem);
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps its own copy of the items. curIndex and focusedColor are read from the outer view at
     * bind time, so changing either needs a notify before it shows.
     */
    public class PlayListAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<PlayItem> list = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout layout = new RelativeLayout(parent.getContext());
            BorderImageView imageView = new BorderImageView(parent.getContext());
            // The poster never takes focus itself; the item view does. The enabled flag is then
            // reused as the item-has-focus flag for BorderImageView's border, so it starts false.
            imageView.setFocusable(false);
            imageView.setEnabled(false);
            // ViewHolder.setChildren runs afterwards and replaces this with CENTER.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp2px(260), dp2px(166));
            params.topMargin = dp2px(10);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(imageView, params);

            TextView nameView = new TextView(parent.getContext());
            nameView.setLines(1);
            nameView.setTextColor(Color.WHITE);
            // Pixels, because dp2px has already converted the value.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(30));
            // Bottom gravity inside the 90-tall box keeps the text just above the bottom margin.
            nameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params = new RelativeLayout.LayoutParams(dp2px(260), dp2px(90));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = dp2px(35);
            layout.addView(nameView, params);



            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dp2px(290), dp2px(275));
            layout.setLayoutParams(layoutParams);
            ViewHolder holder = new ViewHolder(layout);
            holder.setChildren(imageView, nameView);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Only the item at curIndex is selected, which makes BorderImageView draw the white
            // border while that item lacks focus.
            if (position == curIndex) {
                holder.posterView.setSelected(true);
            } else {
                holder.posterView.setSelected(false);
            }
            // 添加选中边框

            holder.posterView.setBorder(dp2px(3), focusedColor);
            // The listener is replaced on every bind, so a recycled holder does not keep an
            // earlier one. On focus the poster scales by 1.1 and is enabled, so that the focus
            // border is drawn; on losing focus both are undone.
            holder.itemView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        holder.posterView.setScaleX(1.1f);
                        holder.posterView.setScaleY(1.1f);
                        holder.posterView.setEnabled(true);
                    } else {
                        holder.posterView.setScaleX(1.0f);
                        holder.posterView.setScaleY(1.0f);
                        holder.posterView.setEnabled(false);
                    }
                }
            });

            // Glide loads the poster into the image view asynchronously, after the name has
            // already been set.
            final PlayItem playItem = list.get(position);
            holder.nameView.setText(playItem.getName());
            Glide.with(PlayListView.this.getContext()).load(playItem.getPoster()).into(holder.posterView);
            // The listener captures this bind's item, so a recycled holder reports the item it
            // currently shows.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(playItem);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Clears and then copies, so the adapter keeps no reference to the caller's list. curIndex
         * is not reset, so an index past the new end marks no item as selected.
         */
        public void setData(List<PlayItem> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
            Log.i(TAG, "OnDataSetChanged");
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private BorderImageView posterView;
        private TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The item container takes focus rather than its children. It cannot take focus in
            // touch mode, so touches do not move focus onto it.
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(false);
        }

        public void setChildren(BorderImageView imageView, TextView nameView) {
            this.posterView = imageView;
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            this.nameView = nameView;
        }
    }

    /**
     * Multiplies by the density from getResources(), which is the AutoSize wrapper, and truncates
     * the result: with density 1.5, dp2px(3) gives 4, not 4.5.
     */
    public int dp2px(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }


    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Applied to both sides of each item, so neighbours sit 2 x 7 apart after conversion and
         * the two ends of the list get 7.
         */
        private final int paddingHorizontal;

        private SpacesItemDecoration() {
            paddingHorizontal = dp2px(7);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(paddingHorizontal, 0, paddingHorizontal, 0);
        }
    }

    /**
     * Poster image that draws a border on top of itself: a border in the chosen color while
     * enabled, or a white border while selected.
     */
    public class BorderImageView extends ImageView {
        private GradientDrawable borderDrawable;
        private GradientDrawable selectedBorderDrawable;
        /**
         * Last color passed to setBorder, used to skip rebuilding the drawables.
         */
        private int mColor;
        public BorderImageView(Context context) {
            this(context, null);
        }

        public BorderImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }


        public BorderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void  setBorder(int width , int color){

            // A call with an unchanged color keeps the existing drawables, and so keeps their
            // earlier width.
            if(color == mColor){
                return;
            }

            mColor = color;
            borderDrawable = new GradientDrawable();
            borderDrawable.setShape(GradientDrawable.RECTANGLE);
            borderDrawable.setColor(Color.TRANSPARENT);
            borderDrawable.setStroke(width, color);

            // The selected border uses the same width but is always white.
            selectedBorderDrawable = new GradientDrawable();
            selectedBorderDrawable.setShape(GradientDrawable.RECTANGLE);
            selectedBorderDrawable.setColor(Color.TRANSPARENT);
            selectedBorderDrawable.setStroke(width, Color.WHITE);
        }

        @Override
        public void onDraw(Canvas canvas) {

            // The image is drawn first and the border afterwards, so the border lies over the
            // picture.
            super.onDraw(canvas);
            // Nothing extra is drawn until setBorder has run at least once.
            if(borderDrawable == null) {
                return;
            }

            // Neither enabled (focused) nor selected means no border.
            if ( !(isEnabled() || isSelected()) ) {
                return;
            }

            // Saving before the clip and the translate lets restoreToCount undo both at the end.
            int saveCount = canvas.getSaveCount();
            canvas.save();

            final int innerTop = getPaddingTop();
            final int innerLeft = getPaddingLeft();
            int right = 0, bottom = 0;
            // Right and bottom padding are subtracted only when cropping to padding. Otherwise
            // right and bottom stay 0, and the border runs to the view's right and bottom edges.
            if (getCropToPadding()) {
                final int scrollX = getScrollX();
                final int scrollY = getScrollY();
                right = getPaddingRight();
                bottom = getPaddingBottom();
                canvas.clipRect(scrollX + innerLeft, scrollY + innerTop,
                        scrollX + getRight() - getLeft() - right,
                        scrollY + getBottom() - getTop() - bottom);
            }

            canvas.translate(innerLeft, innerTop);
            // For example, a 260x166 poster with no padding gets the bounds 0,0,260,166.
            final int vwidth = getWidth() - innerLeft - right;
            final int vheight = getHeight() - innerTop - bottom;

            // 获得焦点时画焦点边框，否则选中时画白色边框
            if ( isEnabled() && borderDrawable != null && !isInTouchMode() ) {
                // The focus border wins over the selected one. It is skipped in touch mode, where
                // a selected item falls back to the white border.
                borderDrawable.setBounds(0 ,0, vwidth , vheight);

                borderDrawable.draw(canvas);
            } else if ( isSelected() && selectedBorderDrawable != null ) {
                selectedBorderDrawable.setBounds(0 ,0, vwidth , vheight);

                selectedBorderDrawable.draw(canvas);
            }

            canvas.restoreToCount(saveCount);

        }
    }


}
