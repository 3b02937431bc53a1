/*
 * Shows the outcome of a user-center operation and decides what its confirm button does next.
 * initData reads the fragment arguments (result text, a source tag, a flag and gamePay), maps the
 * source tag to a type number and then to a title resource, and sets the result text and icon. The
 * confirm handler checks gamePay first, then mailBind. It either finishes the host activity, sends
 * a mail check request that updates the stored mail before jumping to the main fragment, or jumps
 * there directly. initData runs both while the view is created and on every resume, so initView
 * must have bound the views before it.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中心模块相关流程结果通知片段
 */
public class MTPNotifyFragment extends BaseFragment {

    /**
     * Shared logger instance, the same object for every fragment that asks for it.
     */
    private MTPLog log = MTPLog.getInstance();

    //region ui focus

    private RelativeLayout rlTitle;
    private ImageView ivICON;
    private TextView tvResult;
    private Button btnSure;

    //endregion

    //region extra

    private boolean gamePay, mailBind;

    //endregion

    //region listener

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Acts only with a host activity and while the fragment is resumed, so taps that
            // arrive during a transition are ignored.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) ((MTPUsercenterRootAty) root).goBack();
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Close finishes the whole host activity, not just this fragment.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) root.finish();
        }
    };

    //endregion

    private void initView(View view) {
        // The inflated view fills its parent container.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        // Container for the box title; initData adds a title view here only while it has no
        // children.
        rlTitle = view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        ivICON = view.findViewById(ResUtil.getId("iv_operate_icon"));
        tvResult = view.findViewById(ResUtil.getId("tv_operate_result"));
        btnSure = view.findViewById(ResUtil.getId("but_ok"));

        // The back and close view ids are resolved from names held by BaseFragment.
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    //region handle lifecycle

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");

        // initData only ever sets mailBind to true, so this is the only place it is reset.
        mailBind = false;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        try {
            log.d("onCreateView");

            // attachToRoot is false because the fragment framework attaches the returned view
            // itself.
            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_notify"), container, false);
            initView(view);
            // initData writes to views found by initView, so this order must be kept.
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();

            // With no host activity there is nowhere to show the error or navigate back, so the
            // failure is rethrown.
            if (root == null) throw new RuntimeException();

            // The error text is shown, the user is sent back, and a null view is returned.
            HandleException.showWrong(root, e.toString());

            ((MTPUsercenterRootAty) root).goBack();

            view = null;
        }

        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // The same arguments are read again, so the text and icon are reapplied without change;
        // the title guard prevents a second title.
        initData();
    }

    @Override
    protected void onFragmentClick(View view) {

    }

    //endregion

    @Override
    protected void initData() {
        String titleRes = "";

        // If source matches none of the tags, type stays -1, titleRes stays empty and no title is
        // added.
        int type = -1;
        Bundle receiveArgs = getArguments();

        if (receiveArgs != null) {
            gamePay = receiveArgs.getBoolean("gamePay", false);

            String result = receiveArgs.getString("result");
            String source = receiveArgs.getString("source");

            // The tag numbers and type numbers are not in the same order. For example, "n4" gives
            // type 2, which sets mailBind and the bind-mail title, while "n3" gives type 4, the
            // password title.
            switch (source) {
                case "n1":
                    type = 0;
                    break;
                case "n2":
                    type = 1;
                    break;
                case "n3":
                    type = 4;
                    break;
                case "n4":
                    type = 2;
                    break;
                case "n5":
                    type = 3;
                    break;
                case "n6":
                    type = 5;
                    break;
                case "n7":
                    type = 6;
                    break;
                case "n8":
                    type = 7;
                    break;
            }

            switch (type) {
                // Types 0 and 1 share one title.
                case 0:
                case 1:
                    titleRes = "mtp_content_title_user_center_modify_security_phone";

                    break;
                case 2:
                    mailBind = true;
                    titleRes = "mtp_content_title_user_center_bind_security_mail";

                    break;
                case 3:
                    mailBind = true;
                    titleRes = "mtp_content_title_user_center_unbind_security_mail";

                    break;
                case 4:
                    titleRes = "mtp_content_title_user_center_modify_pwd";

                    break;
                case 5:
                    titleRes = "mtp_content_title_user_center_pay_success";

                    break;
                case 6:
                    titleRes = "mtp_content_title_user_center_pay_failure";

                    break;
                case 7:
                    titleRes = "mtp_realname_fill_success_title";

                    break;
                default:

                    break;
            }

            // The result text is shown whatever the type, even when no title matched.
            tvResult.setText(result);

            // Bundle.getInt returns 0 for a missing key, so an absent flag also picks the first
            // drawable.
            if (receiveArgs.getInt("flag") == 0) ivICON.setImageResource(ResUtil.getDrawable("chenggong"));
            else ivICON.setImageResource(ResUtil.getDrawable("shibai"));
        }

        // initData runs again on each resume: the box keeps the one title it has
        if (!TextUtils.isEmpty(titleRes) && rlTitle.getChildCount() == 0)
            rlTitle.addView(((MTPUsercenterRootAty) root).setBoxTitle(titleRes, ((MTPUsercenterRootAty) root).getContext()));
    }

    @Override
    protected void initEvent() {
        btnSure.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View view) {
                // gamePay wins over mailBind. For example, gamePay true with source "n4" finishes
                // the activity and never checks the mail.
                if (gamePay) {
                    if (root != null) root.finish();
                } else if (mailBind) checkMail();
                else if (root != null) ((MTPUsercenterRootAty) root).jumpMainFragment();
            }
        });
    }

    private void checkMail() {
        final String regUrl = HttpContants.getUrl(HttpContants.CHECK_MAIL);

        log.d("onClick::check_mail->url: " + regUrl);

        // Disabled to block repeated taps; the response handler enables it again.
        btnSure.setEnabled(false);

        JSONObject data = new JSONObject();

        try {
            // If a put fails, the exception is only logged and the request is still sent with
            // whatever fields were added.
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            data.put("uid", ((MTPUsercenterRootAty) root).getUserInfo().getUid());
        } catch (JSONException e) {
            log.d(e);
        }

        // The signed request URL is built from the lk/uid payload and the base URL.
        String url = SignMaker.getSignUrl(data, regUrl, 1);

        log.i("network::send " + url);

        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);

                try {
                    if (httpCode == 200) {
                        log.d("check_mail->response: " + response);

                        JSONObject rvJSON = new JSONObject(response);

                        // getInt throws JSONException when code is missing; the catch below
                        // handles it.
                        int code = rvJSON.getInt("code");

                        switch (code) {
                            case 0:
                                // Only code 0 changes state: the trimmed realemail value replaces
                                // the stored mail. Any other code leaves it unchanged.
                                JSONObject data = rvJSON.getJSONObject("data");

                                ((MTPUsercenterRootAty) root).getUserInfo().setMail(data.getString("realemail").trim());

                                break;
                            default:
                        }
                    } else {
                        // A non-200 answer shows a network failure dialog, then still falls
                        // through to the common tail below.
                        log.d("network::connect failure.");

                        ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    }
                } catch (JSONException e) {
                    // a 200 whose body is no JSON answer or has no code leaves the mail as it is
                    log.e(e);
                }

                // Reached after both the 200 and non-200 branches, also when the answer can't be read.
                // The button is enabled again and the user goes to the main page whether or not
                // the mail was updated.
                btnSure.setEnabled(true);

                ((MTPUsercenterRootAty) root).jumpMainFragment();
            }
        });
    }
}
