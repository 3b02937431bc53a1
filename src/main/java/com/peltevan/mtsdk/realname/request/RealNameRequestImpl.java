/*
 * Sends the real-name check to the server. The login key, name and card id go into a JSON object,
 * and SignMaker turns that object and the REALNAME_FILL base url into a signed url. HttpUtil then
 * issues a GET. Only the HTTP status is judged here; the body is passed on unparsed.
 */
package com.peltevan.mtsdk.realname.request;

import android.util.Log;

import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameRequestImpl implements RealNameRequest {

    @Override
    public void realNameCheck(String userName, String userCardId, final NetCallBack callback) {
        String regUrl = HttpContants.getUrl(HttpContants.REALNAME_FILL);
        JSONObject data = new JSONObject();
        try {
            // MtConfig.mtUserInfo must be set before this runs, because the login key is read from
            // it.
            data.put("lk", MtConfig.mtUserInfo.getLk());
            data.put("realname", userName);
            data.put("identityno", userCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signed url is what carries the parameters, so the JSON object never becomes a
        // request body.
        String url = SignMaker.getSignUrl(data, regUrl, 1);
        // the signed url carries the login key and identity data, so only the base url is logged
        Log.d("mtsdk", "realNameCheck,url:" + regUrl);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                Log.d("mtsdk", "realNameCheck,url:httpCode:" + httpCode + ",response:" + response);
                // Status 200 forwards the body even when the server reports a rejection inside it;
                // every other status is reported as a network error.
                if (httpCode == 200) {
                    callback.onResponse(response);
                } else {
                    callback.onNetError();
                }
            }
        });

    }
}
