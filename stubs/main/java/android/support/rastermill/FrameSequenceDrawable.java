// Stand-in for AOSP rastermill's FrameSequenceDrawable (frames from the native libframesequence): shows the frames the Java FrameSequence decodes, each for its delay.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws the current frame of a FrameSequence into its bounds. Once started it decodes the next
 * frame into a second bitmap when the current one's delay has passed, swaps the two and redraws,
 * until stopped or the sequence's loop count is used up.
 */
public class FrameSequenceDrawable extends Drawable implements Animatable, Runnable {

    /**
     * Supplies the two frame bitmaps and takes them back on destroy.
     */
    public interface BitmapProvider {
        Bitmap acquireBitmap(int minWidth, int minHeight);

        void releaseBitmap(Bitmap bitmap);
    }

    private final FrameSequence mFrameSequence;
    private final FrameSequence.State mState;
    private final BitmapProvider mBitmapProvider;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrcRect;
    private Bitmap mFrontBitmap;
    private Bitmap mBackBitmap;
    // Index of the frame in mFrontBitmap and how long it shows, in ms.
    private int mFrame;
    private long mDelay;
    private int mLoopsDone;
    private boolean mRunning;
    private boolean mDestroyed;

    public FrameSequenceDrawable(FrameSequence frameSequence, BitmapProvider bitmapProvider) {
        if (frameSequence == null || bitmapProvider == null) throw new IllegalArgumentException();
        mFrameSequence = frameSequence;
        mBitmapProvider = bitmapProvider;
        int width = frameSequence.getWidth();
        int height = frameSequence.getHeight();
        mSrcRect = new Rect(0, 0, width, height);
        mFrontBitmap = bitmapProvider.acquireBitmap(width, height);
        mBackBitmap = bitmapProvider.acquireBitmap(width, height);
        mState = frameSequence.createState();
        mDelay = mState.nextFrame(mFrontBitmap);
        mFrame = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDestroyed) return;
        canvas.drawBitmap(mFrontBitmap, mSrcRect, getBounds(), mPaint);
    }

    @Override
    public void start() {
        if (mDestroyed || mRunning || mDelay < 0 || mFrameSequence.getFrameCount() <= 1) return;
        mRunning = true;
        mLoopsDone = 0;
        scheduleSelf(this, SystemClock.uptimeMillis() + mDelay);
    }

    @Override
    public void stop() {
        if (!mRunning) return;
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Steps to the next frame; scheduled by start and by itself.
     */
    @Override
    public void run() {
        if (!mRunning || mDestroyed) return;
        int next = mFrame + 1;
        if (next >= mFrameSequence.getFrameCount()) {
            mLoopsDone++;
            int loops = mState.getLoopCount();
            if (loops > 0 && mLoopsDone >= loops) {
                mRunning = false;
                return;
            }
            next = 0;
        }
        // The frame is decoded here on the thread that runs this drawable's scheduled callbacks,
        // unlike rastermill, which decodes on a background thread and swaps bitmaps when the work
        // is done.
        long delay = mState.nextFrame(mBackBitmap);
        if (delay < 0) {
            mRunning = false;
            return;
        }
        Bitmap shown = mBackBitmap;
        mBackBitmap = mFrontBitmap;
        mFrontBitmap = shown;
        mFrame = next;
        mDelay = delay;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Stops, hands both bitmaps back to the provider and drops the decoder; nothing is drawn after.
     */
    public void destroy() {
        if (mDestroyed) return;
        stop();
        mDestroyed = true;
        mBitmapProvider.releaseBitmap(mFrontBitmap);
        mBitmapProvider.releaseBitmap(mBackBitmap);
        mFrontBitmap = null;
        mBackBitmap = null;
        mState.destroy();
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrameSequence.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrameSequence.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
