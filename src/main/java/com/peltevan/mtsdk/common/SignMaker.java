package com.peltevan.mtsdk.common;

import android.net.Uri;

import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Turns request data into a signed GET URL. The fields are sorted by name, joined as
 * "name=value&..." and the secret appended; the MD5 of that is sent as "sign". The secret is the
 * app key (mode 0, INIT), the ik from INIT or login (mode 1), or the bk from login (mode 2, billing).
 */
public class SignMaker {
    public static String getSignUrl(JSONObject data, String baseUrl, int mode) {
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder plain = new StringBuilder();
        Uri.Builder url = Uri.parse(baseUrl).buildUpon();
        for (String key : keys) {
            String value = data.optString(key);
            plain.append(plain.length() == 0 ? "" : "&").append(key).append('=').append(value);
            url.appendQueryParameter(key, value);
        }
        String secret = mode == 0 ? MtConfig.mtAppKey
                : mode == 1 ? MtConfig.mtUserInfo.getIk() : MtConfig.mtUserInfo.getBk();
        url.appendQueryParameter("sign", Utils.MD5(plain + secret));
        return url.build().toString();
    }
}
