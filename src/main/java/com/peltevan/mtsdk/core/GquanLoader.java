/*
 * Singleton that copies a plugin APK from the app's assets into private storage, installs it
 * through the plugin framework's PluginManager and launches it with session data taken from
 * MtConfig. Both public entry points do nothing unless MtConfig.VersionContainsG is set, and each
 * first requests SD-card permission. On a grant, initHandler builds a background HandlerThread
 * once, then runs the listener. installAPK queues INSTALL_G, and openGquan posts work that
 * installs if needed, then queues OPEN_G. Because one looper handles everything in order, copy,
 * install and launch never overlap. installG, mActivity and MtConfig.isShowG are the shared state,
 * and a permission denial clears both installG and isShowG.
 */
package com.peltevan.mtsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.morgoo.droidplugin.pm.PluginManager;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.permission.PermissionApply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class GquanLoader {
    private static GquanLoader mInstance;
    private static final String INSTALL_G_PACKAGE_NAME = "mtp.peltevan.com.singlegquan";
    private static final String INSTALL_G_NAME = "Gquan.apk";
    /**插件装载的默认路径*/
    private static String INSTALL_G_PATH = Environment.getExternalStorageDirectory().getPath() + "/migu/plugin/Gquan.apk";

    private static final int INSTALL_G = 1;
    private static final int OPEN_G = 2;
    private Handler mHandler;
    private Activity mActivity;

    /**
     * True once the package is found installed or an install returns 1; cleared on failure or
     * permission denial. openGquan reads it to decide whether to install again.
     */
    private boolean installG = false;
    private PermissionApply permissionApply;

    private GquanLoader(){

    }

    public static GquanLoader getInstance(){
        if (mInstance == null){
            synchronized (GquanLoader.class){
                if (mInstance == null){
                    mInstance = new GquanLoader();
                }
            }
        }
        return mInstance;
    }

    public void installAPK(final Context context, PermissionApply permissionApply){
        // Must be called before openGquan, which reaches this stored permissionApply through
        // initHandler.
        this.permissionApply=permissionApply;
        if (MtConfig.VersionContainsG){
            initHandler(context, new onCopyOverListener() {
                @Override
                public void copyOver() {
                    Message msg = Message.obtain();
                    msg.what = INSTALL_G;
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * again is 0 for the background INSTALL_G and 1 for the retry from openGquan; only the retry
     * clears MtConfig.isShowG on failure, so a failed background install leaves it unchanged.
     */
    private void install(Context context, int again){
        try {
            // Runs on every attempt, but copyApk skips the copy when the history flag is set and
            // the file still exists.
            copyApk(context.getApplicationContext(),INSTALL_G_NAME, INSTALL_G_PATH);

            boolean isContain = false;
            List<PackageInfo> installedPackages = PluginManager.getInstance().getInstalledPackages(0);
            if (installedPackages != null){
                for (PackageInfo installedPackage : installedPackages){
                    Log.i("mtsdk","installedPackage:"+installedPackage.packageName);
                    if (installedPackage.packageName.equals(INSTALL_G_PACKAGE_NAME)){
                        installG = true;
                        isContain = true;
                        // Returning here leaves install as soon as the package is found, so the
                        // isContain check below is reached only when it was not found.
                        return;
                    }
                }
            }
            if (!isContain){
                int installResult = PluginManager.getInstance().installPackage(INSTALL_G_PATH, 0);
                Log.i("mtsdk","installResult:"+installResult);
                // Only a result of 1 marks the plugin installed; every other value takes the
                // failure branch.
                if (installResult == 1){
                    installG = true;
                } else {
                    if (again == 1){
                        MtConfig.isShowG = false;
                    }
                    installG = false;
                }
            }
        } catch (Exception e) {
            Log.i("mtsdk","copy apk fail");
            e.printStackTrace();
            if (again == 1){
                MtConfig.isShowG = false;
            }
            installG = false;
        }
    }

    public void openGquan(final Activity activity){
        if (MtConfig.VersionContainsG){
            // Read by the OPEN_G handler and cleared after a launch; a second call before OPEN_G
            // is handled replaces it with the newer activity.
            mActivity = activity;
            initHandler(activity, new onCopyOverListener() {
                @Override
                public void copyOver() {
                    // Runs on the handler thread, after any install queued by installAPK, so the
                    // copy and install never run twice at once nor on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!installG){
                                // Installs before queuing OPEN_G, so the handler sees isShowG
                                // after any failure has cleared it.
                                install(activity.getApplicationContext(), 1);
                            }
                            Message msg = Message.obtain();
                            msg.what = OPEN_G;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            });
        }
    }

    private void openG(final Activity activity){
        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(INSTALL_G_PACKAGE_NAME);
        intent.putExtra("AuthInfo",MtConfig.sendGquanData);
        intent.putExtra("appid", MtConfig.mtAppId);
        intent.putExtra("forumId",MtConfig.forumId);
        intent.putExtra("requestId",MtConfig.mtUserInfo.getRid());
        intent.putExtra("useragent", HttpUtil.getUserAgent(activity));
        intent.putExtra("accessToken",MtConfig.GquanAccessToken);
        Log.i("mtsdk", "senddata:requestId:"+MtConfig.mtUserInfo.getRid()+",User-Agent:"+ HttpUtil.getUserAgent(activity));
        // Added so the plugin starts in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // handleMessage runs on the background thread, so the start is moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });

    }

    private void initHandler(final Context context, final onCopyOverListener listener){
        permissionApply.requestSDCardPermission(new PermissionApply.OnPermissResponse() {
            @Override
            public void onPermissionSuccess() {
                // The handler is created once; its INSTALL_G case keeps the context captured by
                // this first call, even when later calls pass a different one.
                if (mHandler == null){
                    INSTALL_G_PATH = context.getApplicationContext().getFilesDir().getPath() + "/migu/plugin/" + INSTALL_G_NAME;
                    HandlerThread hThread = new HandlerThread("installAPK");
                    hThread.start();
                    mHandler = new Handler(hThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case INSTALL_G:
                                    install(context, 0);
                                    break;
                                case OPEN_G:
                                    // Without a stored activity, or when isShowG is false, it
                                    // returns before super.handleMessage and launches nothing.
                                    if (mActivity != null&&MtConfig.isShowG){
                                        openG(mActivity);
                                        // Cleared so a repeated OPEN_G does not launch the plugin
                                        // twice for one request.
                                        mActivity = null;
                                    } else {
                                        return;
                                    }
                                    break;
                            }
                            super.handleMessage(msg);
                        }

                    };
                }
                // Called on every grant, whether or not the handler already existed.
                listener.copyOver();
            }

            @Override
            public void onPermissionFail() {
                installG=false;
                MtConfig.isShowG=false;
            }
        });
    }

    private  void copyApk(Context context,String assetsName,String strOutFileName)throws IOException {
        SharedPreferences copyHistory = context.getSharedPreferences("copyHistory",Context.MODE_PRIVATE);
        // For example, if the flag is true but the file has been deleted, the second condition
        // forces a fresh copy.
        boolean copyed = copyHistory.getBoolean("copyed", false);
        InputStream myInput;
        OutputStream myOutput=null;
        File file = new File(strOutFileName);
        if (!copyed || !file.exists()){
            if(!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            myOutput = new FileOutputStream(strOutFileName);
            myInput = context.getAssets().open(assetsName);
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            // read returns -1 at end of stream, so the loop stops once the asset is exhausted.
            while(length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            myOutput.flush();
            myInput.close();
            myOutput.close();
            // The flag is written only after a complete copy; an exception earlier leaves it
            // false, so the next call copies again.
            copyHistory.edit().putBoolean("copyed",true).commit();
        }
    }

    public interface onCopyOverListener{
        void copyOver();
    }

}
