/*
 * Runs a set-nickname form in the user-center activity. On save, the trimmed text is validated,
 * the root's loading dialog is shown, and the name is sent as a PATCH only when MtConfig.isShowG
 * is true; when MtCore reports no authentication yet, its gAuth step runs first. The nickname and
 * the jump2G flag taken from the arguments are static fields, shared by all instances of the
 * fragment, and onFragmentCreate resets the name to empty. A 200 answer copies nickname and role
 * into the user info, opens the forum for MtConfig.forumId when jump2G is set, and finishes the
 * activity. A 422 or any other status at 200 or above shows the server's message in the error
 * holder.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func0;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.Utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置昵称
 */
public class MTPSetNickNameFragment extends BaseFragment {

    private LinearLayout errorHolder;
    private TextView tvError;
    private EditText etNickName;
    private Button btnSave;

    private MTPLog log = MTPLog.getInstance();
    private Dialog loadingDialog;

    /**
     * Static; set from the arguments in initData and read in setSuccess, and when a fragment has
     * no arguments the value left by an earlier read is kept.
     */
    private static boolean jump2G;
    /**
     * Static; filled from the text field on save and read by setNickName, which may run later from
     * the gAuth success callback, so the value carries over from the click to the request.
     */
    private static String nickName;

    /**
     * 返回事件
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Acts only while the fragment is resumed and attached; otherwise the tap is ignored.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    /**
     * 关闭事件
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Finishes the whole activity, under the same resumed-state guard.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

    /**
     * Must run before initData and initEvent, since initEvent uses the btnSave it assigns.
     */
    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        RelativeLayout title = view.findViewById(
                ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        MTPUsercenterRootAty mtpUsercenterRootActivity = (MTPUsercenterRootAty) root;

        title.addView(mtpUsercenterRootActivity.setBoxTitle("mtp_content_title_user_center_set_nickname", view.getContext()));

        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        etNickName = view.findViewById(ResUtil.getId("et_nickname"));
        btnSave = view.findViewById(ResUtil.getId("but_save"));

        //获取焦点，输入框自动呼出键盘
        ((MTPUsercenterRootAty) root).focusAndShowInput(etNickName);

        //返回按钮
        view.findViewById(ResUtil.getId(componentBackName))
                .setOnClickListener(onBackEvt);

        //关闭按钮
        view.findViewById(ResUtil.getId(componentCloseName))
                .setOnClickListener(onCloseEvt);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();
            // Each creation starts from an empty name; the real value is set only on save.
            nickName = "";
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater,
                                        @Nullable ViewGroup container,
                                        @Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreateView");
            View view = inflater.inflate(
                    ResUtil.getLayout("mtp_usercenter_fragment_set_nickname"), container, false);

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    root.onTouchEvent(motionEvent);
                    return false;
                }
            });

            initView(view);
            initData();
            initEvent();

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();

            return null;
        }
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        initData();
    }

    @Override
    protected void onFragmentClick(View view) {
        // Compares the view object itself, so only the btnSave instance bound in initView matches.
        if (view == btnSave) {
            nickName = etNickName.getText().toString().trim();
            // An empty or all-whitespace name gets its own message before the length rules run.
            if (TextUtils.isEmpty(nickName)) {
                ((MTPUsercenterRootAty) root).showError(
                        errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule15")));

                return;
            }

            if (!validNickNameRule(nickName)) {
                return;
            }

            // Shown before the possible gAuth round trip; the success callback continues into
            // setNickName, and the failure callback only hides the dialog.
            loadingDialog.show();

            // When not yet authenticated, gAuth receives two callbacks: the first sends the
            // nickname, the second only hides the loading dialog.
            if (!MtCore.instance().gAuthenticated()) {
                MtCore.instance().gAuth(((MTPUsercenterRootAty) root).getContext(), new Func0() {
                    @Override
                    public Object call() {
                        setNickName();
                        return null;
                    }
                }, new Func0() {
                    @Override
                    public Object call() {
                        loadingDialog.hide();
                        return null;
                    }
                });
            } else {
                setNickName();
            }
        }
    }

    @Override
    protected void initData() {
        // Only jump2G is read, and onFragmentResume re-reads it each time.
        Bundle receiveArgs = getArguments();
        if (receiveArgs != null) {
            jump2G = receiveArgs.getBoolean("jump2G");
            log.i("jump2G->" + jump2G);
        }
    }

    @Override
    protected void initEvent() {
        btnSave.setOnClickListener(this);
    }

    /**
     * 昵称规则
     */
    private boolean validNickNameRule(String nickName) {
        log.i("nick name length: " + nickName.length());
        // A name shorter than 2 characters is rejected with its own message before the count below
        // is taken.
        if (nickName.length() < 2) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule18")));
            return false;
        }

        // Both checks below reject the same range with the same message: a count below 2 or above
        // 12 fails, so 2 and 12 pass while 13 fails.
        int wordCount = Utils.getWordCount(nickName);
        log.i("wordCount: " + wordCount);
        if (wordCount == nickName.length() && (wordCount < 2 || wordCount > 12)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule19")));
            return false;
        }

        if ((wordCount < 2 || wordCount > 12)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule19")));
            return false;
        }

        return true;
    }

    /**
     * 设置昵称
     */
    private void setNickName() {
        // The request goes out only when MtConfig.isShowG is true; otherwise nothing is sent and
        // no response handler runs.
        if (MtConfig.isShowG) {
            Map<String, String> map = new HashMap<>();
            // The static nickname, already trimmed and validated, is the only field of the PATCH
            // body.
            map.put("nickname", nickName);

            HttpUtil.executeHttpPatch(root, HttpContants.getGUrl(HttpContants.G_SET_NICKNAME), map, new HttpResponseHandler() {

                @Override
                public void onResponse(String url, int httpCode, String response) throws JSONException {
                    log.i("network::response," + "url: " + url);
                    log.i("network::response," + "httpCode:" + httpCode);
                    log.i("network::response," + "response:" + response);

                    // Hidden first, so every branch below leaves the dialog closed.
                    loadingDialog.hide();

                    // A status below 200 is treated as a connection failure without parsing;
                    // anything else is parsed as JSON, and a body that is not JSON throws
                    // JSONException out of onResponse.
                    if (httpCode < 200) {
                        ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    } else {
                        JSONObject data = new JSONObject(response);
                        if (httpCode == 200) {//设置成功
                            // On 200 the data object must hold both nickname and role, since
                            // getString throws if either is missing.
                            JSONObject userInfo = data.getJSONObject("data");
                            String nickname = userInfo.getString("nickname");
                            String role = userInfo.getString("role");
                            setSuccess(nickname, role);
                        } else if (httpCode == 422) {//设置失败
                            JSONObject erData = data.getJSONObject("data");
                            // On 422 the message comes from data.nickname, URL-decoded as UTF-8;
                            // if decoding fails, the literal "error" is shown instead.
                            String errmsg = erData.getString("nickname");
                            String errStr = "error";
                            try {
                                errStr = URLDecoder.decode(errmsg, "UTF-8");
                            } catch (Exception e) {

                            }
                            setFailure(errStr);
                        } else {
                            String errStr = "error";
                            try {
                                // Any other status uses the top-level message, decoded the same
                                // way, with "error" as the fallback.
                                errStr = URLDecoder.decode(data.getString("message"), "UTF-8");
                            } catch (Exception e) {

                            }
                            setFailure(errStr);
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置成功
     */
    private void setSuccess(String nickname, String role) {
        try {
            // Failure only when both are empty; one non-empty value is enough to store both values
            // and finish.
            if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(role)) {
                log.d("set nickname failure.");
                ((MTPUsercenterRootAty) root).showError(
                        errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule16")));
            } else {
                ((MTPUsercenterRootAty) root).getGuluUserInfo().setNickName(nickname);
                ((MTPUsercenterRootAty) root).getGuluUserInfo().setRole(role);

                if (jump2G) {
                    // The forum is opened before the activity finishes, using the activity's
                    // context.
                    MtCore.instance().getGRing(((MTPUsercenterRootAty) root).getContext(), MtConfig.forumId);
                }

                root.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(root, e.toString());
        }
    }

    /**
     * 设置失败
     */
    private void setFailure(String errorStr) {
        // A message wrapped in one pair of square brackets is shown without them, for example
        // "[taken]" becomes "taken"; text that does not both start with "[" and end with "]" is
        // unchanged.
        if (!TextUtils.isEmpty(errorStr)) {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, errorStr.replaceAll("^\\[(.*)\\]$", "$1"));
        } else {
            ((MTPUsercenterRootAty) root).showError(
                    errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule16")));
        }
    }
}
