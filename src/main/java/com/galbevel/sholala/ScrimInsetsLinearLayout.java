/*
 * Does the same inset scrim painting for a LinearLayout, reading the insetForeground attribute
 * from the ScrimInsetsFrameLayout styleable, so both layouts share one attribute set.
 * fitSystemWindows stores a copy of the insets, turns drawing on only when a drawable is present,
 * and schedules a redraw. draw then paints that drawable over the four inset strips after the
 * children. The drawable's callback is set on attach and cleared on detach.
 */
package com.galbevel.sholala;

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
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                                                                R.styleable.ScrimInsetsFrameLayout,
                                                                defStyle, 0);
        if (styledAttrs != null) {
            // The insetForeground drawable. It is null when the
            // attribute is not set.
            this.scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            styledAttrs.recycle();
            // Drawing starts off, so draw() is not called until fitSystemWindows finds a drawable
            // to paint.
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            // The save count lets restoreToCount undo the scroll translation before the method
            // returns.
            int sc = canvas.save();
            canvas.translate(this.getScrollX(), this.getScrollY());

            // Paint the scrim over the top, bottom, left and right insets
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // Right strip example: width 720, height 1280 and insets of top 48, bottom 96 and
            // right 40 give the rect from 680,48 to 720,1184. The left and right strips stop at
            // the top and bottom strips, so the corners are not covered twice.
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the passed Rect do not move the strips.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null)
            this.scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null)
            this.scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback listener) {
        insetsCallback = listener;
    }

    public interface OnInsetsCallback {
    }
}
