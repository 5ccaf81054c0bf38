/*
 * Lays out children as a LinearLayout and, once window insets arrive, paints the insetForeground
 * drawable from the ScrimInsetsFrameLayout styleable over the inset strips, on top of the
 * children. fitSystemWindows stores the insets and enables drawing, and draw paints four strips
 * from the stored insets.
 */
package com.bribevia.starfmlanka;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private OnInsetsCallback insetsCallback;
    /**
     * A single Rect reused for each strip, so draw allocates nothing.
     */
    private Rect scrimBounds;
    private Drawable scrimDrawable;
    private Rect systemInsets;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrimBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        // The view skips drawing until insets arrive.
        this.scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, and returning true marks them consumed so they go no further.
        this.systemInsets = new Rect(insets);
        // Drawing turns on only when there is a drawable to paint.
        setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are painted first so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.systemInsets == null || this.scrimDrawable == null) {
            return;
        }
        int count = canvas.save();
        // Shifting by the scroll offset pins the strips to the visible edges while content
        // scrolls.
        canvas.translate(getScrollX(), getScrollY());
        // Top and bottom strips take the full width, and side strips fill only the height between
        // them, so no corner is painted twice. Example: 720x1280 with insets top 48, bottom 96,
        // left and right 0 gives (0,0,720,48), (0,1184,720,1280) and two empty side strips.
        this.scrimBounds.set(0, 0, width, this.systemInsets.top);
        this.scrimDrawable.setBounds(this.scrimBounds);
        this.scrimDrawable.draw(canvas);
        this.scrimBounds.set(0, height - this.systemInsets.bottom, width, height);
        this.scrimDrawable.setBounds(this.scrimBounds);
        this.scrimDrawable.draw(canvas);
        this.scrimBounds.set(0, this.systemInsets.top, this.systemInsets.left, height - this.systemInsets.bottom);
        this.scrimDrawable.setBounds(this.scrimBounds);
        this.scrimDrawable.draw(canvas);
        this.scrimBounds.set(width - this.systemInsets.right, this.systemInsets.top, width, height - this.systemInsets.bottom);
        this.scrimDrawable.setBounds(this.scrimBounds);
        this.scrimDrawable.draw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // The view becomes the drawable's callback so the drawable's invalidations redraw it;
            // detaching clears this so the drawable holds no reference to the view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }
}
