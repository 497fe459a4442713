/*
 * Paints a drawable over the system window insets, on top of a FrameLayout's children.
 * fitSystemWindows records the insets and enables drawing when an insetForeground drawable was set
 * in XML. draw then paints the drawable into the top, bottom, left and right strips after the
 * children. The drawable's callback is tied to window attachment.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private OnInsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		scrimBounds = new Rect();
		initAttributes(context, attrs, defStyle);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		scrimBounds = new Rect();
		initAttributes(context, attrs, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
		                                                        R.styleable.ScrimInsetsFrameLayout,
		                                                        defStyle, 0);
		if (styledAttrs != null) {
			// The insetForeground drawable. It is null when the
			// attribute is not set.
			scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

			styledAttrs.recycle();

			// With willNotDraw set and no background, the framework skips draw(), so nothing is
			// painted until fitSystemWindows clears the flag.
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the strips on the visible edges when the content
			// is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			// Paint the scrim over the top, bottom, left and right insets
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// The side strips run between the top and bottom strips, so the corners are painted
			// once. Example: width 1080, height 1920 and insets of top 63, bottom 126, left 0 and
			// right 0 give a top strip from 0,0 to 1080,63, a bottom strip from 0,1794 to
			// 1080,1920, and empty side strips.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so the children are not offset by them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(OnInsetsCallback listener) {
		this.insetsCallback = listener;
	}

	public interface OnInsetsCallback {
	}
}
