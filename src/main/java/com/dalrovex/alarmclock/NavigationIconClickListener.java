package com.dalrovex.alarmclock;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Slides the content view down to uncover the filter panel lying beneath it, and back up on the
 * next click. The view passed to onClick is not used.
 */
public class NavigationIconClickListener implements View.OnClickListener {
    private static final long DURATION = 300;
    private static final int DEFAULT_SHIFT_DP = 200;

    private final View content;
    private final int defaultShift;
    private boolean panelShown = false;

    public NavigationIconClickListener(Context context, View content) {
        this.content = content;
        this.defaultShift = Math.round(DEFAULT_SHIFT_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onClick(View view) {
        panelShown = !panelShown;
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, "translationY",
                panelShown ? getShift() : 0);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * The distance from content's top to the bottom of the lowest sibling drawn beneath content
     * that starts inside it, which is the filter panel. Falls back to 200dp if there is none.
     */
    private int getShift() {
        if (content.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) content.getParent();
            int shift = 0;
            int index = parent.indexOfChild(content);
            for (int i = 0; i < index; i++) {
                View sibling = parent.getChildAt(i);
                if (sibling.getVisibility() != View.GONE && sibling.getTop() >= content.getTop()
                        && sibling.getTop() < content.getBottom()) {
                    shift = Math.max(shift, sibling.getBottom() - content.getTop());
                }
            }
            if (shift > 0)
                return shift;
        }
        return defaultShift;
    }
}
