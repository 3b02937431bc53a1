/*
 * Runs a full-screen dialog for posting a titled message with a screenshot attached. Creating the
 * view starts a background capture that tries Unity, then Cocos, then a direct screen grab; a
 * captured bitmap is resized, saved to the gallery and shown through setImageByShotScreenThread
 * and setScreenshot. The bitmap, its file path and the live instance are static fields, so other
 * screens such as the mosaic editor and the capture callbacks read and write the same state.
 * Sending validates the form, then calls jump2GRing; its success callback uploads the (optionally
 * watermarked) image, posts the topic with the returned mediaId, and finally opens the forum and
 * dismisses.
 */
package com.peltevan.mtsdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func0;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.PhotoMarkUtil;
import com.peltevan.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static callbacks reach the shown instance through self, which onCreate sets to the newest
 * instance.
 */
public class SharePictureActivity extends DialogFragment {

    /**
     * Shown when a send starts; hidden by the first jump2GRing callback, by postFailure and
     * postSuccess, and after the image upload response.
     */
    private Dialog _loadingDialog;
    public static SharePictureActivity self = null;

    /**
     * Static, so the null checks in the send, mosaic and onResume paths all read the same picture;
     * the close-image listener sets it back to null.
     */
    protected static Bitmap screenShoot = null;//保存屏幕截图
    /**
     * File path that postTopic uploads; set by setScreenshot and replaced by the watermarked
     * copy's path when watermarking succeeds.
     */
    private static String imagePath = null;
    private ImageButton closeImageButton = null;//删除按钮
    private ImageView screenImageView = null;//展示屏幕截图
    private ImageView rectangleImageView = null;//加号按钮

    protected MTPLog log;

    private MTClickListener onCloseClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Hands the root view to the close-image listener's onClick so the stored picture
            // state is cleared before the dialog closes.
            onCloseImageClickListener.onClick(getView());

