/*
 * Keeps one tagged, viewless fragment per activity and stores the registered listeners in it. Each
 * fragment callback goes only to the listeners that implement the matching interface: attach to
 * ActAttchListener, lifecycle steps to ActLifeListener, and permission results to
 * ActPermissionListener. ObserveAct reuses a fragment already found under TAG, so repeated calls
 * on one activity share one list. The list is emptied on onDestroy.
 */
package com.peltevan.utils.actlifelistener;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches an activity through a headless fragment added to it, and hands that activity's
 * lifecycle, attach and permission results to the listeners registered for it.
 */
public class LifeAttchManager {
    public static final String TAG = "mtsdk_life_attach";
    private static final LifeAttchManager instance = new LifeAttchManager();

    public static LifeAttchManager getInstance() {
        return instance;
    }

    public void ObserveAct(Activity activity, ActListener listener) {
        FragmentManager fm = activity.getFragmentManager();
        // The lookup is cast to LifeFragment, so no other fragment in the activity may use TAG.
        LifeFragment fragment = (LifeFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new LifeFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            // Running the add at once brings the fragment up to the activity's current state. Its
            // first onAttach and onCreate, and onStart or onResume if the activity is already that
            // far, happen before the listener below is added, so that listener does not see them.
            fm.executePendingTransactions();
        }
        fragment.listeners.add(listener);
    }

    /** The headless fragment; permission requests go through it so their results come back here. */
    public static class LifeFragment extends Fragment {
        final List<ActListener> listeners = new ArrayList<ActListener>();

        /**
         * Callbacks loop over this copy, so a listener that registers another during a callback
         * causes no ConcurrentModificationException. The newcomer hears only later callbacks.
         */
        private List<ActListener> snapshot() {
            return new ArrayList<ActListener>(listeners);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            for (ActListener l : snapshot()) {
                if (l instanceof ActAttchListener) ((ActAttchListener) l).onAttach(context);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            for (ActListener l : snapshot()) {
                if (l instanceof ActLifeListener) ((ActLifeListener) l).onCreate(savedInstanceState);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            for (ActListener l : snapshot()) {
                if (l instanceof ActLifeListener) ((ActLifeListener) l).onStart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            for (ActListener l : snapshot()) {
                if (l instanceof ActLifeListener) ((ActLifeListener) l).onResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            for (ActListener l : snapshot()) {
                if (l instanceof ActLifeListener) ((ActLifeListener) l).onPause();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            for (ActListener l : snapshot()) {
                if (l instanceof ActLifeListener) ((ActLifeListener) l).onStop();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            for (ActListener l : snapshot()) {
                if (l instanceof ActLifeListener) ((ActLifeListener) l).onDestroy();
            }
            listeners.clear();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (ActListener l : snapshot()) {
                if (l instanceof ActPermissionListener)
                    ((ActPermissionListener) l).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
