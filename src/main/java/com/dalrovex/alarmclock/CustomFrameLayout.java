/*
 * A frame layout that, on each measure pass when its context is an Activity, estimates the soft
 * keyboard height and tells the optional listener whether that estimate exceeds 128 pixels. It
 * then measures normally. Without a listener, or with a non-Activity context, only normal
 * measuring happens.
 */
package com.dalrovex.alarmclock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CustomFrameLayout extends FrameLayout {
	private Listener listener; 
	
	public CustomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomFrameLayout(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
		if (getContext() instanceof Activity) {
			final Activity activity = (Activity) getContext();
			Rect rect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;
			// Display height minus the visible frame's top minus the offered height. For example,
			// 1920 - 60 - 1200 = 660, which reports shown.
			int softKeyboardHeight = activity.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight - proposedheight;
			if (listener != null)
				listener.onSoftKeyboardShown(softKeyboardHeight > 128);	
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing);
	}
}
