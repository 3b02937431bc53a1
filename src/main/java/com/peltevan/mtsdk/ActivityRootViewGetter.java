/*
 * Finds a container inside an Activity's window that extra views can be attached to, starting from
 * the window's decor view. Each public method casts the decor view to ViewGroup and hands it to a
 * recursive depth-first search. One search looks for a FrameLayout and the other for a
 * RelativeLayout, and both return null when nothing in the tree matches.
 */
package com.peltevan.mtsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ActivityRootViewGetter {

    public ActivityRootViewGetter() {
    }

    /**
     * If the decor view is itself a FrameLayout, it is returned directly without any descent. A
     * null result means the decor view is not a ViewGroup or no visible FrameLayout was found.
     */
    public FrameLayout getCanAddFrameGroup(Activity act) {
        FrameLayout rootViewGroup = null;

        View rootView = act.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            rootViewGroup = getViewGroup((ViewGroup)rootView);
        }

        return rootViewGroup;
    }

    public RelativeLayout getCanAddRelativeGroup(Activity act) {
        RelativeLayout rootViewGroup = null;

        View rootView = act.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            rootViewGroup = getRelativeViewGroup((ViewGroup)rootView);
        }

        return rootViewGroup;
    }

    /**
     * The group itself wins if it is a FrameLayout; otherwise its visible children that are not
     * stubs are examined, and the first match found anywhere beneath a child ends the loop.
     */
    private FrameLayout getViewGroup(ViewGroup currentViewGroup) {
        FrameLayout rootViewGroup = null;
        if (currentViewGroup == null) {
            return null;
        } else if (currentViewGroup instanceof FrameLayout) {
            return (FrameLayout)currentViewGroup;
        } else {
            int count = currentViewGroup.getChildCount();
            if (count <= 0) {
                return null;
            } else {
                // Children are scanned from last to first, so the child drawn on top is preferred;
                // with visible FrameLayout children at index 0 and index 2, index 2 is returned.
                for (int i = count - 1; i >= 0; --i) {
                    View child = currentViewGroup.getChildAt(i);
                    // ViewStubs and children that are INVISIBLE or GONE are skipped together with
                    // their whole subtrees.
                    if (!(child instanceof ViewStub) && child.getVisibility() == View.VISIBLE) {
                        if (child instanceof FrameLayout) {
                            rootViewGroup = (FrameLayout)child;
                            break;
                        }

                        // Empty groups are not descended into, and a null from the recursive call
                        // lets the loop move on to the next earlier sibling.
                        if (child instanceof ViewGroup && ((ViewGroup)child).getChildCount() > 0) {
                            rootViewGroup = getViewGroup((ViewGroup)child);
                            if (rootViewGroup != null) {
                                break;
                            }
                        }
                    }
                }

                return rootViewGroup;
            }
        }
    }

        private RelativeLayout getRelativeViewGroup(ViewGroup currentViewGroup) {
        RelativeLayout rootViewGroup = null;
        if (currentViewGroup == null) {
            return null;
        } else if (currentViewGroup instanceof RelativeLayout) {
            return (RelativeLayout)currentViewGroup;
        } else {
            int count = currentViewGroup.getChildCount();
            if (count <= 0) {
                return null;
            } else {
                // Unlike the FrameLayout search, siblings are scanned from first to last, so the
                // earliest visible RelativeLayout in child order wins.
                for (int i = 0; i < count; ++i) {
                    View child = currentViewGroup.getChildAt(i);
                    if (!(child instanceof ViewStub) && child.getVisibility() == View.VISIBLE) {
                        if (child instanceof RelativeLayout) {
                            rootViewGroup = (RelativeLayout)child;
                            break;
                        }

                        if (child instanceof ViewGroup && ((ViewGroup)child).getChildCount() > 0) {
                            rootViewGroup = getRelativeViewGroup((ViewGroup)child);
                            if (rootViewGroup != null) {
                                break;
                            }
                        }
                    }
                }

                return rootViewGroup;
            }
        }
    }
}
