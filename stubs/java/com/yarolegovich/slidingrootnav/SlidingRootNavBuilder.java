// Stand-in for the sliding drawer library (com.yarolegovich.slidingrootnav): only the members
// the app calls. inject() puts the menu layout behind the activity's content; an open menu is
// shown and the content slides aside, a closed one is hidden.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingRootNavBuilder {

    private static final int DRAG_DISTANCE_DP = 180;

    private final Activity activity;
    private int menuLayoutRes;
    private boolean isMenuOpened;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withMenuOpened(boolean opened) {
        this.isMenuOpened = opened;
        return this;
    }

    /**
     * The content stays clickable while the menu is open in this stand-in.
     */
    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) {
        return this;
    }

    /**
     * The menu state is not kept across recreation in this stand-in.
     */
    public SlidingRootNavBuilder withSavedState(Bundle state) {
        return this;
    }

    public SlidingRootNavBuilder withMenuLayout(int layoutResource) {
        this.menuLayoutRes = layoutResource;
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);

        FrameLayout root = new FrameLayout(activity);
        View menu = LayoutInflater.from(activity).inflate(menuLayoutRes, root, false);
        root.addView(menu);
        root.addView(content);
        contentParent.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        float dragDistance = DRAG_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
        Layout layout = new Layout(menu, content, dragDistance);
        if (isMenuOpened)
            layout.openMenu();
        else
            layout.closeMenu();
        return layout;
    }

    private static class Layout implements SlidingRootNav {
        private final View menu;
        private final View content;
        private final float dragDistance;
        private boolean opened;

        Layout(View menu, View content, float dragDistance) {
            this.menu = menu;
            this.content = content;
            this.dragDistance = dragDistance;
        }

        @Override
        public boolean isMenuOpened() {
            return opened;
        }

        @Override
        public void openMenu() {
            opened = true;
            menu.setVisibility(View.VISIBLE);
            content.setTranslationX(dragDistance);
        }

        @Override
        public void closeMenu() {
            opened = false;
            menu.setVisibility(View.INVISIBLE);
            content.setTranslationX(0);
        }
    }
}
