/*
 * Activity listener type whose single callback receives the attached Context.
 */
package com.peltevan.utils.actlifelistener;

import android.content.Context;

public interface ActAttchListener extends ActListener {
    public void onAttach(Context context);
}
