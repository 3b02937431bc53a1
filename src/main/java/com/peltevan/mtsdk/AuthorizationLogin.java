/*
 * Runs an authorization login through an external companion app. SendDataToGulugulu packs a JSON
 * request carrying a fresh random request ID into a Base64 payload on a custom-scheme URI,
 * launches the companion app with it and closes the calling screen. tryLogin later receives the
 * reply Intent, decodes it the same way, and acts only if its request ID matches the stored one. A
 * matching reply with a usable token goes to MtCore's login; otherwise the SDK callback reports a
 * cancelled login. The request ID is a static field, so it is shared across instances between the
 * launch and the reply.
 */
package com.peltevan.mtsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.Utils;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationLogin {
    private Activity activity;
    /**
     * The package lookup throws NameNotFoundException when the companion app is absent, which
     * leaves packageInfo null, so false means not installed.
     */
    private boolean isAppInstalled() {
        PackageInfo packageInfo = null;
        Context context = activity.getBaseContext();
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo("cn.peltevan.gacha", 0);
        } catch (PackageManager.NameNotFoundException e) {
            MtCore.log.i("GuluSdk gulu app not exist");
        }
        return packageInfo != null;
    }

    public boolean isGuluguluInstalled() {
        return isAppInstalled();

    }

    /**
     * Builds len characters drawn with SecureRandom from the 62-character alphabet; nextInt(62)
     * yields 0 to 61, always a valid index, so a length of 20 gives 62^20 possible IDs.
     */
    private String getRandomString(int len) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int number = random.nextInt(62);
            sb.append(alphabet.charAt(number));
        }
        return sb.toString();
    }

    static String requestId;

    public  AuthorizationLogin(Activity activity) {
        this.activity = activity;
    }

    public void SendDataToGulugulu(Activity currActivity) {
        JSONObject jObject = new JSONObject();
        // A new ID replaces any pending one, so a reply to an earlier request will no longer match
        // in tryLogin.
        requestId = getRandomString(20);
        try {
            jObject.put("requestID",requestId);
            jObject.put("action","auth");
            jObject.put("appID",MtConfig.mtAppId);
            jObject.put("appRID",MtConfig.mtUserInfo.getRid());
            jObject.put("deviceID",Utils.getDeviceId(activity));
            jObject.put("appChannel",MtConfig.mtAppChannel);
        }catch (JSONException ex) {
            MtCore.log.e(ex);
        }
        // Set before launching so the core knows a companion-app authorization is under way.
        MtCore.isAuthLogin = true;
        MtCore.log.i("GuluSdk SendDataToGulugulu device id: " + Utils.getDeviceId(activity));
        String info = Base64.encodeToString(jObject.toString().getBytes(),Base64.DEFAULT);
        Uri uri = Uri.parse( "gulugulu://" + info );
        Intent intent = new Intent( Intent.ACTION_VIEW , uri );
        // Restricting the Intent to the companion app's package keeps other apps that handle the
        // same scheme from receiving the request.
        intent.setPackage("cn.peltevan.gacha");
        activity.startActivity(intent);
        currActivity.finish();
    }

    public void tryLogin(Intent data ,Context context){
        MtCore.log.i("GuluSdk tryLogin");

        try{

            String scheme = data.getScheme();

                if( scheme != null ){
                    Uri uri =data.getData();
                    // Drops the scheme plus the three characters of "://", leaving only the Base64
                    // payload that SendDataToGulugulu appended.
                    String encodedData = uri.toString().substring(scheme.length()+3);

                    String dataInfo = new String(Base64.decode( encodedData.getBytes(),Base64.DEFAULT));

                    JSONObject jData =new JSONObject( dataInfo );

                    // A reply whose requestID differs from the pending one is ignored; clearing
                    // the ID after a match means the same reply cannot be processed twice.
                    if (jData.getString("requestID").equals(requestId)){
                        requestId = "";
                        // The reply is in, so the game's next resume is not a cancelled auth.
                        MtCore.isRetrieve = true;
                        String loginToken = jData.getString("data");
                        /**
                         * 登陆失败
                         */
                        if (loginToken==null||loginToken.equals("null")||loginToken.equals("")){
                            MtCore.isRetrieve = false;
                            MtConfig.isLogin = false;
                            MtConfig.isLogining = false;
                            MTSDK._callback.onLogin(MTSDKCallback.LOGIN_CANCEL,"");
                        }else{
                            MtCore.log.i("GuluSdk authorization: login token received");

                            // The token is stored on the shared user info before the core login
                            // call, which receives the same token.
                            MtConfig.mtUserInfo.setLoginToken(loginToken);

                            MtConfig. mtUserInfo.setLt("0");
                            MtCore.instance().login( loginToken , context , 0 ,  null, null );
                        }
                    }
                }
        }catch (Exception e){
            MtCore.log.e(e);
            // Any failure, including bad Base64 or JSON, shows an error; this path casts context
            // to Activity, so callers must pass an Activity.
            HandleException.showSelfWrong((Activity) context , context.getResources().getString(ResUtil.getString("gulu_authorization_wrong")) , e.toString());
        }


    }
}
