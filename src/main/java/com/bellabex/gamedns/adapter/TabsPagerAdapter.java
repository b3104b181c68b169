/*
 * Supplies the fragment pages of the intro pager; each position gets the same layout-only
 * fragment.
 */
package com.bellabex.gamedns.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bellabex.gamedns.R;

/**
 * The pages of the first-launch intro: one page.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(@NonNull FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A new fragment is made on each call, and FragmentPagerAdapter calls this only when it
        // has no stored fragment for the position.
        return new IntroPage();
    }

    @Override
    public int getCount() {
        return 1;
    }

    public static class IntroPage extends Fragment {
        public IntroPage() {
            super(R.layout.activity_firstlaunch_content1);
        }
    }
}
