/*
 * Shows a full-screen, translucent overlay window holding an empty FrameLayout, and lets callers
 * add child views to it, grow it and move it. Touches and focus pass through the window to
 * whatever lies below. addContentView puts a child into the container and then calls
 * refreshWindowShow. refreshWindowShow grows the window's size and sets its position by changing
 * the one shared mParams object, and only calls updateViewLayout when something changed. A global
 * layout listener on the container logs the height gap between the root view and the container.
 */
package com.peltevan.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 简短功能:悬浮窗
 */
public class SuspensionWindow {

    /**
     * One parameter object is reused for the window's whole life: init fills it, and
     * refreshWindowShow changes it in place before passing it back to the WindowManager.
     */
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();   // 布局的参数
    private WindowManager mWindowManager;                                       // WindowManager
    private FrameLayout mToastView;                                                          //容器
    private int mX;                                                                          //x,y坐标
    private int mY;
    private int mGravity;                                                                    //重心
    private Context mApplicationContext;

    /**
     * The overlay window is added to the WindowManager at once, during construction, and stays
     * there until removeWindow.
     */
    public SuspensionWindow(Context context) {
        init(context);
    }


    /**
     * 简短功能:初始化
     */
    private void init(Context context) {

        Log.i("tag", "SuspensionWindow:init");
        // Keeps the application context, which addContentView uses if it has to build a container.
        mApplicationContext = context.getApplicationContext();
        mY = 0;
        mX = 0;

        mToastView = new FrameLayout(mApplicationContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mToastView.setLayoutParams(layoutParams);
        addListener(mToastView);

        // The window starts at the display size in pixels, for example 1080x1920.
        // refreshWindowShow can only make it larger, never smaller.
        int w = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
        int h = mApplicationContext.getResources().getDisplayMetrics().heightPixels;
        mParams.height = h;
        mParams.width = w;
        mParams.format = PixelFormat.TRANSLUCENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        //不要拦截事件处，
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mParams.packageName = context.getApplicationContext().getPackageName();

        mParams.x = mX;
        mParams.y = mY;
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The window is visible from here on, so removeWindow is the only way to detach it.
        mWindowManager.addView(mToastView, mParams);


    }

    /**
     * Takes the overlay window off the WindowManager; its owner calls this when it discards it.
     */
    public void removeWindow() {
        mWindowManager.removeView(mToastView);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        if (mToastView == null)
            mToastView = new FrameLayout(mApplicationContext);
        mToastView.addView(view, params);
        // Passing -1 for both coordinates keeps the position and only lets the size grow. For
        // example, params of 1200x300 on a 1080x1920 window raise the width to 1200 and keep the
        // height. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are smaller than any real size, so they
        // never grow the window.
        refreshWindowShow(params, -1, -1);
    }

    /**
     * 简短功能:按需放大悬浮窗并更新位置
     */
    public void refreshWindowShow(ViewGroup.LayoutParams layoutParams, int x, int y) {
        boolean isUpdata = false;
        if (layoutParams != null) {
            if (mParams.width < layoutParams.width) {
                mParams.width = layoutParams.width;
                isUpdata = true;
            }
            if (mParams.height < layoutParams.height) {
                mParams.height = layoutParams.height;
                isUpdata = true;
            }
        }
        // -1 means "keep the current coordinate", so -1 itself can never be set as a position.
        if (-1 != x) {
            mParams.x = x;
            isUpdata = true;
        }
        if (-1 != y) {
            mParams.y = y;
            isUpdata = true;
        }
        // Skips the relayout when neither size nor position changed.
        if (isUpdata)
            mWindowManager.updateViewLayout(mToastView, mParams);
    }

    /**
     * 简短功能:系统键盘
     */
    private void addListener(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap is the root view height minus the container height. Both branches only
                // log it.
                int sub = view.getRootView().getHeight() - view.getHeight();
                if (sub > 100) {
                    // if more than 100 pixels, its probably a keyboard...
                    Log.i("tag", "onGlobalLayout:" + sub);
                } else {
                    Log.i("tag", "onGlobalLayout:" + sub);
                }
            }
        });
    }

    /**
     * Rounds half up for positive input: 16dp at density 2.75 is 44.0, plus 0.5 gives 44.5, which
     * truncates to 44.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
