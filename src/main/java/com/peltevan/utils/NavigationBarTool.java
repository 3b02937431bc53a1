package com.peltevan.utils;

import android.app.Activity;
import android.os.Build;

/**
 * The system navigation bar: whether the platform can have one, and its height.
 */
public class NavigationBarTool {
    public static boolean isHighThanOrEqual4point0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
