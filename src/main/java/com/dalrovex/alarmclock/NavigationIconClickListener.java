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

    private final View content;
    private boolean panelShown = false;

    public NavigationIconClickListener(Context context, View content) {
        this.content = content;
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
     * The height of the filter panel, the first view in content's parent, lying beneath content.
     */
    private int getShift() {
        return ((ViewGroup) content.getParent()).getChildAt(0).getHeight();
    }
}
