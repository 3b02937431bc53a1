package com.peltevan.mtsdk;

import android.app.Activity;

/**
 * Picks a picture from the album for the share page.
 */
public class AlbumChooseActivity extends Activity {
}
