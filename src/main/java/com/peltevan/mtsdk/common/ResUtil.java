/*
 * Resolves resource ids by name at run time with Resources.getIdentifier, always in the package of
 * the Context used. The overloads without a Context read the application context saved by init, so
 * init must run before any of them. Dialogs and other callers that have their own Context can use
 * the overloads that take one.
 */
package com.peltevan.mtsdk.common;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, so the SDK needs no generated R class.
 * Each getter returns the resource id, or 0 when no such resource exists.
 */
public class ResUtil {
    /**
     * Null until init runs. Any getter without a Context argument dereferences it.
     */
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context, not the caller's, so holding it statically does not keep
        // an Activity alive.
        context = ctx.getApplicationContext();
    }

    private static int get(Context ctx, String name, String type) {
        // getIdentifier returns 0 for an unknown name. Passing that 0 on to inflate or getString
        // throws Resources.NotFoundException.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int getString(String name) {
        return get(context, name, "string");
    }

    public static int getString(Context ctx, String name) {
        return get(ctx, name, "string");
    }

    public static int getId(String name) {
        return get(context, name, "id");
    }

    public static int getId(Context ctx, String name) {
        return get(ctx, name, "id");
    }

    public static int getLayout(String name) {
        return get(context, name, "layout");
    }

    public static int getLayout(Context ctx, String name) {
        return get(ctx, name, "layout");
    }

    public static int getDrawable(String name) {
        return get(context, name, "drawable");
    }

    public static int getColor(String name) {
        return get(context, name, "color");
    }

    public static int getDimen(String name) {
        return get(context, name, "dimen");
    }

    public static int getAnim(String name) {
        return get(context, name, "anim");
    }

    public static int getStyle(Context ctx, String name) {
        return get(ctx, name, "style");
    }
}
