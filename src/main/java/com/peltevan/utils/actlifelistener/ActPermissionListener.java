/*
 * Activity listener type that receives permission results: request code plus parallel permission
 * and grant arrays.
 */
package com.peltevan.utils.actlifelistener;

import android.support.annotation.NonNull;

public interface ActPermissionListener extends ActListener {
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
