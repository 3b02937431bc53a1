/*
 * Activity listener type with one callback per lifecycle step; onCreate receives the saved-state
 * Bundle.
 */
package com.peltevan.utils.actlifelistener;

import android.os.Bundle;

public interface ActLifeListener extends ActListener {
    public void onCreate(Bundle savedInstanceState);
    public void onStart();
    public void onResume();
    public void onPause();
    public void onStop();
    public void onDestroy();
}
