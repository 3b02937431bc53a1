package com.peltevan.mtsdk.core.interfaces;

import android.app.Activity;
import android.content.Intent;

public interface IMtLifecycle {
    /**
     * invoked on Activity onCreate.
     */
    public void onCreate(Activity act);


    /**
     * invoked on Activity OnStart.
     */
    public void onStart(Activity act);

    public void onRestart(Activity act);

    /**
     * invoked on Activity Onresume.
     */
    public void onResume(Activity act);

    /**
     * invoked on Activity onPause.
     */
    public void onPause(Activity act);

    /**
     * invoked on Activity onStop.
     */
    public void onStop(Activity act);

    /**
     * invoked on Activity onDestroy.
     */
    public void onDestroy(Activity act);

    /**
     * Callback method from activity {@link Activity #onActivityResult(int, int, Intent)}
     */
    public void onActivityResult(Activity act,int requestCode, int resultCode, Intent data);
	}
