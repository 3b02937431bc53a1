/*
 * Click listener base class that runs a subclass's onMTClick and catches any exception it throws.
 * The exception is printed, and if the view's context is an Activity, its text is shown through
 * HandleException.showWrong.
 */
package com.peltevan.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class MTClickListener implements View.OnClickListener {
    public MTClickListener() {

    }

    @Override
    public void onClick(View v) {

        try {

            this.onMTClick(v);
        } catch (Exception e) {

            e.printStackTrace();
            Context context = v.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                //处理异常
                HandleException.showWrong(activity, e.toString());
            }
        }
    }

    public abstract void onMTClick(View v);
}
