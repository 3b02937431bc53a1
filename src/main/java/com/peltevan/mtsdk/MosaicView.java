/*
 * Holds a picture, a blocky mosaic copy of it, and an ordered list of entries made of strokes and
 * CLEAR markers. Touches are converted into picture pixel coordinates and start or extend strokes.
 * onDraw scales the canvas to the view and replays only the entries after the last CLEAR.
 * getResult replays them at full size. setPicture must come first, because without a picture
 * touches are refused and nothing is drawn.
 */
package com.peltevan.mtsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.peltevan.utils.DrawPath;
import com.peltevan.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The mosaic editor's canvas: the finger paints mosaic (GRID) or a colour over the picture; a CLEAR
 * entry wipes what came before it, and revoke takes back the last entry. saveImageToGallery keeps
 * the picture that will be shared.
 */
public class MosaicView extends View {
    /**
     * Static, so it is shared by every caller; saveImageToGallery sets it only after a successful
     * write, and other activities read it right after saving.
     */
    public static String savedPath;

    private Bitmap picture;
    private Bitmap grid;
    private final List<DrawPath> paths = new ArrayList<DrawPath>();
    /**
     * New strokes paint mosaic until setPen changes this; color stays 0 until then.
     */
    private DrawPath.TYPE type = DrawPath.TYPE.GRID;
    private int color;

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPicture(Bitmap bitmap) {
        picture = bitmap;
        // the mosaic: the picture shrunk by 16 and blown up again without filtering
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), false);
        grid = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        invalidate();
    }

    /** GRID paints mosaic; COLOR paints the colour given. */
    public void setPen(DrawPath.TYPE type, int color) {
        this.type = type;
        this.color = color;
    }

    public void erase() {
        DrawPath clear = new DrawPath();
        clear.type = DrawPath.TYPE.CLEAR;
        // Erasing deletes no strokes; it adds a marker entry, so revoke can take back the erase
        // itself.
        paths.add(clear);
        invalidate();
    }

    public void revoke() {
        if (!paths.isEmpty()) {
            // Takes back the newest entry, whether it is a stroke or a CLEAR marker.
            paths.remove(paths.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before there is a picture or a laid-out size means the view receives no
        // further events of that gesture.
        if (picture == null || getWidth() == 0) return false;
        // Converts view coordinates to picture coordinates; with an 800-pixel-wide picture in a
        // 400-pixel-wide view, a touch at x=100 maps to 200.
        float x = event.getX() * picture.getWidth() / getWidth();
        float y = event.getY() * picture.getHeight() / getHeight();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            DrawPath stroke = new DrawPath();
            stroke.path = new Path();
            stroke.path.moveTo(x, y);
            stroke.type = type;
            stroke.color = color;
            paths.add(stroke);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
            paths.get(paths.size() - 1).path.lineTo(x, y);
        }
        // Other actions, such as UP, add nothing but still cause a redraw.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture == null) return;
        canvas.save();
        // Strokes are stored in picture coordinates, so scaling the canvas maps them onto the
        // view.
        canvas.scale((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
        paint(canvas);
        canvas.restore();
    }

    private void paint(Canvas canvas) {
        canvas.drawBitmap(picture, 0, 0, null);
        int from = 0;
        for (int i = 0; i < paths.size(); i++) {
            // The result is the index after the last CLEAR; for entries [A, CLEAR, B], from is 2
            // and only B is drawn.
            if (paths.get(i).type == DrawPath.TYPE.CLEAR) from = i + 1;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Converts an 8dp pen in view terms to picture pixels; if dip2px gives 16, a picture 800
        // wide in a view 400 wide gets a width of 32.
        paint.setStrokeWidth(Utils.dip2px(getContext(), 8) * (float) picture.getWidth() / Math.max(1, getWidth()));
        for (DrawPath stroke : paths.subList(from, paths.size())) {
            // GRID strokes use the mosaic as a shader in the same coordinates as the picture, so
            // they reveal the blocks at the spot painted; COLOR strokes use a plain colour.
            paint.setShader(stroke.type == DrawPath.TYPE.GRID ? new BitmapShader(grid, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
            paint.setColor(stroke.color);
            canvas.drawPath(stroke.path, paint);
        }
    }

    /** The picture with what was painted on it. */
    public Bitmap getResult() {
        // The result is drawn unscaled onto a bitmap the size of the picture, so it keeps the
        // picture's full resolution.
        Bitmap result = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        paint(new Canvas(result));
        return result;
    }

    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        try {
            // The file name is fixed, so each save overwrites the previous screenshot in the app's
            // external files directory.
            File file = new File(context.getExternalFilesDir(null), "screenshot.jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            savedPath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
