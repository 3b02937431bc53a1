/*
 * Runs HTTP GET, form POST, JSON POST, form PATCH and multipart file-upload requests with Apache
 * HttpClient, each on a new background thread, and hands the status code and body back through a
 * callback. Every request method defines a local Handler subclass created on the calling thread:
 * the worker stores code and result in that handler's fields and posts an empty message, so the
 * callback runs on the caller's Looper thread. Exceptions during a request arrive as ERROR with a
 * null body. The POST, JSON, PATCH and upload paths add the same three headers, a bearer token and
 * request id read from MtConfig plus a user agent built by getUserAgent from device, locale, time
 * zone, network and carrier data.
 */
package com.peltevan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.peltevan.mtsdk.model.MtConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class HttpUtil {

    /**
     * Status code passed to callbacks when a request throws instead of producing a response; the
     * body or stream is then null. Real HTTP statuses are positive, so it cannot clash with one.
     */
    public static final int ERROR = -1;

    /**
     * get请求
     *
     * @param url
     * @param handler
     */
    public static void get(final String url, final HttpResponseHandler handler) {

        // Bridges the worker thread and the caller: the no-argument Handler constructor binds it
        // to the Looper of the thread calling get, so that thread must have one, such as the main
        // thread. The message carries nothing itself; code and result travel in the fields.
        class ThreadHandler extends Handler {
            private int code;
            private String result;

            /**
             * Called from the worker once per request; stores the outcome, then posts message 0.
             * With a null callback nothing is posted, so handleMessage never dereferences a null
             * handler.
             */
            public void sendMessage(final int code, final String result) {
                this.code = code;
                this.result = result;

                if (handler != null) sendEmptyMessage(0);
            }

            @Override
            public void handleMessage(Message msg) {

                // Runs on the caller's thread. Only a JSONException from the callback is caught
                // and printed; any other exception thrown by onResponse propagates on that thread.
                try {
                    handler.onResponse(url, code, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final ThreadHandler threadHandler = new ThreadHandler();

        Thread mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Uses the client from HttpClientHelper and adds no headers, unlike the POST,
                // PATCH and upload methods.
                HttpGet httpRequest = new HttpGet(url);
                HttpResponse httpResponse;
                try {
                    httpResponse = HttpClientHelper.getHttpClient().execute(
                            httpRequest);

                    // The body is read fully into a String before posting. Non-2xx statuses are
                    // passed through with their body, not turned into ERROR.
                    if (handler != null) {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        threadHandler.sendMessage(code, EntityUtils
                                .toString(httpResponse.getEntity()));
                    }

                } catch (ClientProtocolException e) {
                    // Any failure, including one while reading the body, reports ERROR with a null
                    // result; the three catch blocks behave the same.
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (Exception e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                }
            }
        });
        // Returns at once; the callback fires later on the caller's Looper. The thread is not
        // kept, so the request cannot be joined or interrupted from here.
        mThread.start();

    }

    /**
     * get请求
     *
     * @param url
     * @param handler
     */
    public static void getInputSteam(final String url, final HttpResponseSteamHandler handler) {

        // Same handoff as in get, but it carries the raw response stream; in this method content
        // is only ever passed as null.
        class ThreadHandler extends Handler {
            private int code;
            private String content;
            private InputStream result;

            public void sendMessage(final int code, final InputStream resultSteam, final String content) {
                this.code = code;
                this.result = resultSteam;
                this.content = content;

                if (handler != null) sendEmptyMessage(0);
            }

            @Override
            public void handleMessage(Message msg) {

                try {
                    handler.onResponse(url, code, result, content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final ThreadHandler threadHandler = new ThreadHandler();

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpGet httpRequest = new HttpGet(url);
                HttpResponse httpResponse;
                try {
                    httpResponse = HttpClientHelper.getHttpClient().execute(
                            httpRequest);

                    if (handler != null) {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        HttpEntity entity = httpResponse.getEntity();
                        // Passes the unread entity stream instead of a String. It is not read or
                        // closed here, so the callback has to consume and close it on the caller's
                        // thread.
                        threadHandler.sendMessage(code, entity.getContent(), null);
                    }

                } catch (ClientProtocolException e) {
                    // On failure the callback gets ERROR with a null stream and null content.
                    threadHandler.sendMessage(ERROR, null, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    threadHandler.sendMessage(ERROR, null, null);
                    e.printStackTrace();
                } catch (Exception e) {
                    threadHandler.sendMessage(ERROR, null, null);
                    e.printStackTrace();
                }
            }
        });
        mThread.start();

    }

    /**
     * 提交post
     *
     * @param url
     * @param context
     * @param params
     * @param handler
     */
    public static void doPost(final Context context,final String url, final Map<String, String> params, final HttpResponseHandler handler) {

        // Same per-request handoff as in get: the fields hold the outcome and the empty message
        // triggers the callback on the caller's thread.
        class ThreadHandler extends Handler {
            private int code;
            private String result;

            public void sendMessage(int code, String result) {
                this.code = code;
                this.result = result;

                if (handler != null) sendEmptyMessage(0);
            }

            @Override
            public void handleMessage(Message msg) {

                try {
                    handler.onResponse(url, code, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final ThreadHandler threadHandler = new ThreadHandler();

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httppost;
                HttpResponse httpResponse;
                try {
                    // The body is built first. A null params map throws inside postForm, and that
                    // exception ends in the ERROR path below.
                    httppost = postForm(url, params);

                    // Token and request id are read from MtConfig when the worker runs. If
                    // MtConfig.mtUserInfo is null, the NullPointerException also leads to ERROR.
                    httppost.addHeader("X-Authorization", "Bearer " + MtConfig.GquanAccessToken);
                    httppost.addHeader("X-Request-ID", MtConfig.mtUserInfo.getRid());
                    httppost.addHeader("User-Agent", getUserAgent(context));

                    // Logs the request object and its request line (method, URI, protocol) under
                    // the tag mtsdk.
                    Log.i("mtsdk", "netWordssssss:" + httppost.toString() + ",sssss:" + httppost.getRequestLine().toString());

                    httpResponse = HttpClientHelper.getHttpClient().execute(httppost);

                    if (handler != null) {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        threadHandler.sendMessage(code, EntityUtils
                                .toString(httpResponse.getEntity()));
                    }
                } catch (ClientProtocolException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (Exception e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }
    /**
     * Posts a JSON string as the body with the same three headers as doPost and delivers the
     * response text to the handler on the caller's thread.
     */
    public static void doPostJson(final Context context,final String url, final String json, final HttpResponseHandler handler) {

        class ThreadHandler extends Handler {
            private int code;
            private String result;

            public void sendMessage(int code, String result) {
                this.code = code;
                this.result = result;

                if (handler != null) sendEmptyMessage(0);
            }

            @Override
            public void handleMessage(Message msg) {

                try {
                    handler.onResponse(url, code, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final ThreadHandler threadHandler = new ThreadHandler();

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httppost;
                HttpResponse httpResponse;
                try {
                    // postJson encodes json as UTF-8. The setHeader calls below replace any
                    // same-named header, fixing Accept and Content-type to application/json.
                    httppost = postJson(url, json);

                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");

                    httppost.addHeader("X-Authorization", "Bearer " + MtConfig.GquanAccessToken);
                    httppost.addHeader("X-Request-ID", MtConfig.mtUserInfo.getRid());
                    httppost.addHeader("User-Agent", getUserAgent(context));

                    httpResponse = HttpClientHelper.getHttpClient().execute(httppost);

                    if (handler != null) {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        threadHandler.sendMessage(code, EntityUtils
                                .toString(httpResponse.getEntity()));
                    }
                } catch (ClientProtocolException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (Exception e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Sends a PATCH with a UTF-8 url-encoded form body, using its own DefaultHttpClient instead of
     * the helper's client, and reports the result as doPost does.
     */
    public static void executeHttpPatch(final Context context,final String url, final Map<String, String> map, final HttpResponseHandler handler) {

        class ThreadHandler extends Handler {
            private int code;
            private String result;

            public void sendMessage(int code, String result) {
                this.code = code;
                this.result = result;

                if (handler != null) sendEmptyMessage(0);
            }

            @Override
            public void handleMessage(Message msg) {

                try {
                    handler.onResponse(url, code, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final ThreadHandler threadHandler = new ThreadHandler();

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Created per request so the finally block can shut its connection manager down
                // after the body has been read.
                HttpClient client = new DefaultHttpClient();
                HttpResponse httpPatchResponse;
                try {
                    // patchForm iterates the map without a guard, so a null map throws here and
                    // the request reports ERROR.
                    HttpPatch http = patchForm(url, map);

                    http.addHeader("X-Authorization", "Bearer " + MtConfig.GquanAccessToken);
                    http.addHeader("X-Request-ID", MtConfig.mtUserInfo.getRid());
                    http.addHeader("User-Agent", getUserAgent(context));
                    // Logs the request object under the tag "tag".
                    Log.i("tag", "url:" + http.toString());

                    httpPatchResponse = client.execute(http);
                    //调用HttpPatch的方法

                    if (handler != null) {
                        int code = httpPatchResponse.getStatusLine().getStatusCode();
                        threadHandler.sendMessage(code, EntityUtils
                                .toString(httpPatchResponse.getEntity()));
                    }

                } catch (ParseException e) {
                    // android.net.ParseException is caught on its own but handled like the other
                    // branches: ERROR with a null body.
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (Exception e) {
                    // Unlike the other branches, this one does not print the stack trace.
                    threadHandler.sendMessage(ERROR, null);
                } finally {
                    // Runs after the outcome is posted. Because the body is already a String,
                    // closing connections here does not affect what the callback sees.
                    client.getConnectionManager().shutdown();
                }
            }
        });

        mThread.start();
    }

    /**
     * PATCH request: reuses HttpPost's entity support and changes only the method name in the
     * request line.
     */
    public static class HttpPatch extends HttpPost {
        public HttpPatch(String url) {
            super(url);
        }

        @Override
        public String getMethod() {
            return "PATCH";
        }
    }

    /**
     * Turns the map into url-encoded form pairs. No charset is passed to UrlEncodedFormEntity,
     * unlike patchForm, which passes UTF-8. If setting the entity fails, the error is printed and
     * the request is returned without a body.
     */
    private static HttpPost postForm(String url, Map<String, String> params) {

        HttpPost httpost = new HttpPost(url);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // keySet is taken outside the try, so a null map throws to the caller rather than being
        // swallowed.
        Set<String> keySet = params.keySet();
        // An exception while copying pairs is swallowed, and the pairs collected so far are still
        // sent.
        try {
            for (String key : keySet) {
                nvps.add(new BasicNameValuePair(key, params.get(key)));
            }
        } catch (Exception e) {

        }


        try {
            httpost.setEntity(new UrlEncodedFormEntity(nvps));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception r) {
            r.printStackTrace();
        }


        return httpost;
    }

    /**
     * Wraps json in a UTF-8 StringEntity. A StringEntity can be read more than once, so converting
     * it back to text for the log below does not use up the body that execute sends. Entity errors
     * are printed and the request is returned without a body.
     */
    private static HttpPost postJson(String url, String json) {

        HttpPost httpost = new HttpPost(url);
        try {
            Log.i("mtsdk", "networResult654321:" + json);
            StringEntity entity = new StringEntity(json, "UTF-8");
            httpost.setEntity(entity);
            Log.i("mtsdk", "networResult123456:" + EntityUtils.toString(httpost.getEntity()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception r) {
            r.printStackTrace();
        }


        return httpost;
    }

    /**
     * Builds the same pairs as postForm but with an explicit UTF-8 charset and no guard around the
     * loop.
     */
    private static HttpPatch patchForm(String url, Map<String, String> params) {

        HttpPatch httpost = new HttpPatch(url);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        Set<String> keySet = params.keySet();

        for (String key : keySet) {
            nvps.add(new BasicNameValuePair(key, params.get(key)));
        }

        try {
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return httpost;
    }

    /**
     * Uploads the file at filepath as a multipart body and reports the response like the other
     * methods. Here the response body is read into a String even when handler is null.
     */
    public static void SubmitPost(final Context context, final String url, final String filepath, final HttpResponseHandler handler) {

        class ThreadHandler extends Handler {
            private int code;
            private String result;

            public void sendMessage(int code, String result) {
                this.code = code;
                this.result = result;

                if (handler != null) sendEmptyMessage(0);
            }

            @Override
            public void handleMessage(Message msg) {

                try {
                    handler.onResponse(url, code, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final ThreadHandler threadHandler = new ThreadHandler();

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses a private client rather than the helper's one, so the finally block can
                // shut it down.
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost(url);
                    httppost.addHeader("X-Authorization", "Bearer " + MtConfig.GquanAccessToken);
                    httppost.addHeader("X-Request-ID", MtConfig.mtUserInfo.getRid());
                    httppost.addHeader("User-Agent", getUserAgent(context));


                    // Two parts are sent: "file" carries the file's contents, and "filename"
                    // always carries the fixed text photo.jpg, whatever name filepath has.
                    FileBody fileBody = new FileBody(new File(filepath));
                    StringBody fileNameBody = new StringBody("photo.jpg");

                    // 上传的参数部分，可继续添加
                    MultipartEntity reqEntity = new MultipartEntity();
                    reqEntity.addPart("file", fileBody);
                    reqEntity.addPart("filename", fileNameBody);

                    httppost.setEntity(reqEntity);

                    HttpResponse response = null;
                    // 发起请求 并返回请求的响应

                    response = httpclient.execute(httppost);

                    int statusCode = response.getStatusLine().getStatusCode();
                    final HttpEntity resEntity = response.getEntity();
                    // Reads the whole body before deciding whether to notify, so the entity is
                    // always consumed.
                    String content = EntityUtils.toString(resEntity);

                    if (handler != null) {
                        threadHandler.sendMessage(statusCode, content);
                    }
                } catch (ParseException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } catch (Exception e) {
                    threadHandler.sendMessage(ERROR, null);
                    e.printStackTrace();
                } finally {
                    // Shutdown failures are ignored so they cannot replace the outcome already
                    // posted.
                    try {
                        httpclient.getConnectionManager().shutdown();
                    } catch (Exception ignore) {
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * UserAgent   GuluGulu/SDK[/appId] (Android/3.1.1; [制造商] / [手机型号] / [android系统信息]; [当前语言] ; [当前时区]; [网络类型]; [运营商 (MCC/MNC)])
     *
     * @param context 应用上下文对象
     * @return 格式化后用户代理值
     */
    public static String getUserAgent(Context context) {
        // Builds a value such as GuluGulu/SDK/app1 (Android/3.1.1; maker/model/buildId; en;
        // +08:00; 2; 123/45). The /appId segment is left out when MtConfig.mtAppId is null or
        // empty.
        StringBuilder ua = new StringBuilder();
        ua.append("GuluGulu");
        ua.append("/" + "SDK");
        if (!TextUtils.isEmpty(MtConfig.mtAppId)) {
            ua.append("/" + MtConfig.mtAppId);
        }
        ua.append(" (Android/3.1.1; ");
        ua.append(Build.MANUFACTURER);
        ua.append("/");
        ua.append(Build.MODEL);
        ua.append("/");
        ua.append(Build.ID);
        ua.append("; ");
        // Language code of the app's configured locale, not of the device as a whole.
        ua.append(context.getResources().getConfiguration().locale.getLanguage());
        ua.append("; ");
        ua.append(getCurrentTimeZone());
        ua.append("; ");
        // Appended as the numeric code from getCurrentNetType, not a name.
        ua.append(getCurrentNetType(context));
        ua.append("; ");
        ua.append(getMCCMNC(context));
        ua.append(")");

        return ua.toString();
    }

    /**
     * @return 带符号的时区
     */
    public static String getCurrentTimeZone() {
        // Uses the raw offset, so daylight saving time is not reflected. The result is a sign,
        // two-digit hours, a colon and two-digit minutes, with no GMT prefix.
        return createGmtOffsetString(false, true, TimeZone.getDefault()
                .getRawOffset());
    }

    public static String createGmtOffsetString(boolean includeGmt,
                                                boolean includeMinuteSeparator, int offsetMillis) {
        // Integer division drops seconds. The sign is taken once and the magnitude is split into
        // hours and minutes. Example: -12600000 ms gives -210 minutes, so the sign is '-', 210/60
        // = 3 and 210%60 = 30. With the separator that yields -03:30, or GMT-03:30 when includeGmt
        // is true.
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        // A capacity of 9 fits the longest form, GMT+HH:MM.
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads value with zeros to count digits: (2, 3) appends 03 and (2, 30) appends 30. A
     * value with more digits than count is appended whole. Callers here pass only non-negative
     * magnitudes.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * Maps the active network to a small code: 0 for none, 2 for Wi-Fi, 3, 4 or 5 for the listed
     * mobile subtypes, and 9 for any other mobile subtype or network type.
     */
    public static int getCurrentNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = null;
        try {
            // If the lookup throws, the error is logged, activeNetInfo stays null and the result
            // is 0.
            activeNetInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.e("utils", e.toString());
        }
        int netType = 0;
        if (activeNetInfo == null) {
            netType = 0;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = 2;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int mobileSubtype = activeNetInfo.getSubtype();
            switch (mobileSubtype) {
                case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                    netType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                    netType = 4;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                    netType = 5;
                    break;
                default:
                    netType = 9;
            }
        } else {
            netType = 9;
        }
        return netType;
    }

    /**
     * 移动国家码（MCC）+移动网络码（MNC）
     *
     * @param context
     * @return
     */
    private static String getMCCMNC(Context context) {
        // Default returned when the subscriber id is unavailable, empty, shorter than five
        // characters or cannot be split.
        String strMCCMNC = "000/00";
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String imsi = null;
        try {
            // getSubscriberId can throw, for example a SecurityException when the permission is
            // missing. The error is only logged and the default is kept.
            imsi = telManager.getSubscriberId();
        } catch (Exception e) {
            Log.e("utils", e.toString());
        }
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.length() < 5) {
                strMCCMNC = "000/00";
            } else {
                // Takes the first three characters as MCC and the next two as MNC. For example, an
                // id starting 12345 gives 123/45.
                try {
                    String mcc = imsi.substring(0, 3);
                    String mnc = imsi.substring(3, 5);
                    strMCCMNC = mcc + "/" + mnc;
                } catch (Exception e) {
                    e.printStackTrace();
                    strMCCMNC = "000/00";
                }
            }
        }
        return strMCCMNC;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and closes the input. The bytes
     * are then converted with the platform default charset.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // 讀取訊息
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String content = os.toString();// 转换为字符串
        os.close();
        return content;
    }

}
