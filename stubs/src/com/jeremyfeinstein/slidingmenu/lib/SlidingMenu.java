// Stand-in for the SlidingMenu library: takes over the window's content and shows a menu view over
// it (VISIBLE) or hides it (GONE).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0, TOUCHMODE_FULLSCREEN = 1, SLIDING_WINDOW = 0;
    int mode, touchModeAbove, shadowWidth, shadowDrawable, behindOffset;
    float fadeDegree;
    View menu;

    public SlidingMenu(Activity activity) {
        super(activity);
    }

    public void setMode(int mode) { this.mode = mode; }
    public void setTouchModeAbove(int mode) { touchModeAbove = mode; }
    public void setShadowWidthRes(int res) { shadowWidth = getResources().getDimensionPixelSize(res); }
    public void setShadowDrawable(int res) { shadowDrawable = res; }
    public void setBehindOffsetRes(int res) { behindOffset = getResources().getDimensionPixelSize(res); }
    public void setFadeDegree(float degree) { fadeDegree = degree; }

    /** Moves the decor view's child into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu over the content, hidden, leaving the behind offset of content uncovered. */
    public void setMenu(int layoutRes) {
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        ((MarginLayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
        menu.setVisibility(GONE);
        addView(menu);
    }

    public void showMenu() { menu.setVisibility(VISIBLE); }
    public void showContent() { menu.setVisibility(GONE); }
    public boolean isMenuShowing() { return menu.getVisibility() == VISIBLE; }
}
