// Stand-in for the sliding drawer library (com.yarolegovich.slidingrootnav): only the members
// the app calls. inject() puts the menu layout behind the activity's content; an open menu is
// shown and the content slides aside, a closed one is hidden. A horizontal drag to the right over
// the content opens the menu, a drag to the left closes it; other touches reach the content.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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

        float dragDistance = DRAG_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
        View menu = LayoutInflater.from(activity).inflate(menuLayoutRes, contentParent, false);
        Layout layout = new Layout(activity, menu, content, dragDistance);
        contentParent.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (isMenuOpened)
            layout.openMenu();
        else
            layout.closeMenu();
        return layout;
    }

    private static class Layout extends FrameLayout implements SlidingRootNav {
        private final View menu;
        private final View content;
        private final float dragDistance;
        private final int touchSlop;
        private boolean opened, dragging;
        private float downX, downY;

        Layout(Context context, View menu, View content, float dragDistance) {
            super(context);
            this.menu = menu;
            this.content = content;
            this.dragDistance = dragDistance;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            addView(menu);
            addView(content);
        }

        /**
         * True once the gesture is a horizontal drag past the touch slop that opens a closed menu
         * (to the right) or closes an open one (to the left).
         */
        private boolean isDrag(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                dragging = false;
            } else if (!dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - downX;
                dragging = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY) && (opened ? dx < 0 : dx > 0);
            }
            return dragging;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return isDrag(event);
        }

        /**
         * The content follows the finger; on release the menu opens when the content is past half
         * the drag distance, else it closes.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isDrag(event)) {
                float x = Math.max(0, Math.min(dragDistance, (opened ? dragDistance : 0) + event.getX() - downX));
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    menu.setVisibility(VISIBLE);
                    content.setTranslationX(x);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (x > dragDistance / 2)
                        openMenu();
                    else
                        closeMenu();
                }
            }
            return true;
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
