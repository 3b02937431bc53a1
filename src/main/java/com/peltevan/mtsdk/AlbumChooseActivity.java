/*
 * Shows the system image picker on first creation, decodes the chosen image, saves it and passes
 * it with the saved path to the open share page. If there is no image or no share page, it shows a
 * tip toast instead, and it always finishes once the result arrives.
 */
package com.peltevan.mtsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.peltevan.mtsdk.common.ResUtil;

import java.io.InputStream;

/**
 * Picks a picture from the album for the share page: it asks the system picker for an image and
 * hands the one chosen to SharePictureActivity.self.
 */
public class AlbumChooseActivity extends Activity {
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation, so an activity recreated with saved state does not
        // open a second picker.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no data URI, skips straight to finish.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap picture = null;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                picture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (picture != null && SharePictureActivity.self != null) {
                // The picture is saved first so that MosaicView.savedPath names its file when it
                // is handed over.
                MosaicView.saveImageToGallery(this, picture);
                SharePictureActivity.self.setScreenshot(picture, MosaicView.savedPath);
            } else {
                // ResUtil is initialised with this activity before the string lookup below.
                ResUtil.init(this);
                Toast.makeText(this, getString(ResUtil.getString("mtp_float_album_choose_tips1")), Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