            dismiss();
        }
    };

    private MTClickListener onrRectangleImageViewClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {

            // The close button is visible exactly while a picture is set, so the album chooser
            // opens only when there is no picture yet.
            if (!closeImageButton.isShown()) {
                Intent intent = new Intent(self.getActivity(), AlbumChooseActivity.class);
                startActivity(intent);
            }
        }


    };

    /**
     * Checks run in order: guest user, raw title equal to "", no picture, then checkForm on the
     * trimmed title. A title of three spaces passes the raw check but trims to empty, so checkForm
     * shows the not-null tip.
     */
    private MTClickListener onSendClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            log.i("onSendClickListener");
            String title = titleEditText.getText().toString().trim();
            if (MtCore.instance().isGuest()) {
                midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule0")), 250);
            } else if (titleEditText.getText().toString().equals("")) {
                midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule1")), 250);
            } else if (screenShoot == null) {
                midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule2")), 250);
            } else if (checkForm(title)) {
                // The three Func0 callbacks go in order: the first hides the loading dialog, the
                // second starts the upload, the third reports failure; when each runs is decided
                // by jump2GRing.
                _loadingDialog.show();
                try {
                    MtCore.instance().jump2GRing(getActivity(), new Func0() {
                        @Override
                        public Object call() {
                            _loadingDialog.hide();
                            return null;
                        }
                    }, new Func0() {
                        @Override
                        public Object call() {
                            Log.i("tag", "jump2GRingSuccess");
                            postTopic();
                            return null;
                        }
                    }, new Func0() {
                        @Override
                        public Object call() {
                            Log.i("tag", "jump2GRingFail");
                            postFailure();
                            return null;
                        }
                    },true);

                } catch (Exception e) {
                    Log.i("tag", "jump2GRingException");
                    postFailure();
                    log.e(e);
                }

            }
        }
    };

    /**
     * Only a tap made while there is no picture sets it back to false, so the mosaic editor opens at
     * most once per instance.
     */
    protected Boolean isPaintClicked = false;

    private MTClickListener onMosaicClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (!isPaintClicked) {
                isPaintClicked = true;
                log.i("onMosaicClickListener");

                if (screenShoot != null) {
                    // The picture is passed to the mosaic editor through its static field before
                    // the editor is launched.
                    ScreenShootActivity.screenshoot = screenShoot;
                    v.getContext().startActivity(new Intent(v.getContext(), ScreenShootActivity.class));
                }else {
                    // Resetting the flag lets a later tap retry once a picture exists.
                    isPaintClicked = false;
                    midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule2")), 250);
                }
            }

        }
    };

    private MTClickListener onCloseImageClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Posting to the image view runs the reset on the UI thread; with screenShoot null,
            // send and mosaic reject until a new picture arrives, and the placeholder drawable is
            // restored.
            screenImageView.post(new Runnable() {
                @Override
                public void run() {
                    log.i("onCloseImageClickListener");
                    screenShoot = null;
                    closeImageButton.setVisibility(View.INVISIBLE);
                    rectangleImageView.setVisibility(View.VISIBLE);
                    screenImageView.setImageResource(ResUtil.getDrawable("tupian"));
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Full-screen theme without a title bar, so the dialog covers the whole host screen.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            self = this;
            log = MTPLog.getInstance();
            // If any step here throws, the error is shown and the host activity is finished.
            _loadingDialog = Hug.createLoadingDialog(getActivity());
        } catch (Exception e) {
            HandleException.showWrong(this.getActivity(), e.toString());
            e.printStackTrace();
            try {
                getActivity().finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    private EditText etPostContent;
    private EditText titleEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {

            Context context = inflater.getContext();

            // ResUtil is initialised with the inflater's context before the name-based resource
            // lookups below.
            ResUtil.init(context);

            view = inflater.inflate(ResUtil.getLayout("mtp_float_create_post"), container);

            //create title
            TextView tvTitle = new TextView(context);
            ViewGroup.LayoutParams lpTitle = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvTitle.setLayoutParams(lpTitle);
            tvTitle.setTextColor(getResources().getColor(ResUtil.getColor("container_title")));
            // The pixel dimension is converted back to a dp number and then applied in sp units.
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Utils.px2dip(context, getResources().getDimension(ResUtil.getDimen("mtp_text_container_title_normal"))));
            tvTitle.setText(getString(ResUtil.getString("mtp_content_title_user_center_post")));

            RelativeLayout rlTitleCenter = view
                    .findViewById(ResUtil.getId("rl_title_center"));
            rlTitleCenter.addView(tvTitle);
            TextView tvOp = view.findViewById(ResUtil.getId("tv_operate"));

            etPostContent = view.findViewById(ResUtil.getId("sendEditText"));
            titleEditText = view.findViewById(ResUtil.getId("titleEditText"));
            closeImageButton = view.findViewById(ResUtil.getId("closeImageButton"));
            screenImageView = view.findViewById(ResUtil.getId("screenImageView"));
            rectangleImageView = view.findViewById(ResUtil.getId("rectangleImageView"));

            // but_back closes the dialog while but_close is wired to sending.
            view.findViewById(ResUtil.getId("but_back")).setOnClickListener(onCloseClickListener);
            view.findViewById(ResUtil.getId("but_close")).setOnClickListener(onSendClickListener);
            view.findViewById(ResUtil.getId("but_mosaic")).setOnClickListener(onMosaicClickListener);

            closeImageButton.setOnClickListener(onCloseImageClickListener);
            rectangleImageView.setOnClickListener(onrRectangleImageViewClickListener);

            // Starts in the no-picture state; setScreenshot makes the button visible once a
            // capture arrives.
            closeImageButton.setVisibility(View.INVISIBLE);

            view.findViewById(ResUtil.getId("iv_close")).setVisibility(View.GONE);
            tvOp.setVisibility(View.VISIBLE);
            tvOp.setText(getString(ResUtil.getString("mtp_user_center_button_text_post")));

            // The capture is requested only after the image views are bound, because its result is
            // written into screenImageView.
            startScreenShot();

        } catch (Exception e) {
            HandleException.showWrong(this.getActivity(), e.toString());
            e.printStackTrace();
            try {
                getActivity().finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            view = null;
        }

        return view;
    }

    /**
     * Runs on a new thread and falls through three capture routes, each tried only when the
     * previous one throws. Only the last route hands a bitmap to setImageByShotScreenThread here;
     * the Unity and Cocos routes just ask the engine side to capture.
     */
    private void startScreenShot() {

        Thread shotThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //try unity
                try {
                    Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                    Method UnitySendMessage = UnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
                    // UnitySendMessage is static, so the receiver is null; it targets the
                    // MtScreenShoot object's doScreenShoot method with an empty argument.
                    UnitySendMessage.invoke(null, "MtScreenShoot", "doScreenShoot", "");

                } catch (Throwable e) {
                    log.e(e);

                    try {
                        //try cocos
                        Class<?> Cocos2dxGLSurfaceView = Class.forName("org.cocos2dx.lib.Cocos2dxGLSurfaceView");
                        Method Cocos2dxGLSurfaceView_getInstance = Cocos2dxGLSurfaceView.getDeclaredMethod("getInstance");
                        Object Cocos2dxGLSurfaceView_Instance = Cocos2dxGLSurfaceView_getInstance.invoke(null);
                        Method Cocos2dxGLSurfaceView_queueEvent = Cocos2dxGLSurfaceView.getMethod("queueEvent", Runnable.class);

                        // The queued runnable runs on the Cocos GL thread, where the engine's
                        // frame can be read.
                        Cocos2dxGLSurfaceView_queueEvent.invoke(Cocos2dxGLSurfaceView_Instance, new Runnable() {
                            @Override
                            public void run() {
                                ScreenShootListener.doScreenShoot(self.getActivity());
                            }
                        });

                    } catch (Throwable e1) {
                        log.e(e1);

                        // The direct grab reads the host's views, so it is moved to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setImageByShotScreenThread(Utils.takeScreenShot(getActivity()));
                            }
                        });
                    }

                }
            }
        });


        shotThread.start();

    }

    /**
     * Returns null when the file does not exist or decoding throws; the exception is discarded.
     */
    private Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    private void postTopic() {
        // Nothing is uploaded unless MtConfig.isShowG is true.
        if (MtConfig.isShowG) {
            //上传水印
            Bitmap mark = BitmapFactory.decodeResource(getActivity().getResources(), ResUtil
                    .getDrawable("water_mark"));

            File original = new File(imagePath);
            // The watermarked copy is written as upload.jpg beside the original screenshot file.
            String newPath = original.getParentFile().getAbsolutePath() + "/upload.jpg";

            boolean result = PhotoMarkUtil.createWaterMaskImage(imagePath,
                    mark, newPath);
            Log.i("mtsdk", "PhotoMarkUtil:" + newPath + ",result:" + result);
            // If watermarking fails, the original unmarked file is uploaded instead.
            if (result) {
                imagePath = newPath;
            }

            HttpUtil.SubmitPost(getActivity(), HttpContants.getGUrl(HttpContants.UPLOAD_IMG),
                    imagePath, new HttpResponseHandler() {
                        @Override
                        public void onResponse(String url, int httpCode, String response) throws JSONException {
                            log.i("network::response,url: " + url);
                            log.i("network::response,httpCode:" + httpCode);
                            log.i("network::response,response:" + response);

                            // Codes below 200 show the network-failure dialog, 200 reads
                            // data.mediaId and posts the topic, and 400 or above shows the server
                            // message; codes from 201 to 399 show nothing.
                            if (httpCode < 200) {
                                showMTDialog("", getString(ResUtil.getString
                                                ("tips_network_connection_failure")), "",
                                        null);
                            }
                            if (httpCode == 200) {
                                JSONObject jObject = new JSONObject(response);
                                JSONObject dataObj = jObject.getJSONObject("data");
                                String meidaId = dataObj.getString("mediaId");
                                postTopicData(meidaId);
                            } else if (httpCode >= 400) {
                                JSONObject jObject = new JSONObject(response);
                                String errmsg = jObject.getString("message");
                                String msg = "error";
                                try {
                                    // The server message is URL-decoded as UTF-8; if decoding
                                    // throws, the text "error" is shown.
                                    msg = URLDecoder.decode(errmsg, "UTF-8");
                                } catch (Exception e) {

                                }

                                showMTDialog("", msg, "", null);

                            }
                            _loadingDialog.hide();
                        }
                    });
        }

    }

    /**
     * Second network step; it needs the mediaId returned by the image upload, so it runs only
     * after that upload answers 200.
     */
    private void postTopicData(String meidaId) {
        Log.i("mtsdk", "network::topic::" + meidaId);
        String title = titleEditText.getText().toString().trim();
        String content = etPostContent.getText().toString().trim();
        // The JSON is built by hand, and JSONObject.quote escapes each value, so a title He said
        // "hi" is sent as "He said \"hi\"".
        String data = "{\"title\":" + JSONObject.quote(title) + ",\"imageIds\":[" + JSONObject.quote(meidaId) + "],\"textContent\":" + JSONObject.quote(content) + "}";

        // The topic is posted to the forum named by MtConfig.forumId, the same forum postSuccess
        // opens.
        HttpUtil.doPostJson(getActivity(), HttpContants.sendTopic(MtConfig.forumId), data, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::topic::response,url: " + url);
                log.i("network::topic::response,httpCode:" + httpCode);
                log.i("network::topic::response,response:" + response);

                if (httpCode < 200) {
                    showMTDialog("", getString(ResUtil.getString
                                    ("tips_network_connection_failure")), "",
                            null);
                }
                // Only a 200 reaches postSuccess, which hides the loading dialog; the other
                // branches mirror the upload handler.
                if (httpCode == 200) {
                    postSuccess();
                } else if (httpCode >= 400) {
                    JSONObject jObject = new JSONObject(response);
                    String errmsg = jObject.getString("message");
                    String msg = "error";
                    try {
                        msg = URLDecoder.decode(errmsg, "UTF-8");
                    } catch (Exception e) {

                    }

                    showMTDialog("", msg, "", null);

                }

            }

        });
    }

    /**
     * Hides the loading dialog, opens the forum the topic was posted to, then closes this dialog;
     * any exception is shown to the user instead.
     */
    private void postSuccess() {
        _loadingDialog.hide();
        try {

            MtCore.instance().getGRing(getActivity(), MtConfig.forumId);

            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(getActivity(), e.toString());
        }

    }

    private void postFailure() {
        _loadingDialog.hide();
        // Failure is reported as a short toast; the form keeps its contents so the user can retry.
        midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule3")), Toast.LENGTH_SHORT);
    }

    /**
     * Returns true only for a non-empty trimmed title whose Utils.getWordCount is at least 4; each
     * rejection shows its own toast.
     */
    private boolean checkForm(String title) {
        if (TextUtils.isEmpty(title)) {
            midToast(getString(ResUtil.getString
                    ("tips_post_title_valid_text_not_null")), 250);
            return false;
        } else {
            log.i("title length: " + Utils.getWordCount(title));
            if (Utils.getWordCount(title) < 4) {
                midToast(getString(ResUtil.getString
                        ("tips_post_title_valid_text_limit")), 250);

                return false;
            }
            return true;
        }
    }

    /**
     * Static so capture code without a reference to this fragment can deliver a bitmap; it does
     * nothing when no instance exists or the bitmap is null, and posts the work to the UI thread.
     */
    public static void setImageByShotScreenThread(final Bitmap bitmap) {
        if (self != null && bitmap != null) {
            self.screenImageView.post(new Runnable() {
                @Override
                public void run() {
                    int ruleSize = 1000000;
                    int picSize = bitmap.getHeight() * bitmap.getWidth();

                    MtCore.log.i("picSize =" + picSize);

                    // scale so the picture has about ruleSize pixels
                    float ratio = (float) Math.sqrt((float) ruleSize / picSize);

                    Bitmap newBitmap = Utils.BitmapChange(bitmap, ratio);

                    // The resized bitmap is saved first, and the path that save leaves in
                    // MosaicView.savedPath becomes the upload path.
                    MosaicView.saveImageToGallery(self.getActivity(), newBitmap);
                    self.setScreenshot(newBitmap, MosaicView.savedPath);
                }
            });
        }
    }

    void midToast(String str, int showTime) {
        try {
            Toast.makeText(this.getActivity(), str, showTime).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the static picture and path, then switches the views to the picture-present state
     * that the send, mosaic and rectangle listeners check.
     */
    public void setScreenshot(Bitmap bitmap, String path) {
        this.imagePath = path;
        this.screenShoot = bitmap;
        this.screenImageView.setImageBitmap(screenShoot);
        this.screenImageView.setVisibility(View.VISIBLE);
        this.closeImageButton.setVisibility(View.VISIBLE);
        this.rectangleImageView.setVisibility(View.INVISIBLE);
        this.closeImageButton.setClickable(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Signals the SDK's onPause while this dialog is in the foreground, and onPause below
        // signals onResume when it leaves.
        MTSDK.getInstance().onPause(getActivity());

        // Re-syncs the views on return from the mosaic editor or album chooser, because
        // screenShoot may have changed while this dialog was hidden.
        rectangleImageView.setVisibility(screenShoot != null ? View.INVISIBLE : View.VISIBLE);
        if (screenShoot != null)
            screenImageView.setImageBitmap(screenShoot);
    }

    @Override
    public void onPause() {
        super.onPause();

        MTSDK.getInstance().onResume(getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("tag", "onHiddenChanged:" + hidden);
    }

    /**
     * An empty button text falls back to the common confirm string; the content and funcYes are
     * passed on unchanged.
     */
    public void showMTDialog(String title, String content, String butText, Runnable funcYes) {
        String t = TextUtils.isEmpty(title) ? getString(ResUtil.getString("tips_common_title")) : title;
        String s = TextUtils.isEmpty(butText) ? getString(ResUtil.getString("tips_common_confirm_sure_but_text")) : butText;
        MtCore.instance().showDialog(getActivity(), content, s, false, funcYes);
    }

}
