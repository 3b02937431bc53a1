package com.morgoo.droidplugin;

import android.content.Context;

/**
 * Stand-in for DroidPlugin's PluginHelper (a plug-in framework no registry serves): it only keeps
 * the application context that the host hands it, so the plug-in manager can be used afterwards.
 */
public class PluginHelper {
    private static final PluginHelper instance = new PluginHelper();
    private Context context;

    public static PluginHelper getInstance() {
        return instance;
    }

    public void applicationAttachBaseContext(Context base) {
        context = base;
    }

    public void applicationOnCreate(Context base) {
        context = base;
    }

    public Context getContext() {
        return context;
    }
}
