/*
 * Supplies a ViewPager2 with exactly two pages, each a RadioListFragment from newInstance.
 * Position 0 gets argument 1 and any other position gets 2.
 */
package com.dalrovex.alarmclock;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MyPagerAdapter extends FragmentStateAdapter {
    public MyPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0)
            return RadioListFragment.newInstance(1);
        else
            return RadioListFragment.newInstance(2);
    }

    @Override
    public int getItemCount() {
        // Keeps positions at 0 and 1, the two cases createFragment tells apart.
        return 2;
    }

}
