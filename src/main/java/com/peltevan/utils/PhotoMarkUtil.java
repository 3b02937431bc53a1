/*
 * Stamps a watermark bitmap into the bottom-right corner of a new copy of a source image and can
 * write the result to disk as JPEG. The path-based overload decodes the source file, calls the
 * bitmap overload, then saveMyBitmap, and returns false at the first step that fails.
 */
package com.peltevan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoMarkUtil {
    /**
     *
     * @param src 原图
     * @param watermark 水印图
     * @return
     */
    public static Bitmap createWaterMaskImage(Bitmap src, Bitmap watermark){

        Bitmap marked = null;

        Log.d("createBitmap", "create a new bitmap");

        // A null source yields null. watermark is not checked and is dereferenced just below.
        if (src == null) {

            return null;

        }



        int w = src.getWidth();

        int h = src.getHeight();

        int ww = watermark.getWidth();

        int wh = watermark.getHeight();

        //create the new blank bitmap

        marked = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // The watermark's top-left corner is placed at (w - ww, h - wh) so that its bottom-right
        // corner meets the source's. For example, a 1080x720 source with a 200x100 mark puts it at
        // (880, 620). A mark larger than the source gets negative coordinates and is clipped.
        Canvas cv = new Canvas(marked);

        //draw src into

        cv.drawBitmap(src, 0, 0, null);//在 0，0坐标开始画入src

        //draw watermark into

        cv.drawBitmap(watermark, w - ww , h - wh , null);//在src的右下角画入水印

        //save all clip

        cv.save(Canvas.ALL_SAVE_FLAG);//保存

        cv.restore();//恢复

        return marked;
    }

    /**
     * Returns true only when the file decodes, the watermark is drawn and saveMyBitmap succeeds.
     * Decode errors are printed and give false.
     */
    public static boolean createWaterMaskImage(String src,Bitmap watermark, String fileName){
        Bitmap srcBit = null;
        try (FileInputStream fis = new FileInputStream(src)) {
            srcBit = BitmapFactory.decodeStream(fis);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(srcBit!=null) {
            Bitmap marked = createWaterMaskImage(srcBit, watermark);
            if(marked!=null){
                if(saveMyBitmap(marked,fileName)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 生成图片
     * @param bitmap
     * @param fileName
     */
    public static boolean saveMyBitmap(Bitmap bitmap,String fileName){
        File f = new File(fileName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return  false;
        }
        // Always writes JPEG at quality 100, whatever extension fileName has. The method reports
        // true only after flush and close both succeed; each failure returns false.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fOut.close();
            } catch (IOException ignored) {
            }
            return  false;
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            return  false;
        }
        return  true;
    }
}
