/*
 * Renders the user center main page (avatar, nickname, account, masked phone and mail bind state,
 * real-name status and balance) and sends clicks on each row to a page of the hosting
 * MTPUsercenterRootAty. onFragmentCreateView binds views in initView and only then attaches
 * listeners in initEvent. Each resume first fills the page from the host's cached user info, then
 * sends network requests. The balance reply comes back to this fragment's own onResponse, while
 * the mail and phone checks use anonymous handlers that write into the cached user info and
 * redraw. bindPhone and bindMail are shared between the show methods and the click dispatch, and
 * every cast of root assumes the host is MTPUsercenterRootAty.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.ImageLoader;
import com.peltevan.utils.MTClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MTPMainFragment extends BaseFragment implements HttpResponseHandler {

    private MTPLog log = MTPLog.getInstance();
    private LinearLayout linUserOp, listPersonal, listModifyPwd, listSecurityPhone,
            listSecurityMail, listMoney, listRecord, linCharge, ll_realname_confirm;
    private Button butLogout;
    private ImageView ivAvatar, mNeedRealName;
    private TextView tvGuluName, tvAccount, tvBindPhone, tvPhoneBind, tvBindMail, tvMailBind, tvBalance, mRealNameNamed;
    /**
     * Written only by showPhone and showMail: true when the value last displayed was non-empty.
     * onFragmentClick reads them to choose between the bind and unbind pages.
     */
    private boolean bindPhone, bindMail;

    /**
     * Acts only when root has been set and the fragment status equals STATUS_ONRESUME, so taps
     * before onFragmentCreate or while not resumed are ignored.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if (root != null
                    && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if (root != null
                    && mFragmentStatus == STATUS_ONRESUME) {
                // Finishes the whole host activity instead of stepping back one page.
                root.finish();
            }
        }
    };

    /**
     * Must run before initEvent and before any resume-time method, because those dereference the
     * view fields assigned here.
     */
    private void initView(View view) {
        // 保持顶层视图充满屏幕
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        // 布局主要内容
        RelativeLayout titleCenter = view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // The title view is built by the host, so this cast needs root to have been set to an
        // MTPUsercenterRootAty in onFragmentCreate.
        titleCenter.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_main",
                view.getContext()));

        ll_realname_confirm = view.findViewById(ResUtil.getId("ll_realname_confirm"));
        mRealNameNamed = view.findViewById(ResUtil.getId("mRealNameNamed"));
        mNeedRealName = view.findViewById(ResUtil.getId("mNeedRealName"));//是否需要实名认证的提示图标
        linUserOp = view.findViewById(ResUtil.getId("lin_user_info_more"));
        butLogout = view.findViewById(ResUtil.getId("but_logout"));
        linCharge = view.findViewById(ResUtil.getId("lin_charge_area"));
        listPersonal = view
                .findViewById(ResUtil.getId("ll_user_personal_info"));
        listModifyPwd = view
                .findViewById(ResUtil.getId("ll_user_change_pwd"));
        listSecurityPhone = view
                .findViewById(ResUtil.getId("ll_user_security_phone"));
        listSecurityMail = view
                .findViewById(ResUtil.getId("ll_user_security_mail"));
        listMoney = view
                .findViewById(ResUtil.getId("ll_user_charge_money"));
        listRecord = view
                .findViewById(ResUtil.getId("ll_user_charge_record"));

        ivAvatar = view.findViewById(ResUtil.getId("iv_user_avatar"));
        tvGuluName = view.findViewById(ResUtil.getId("tv_gulu_nickname"));
        tvAccount = view.findViewById(ResUtil.getId("tv_account"));
        tvBindPhone = view.findViewById(ResUtil.getId("tv_bind_phone"));
        tvPhoneBind = view.findViewById(ResUtil.getId("tv_phone_bind"));
        tvBindMail = view.findViewById(ResUtil.getId("tv_bind_mail"));
        tvMailBind = view.findViewById(ResUtil.getId("tv_mail_bind"));
        tvBalance = view.findViewById(ResUtil.getId("tv_user_charge_balance"));
        //设置下划线
        tvPhoneBind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvMailBind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        // The static MtConfig flag is read once, when the view is created; a later change has no
        // effect until the view is rebuilt.
        if(MtConfig.isShowUserCenterPay) {
            linCharge.setVisibility(View.VISIBLE);
        } else {
            linCharge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
        // Every later cast and call on root depends on this assignment happening before the view
        // is created.
        root = (MTPUsercenterRootAty) getActivity();

    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater,
                                        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_main"), container, false);

        initView(view);
        // initEvent comes second because it attaches listeners to fields that initView has just
        // looked up.
        initEvent();

        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Cached values are drawn first so the page is filled at once. The server replies then
        // overwrite the mail and phone through showMail and showPhone.
        initData();
        getBalance();
        initRealNameShow();
        // Third-party users get no mail or phone refresh, so they keep whatever the cached user
        // info held.
        if (!((MTPUsercenterRootAty) root).getUserInfo().isThirdPartyUser()) {
            refreshMail();
            refreshPhone();
        }
    }

    @Override
    protected void onFragmentClick(View v) {

        if (v.getId() == ResUtil.getId("but_logout")) {// 注销用户
            // Logs out through MtCore, then finishes the host so the user center closes along with
            // the session.
            MtCore.instance().logout(0);
            root.finish();

        } else if (v.getId() == ResUtil.getId("ll_user_personal_info")) {// 跳到个人信息页面
            ((MTPUsercenterRootAty) root).jumpPersonInfoFragment();

        } else if (v.getId() == ResUtil.getId("ll_user_change_pwd")) {// 跳到修改密码页面
            ((MTPUsercenterRootAty) root).jumpModifyPasswordFragment();

        } else if (v.getId() == ResUtil.getId("ll_user_security_phone")) {// 跳到绑定更换手机号码页面

            // bindPhone and bindMail hold whatever showPhone and showMail last displayed, so
            // the page opened matches the visible bind state.
            if (bindPhone) {
                ((MTPUsercenterRootAty) root).jumpUnBindPhoneFragment();
            } else {
                ((MTPUsercenterRootAty) root).jumpBindPhoneFragment();
            }

        } else if (v.getId() == ResUtil.getId("ll_user_security_mail")) {// 跳到绑定更换邮箱页面

            if (bindMail) {
                ((MTPUsercenterRootAty) root).jumpUnBindMailFragment();
            } else {
                ((MTPUsercenterRootAty) root).jumpBindMailFragment();
            }

        } else if (v.getId() == ResUtil.getId("ll_user_charge_money")) {// 跳到充值页面
            ((MTPUsercenterRootAty) root).jumpChargeFragment();

        } else if (v.getId() == ResUtil.getId("ll_user_charge_record")) {// 跳到消费记录页面
            ((MTPUsercenterRootAty) root).jumpConsumeRecordFragment();
        }else if (v.getId() == ResUtil.getId("ll_realname_confirm")){
            // Uses the same global flag that initRealNameShow draws, so the page opened matches
            // the status text shown on the row.
            if (!MtConfig.realName.realNamed){
                ((MTPUsercenterRootAty) root).jumpRealNameFillFragment();
            }else{
                ((MTPUsercenterRootAty) root).jumpRealNameShowFragment();
            }
        }
    }

    @Override
    protected void initData() {

        // 判断是否第三方登录用户,第三方登录用户隐藏修改密码选项
        if (((MTPUsercenterRootAty) root).getUserInfo().isThirdPartyUser()) {
            // These rows are only ever hidden here. There is no branch that makes them visible
            // again, so a reused view stays hidden.
            listModifyPwd.setVisibility(View.GONE);
            linUserOp.setVisibility(View.GONE);
        }

        // 设置用户头像和昵称、账号
        ImageLoader imageLoader = new ImageLoader(((MTPUsercenterRootAty) root).getContext(), ResUtil.getDrawable("moren"));
        if (!TextUtils.isEmpty(((MTPUsercenterRootAty) root).getGuluUserInfo()
                .getHeadImageUrl())) {
            imageLoader.disPlayImage(
                    ((MTPUsercenterRootAty) root).getGuluUserInfo()
                            .getHeadImageUrl(), ivAvatar);
        }
        String guluName = ((MTPUsercenterRootAty) root).getGuluUserInfo()
                .getNickName(((MTPUsercenterRootAty) root).getContext());
        // When the nickname is empty, the username is shown in its place.
        if (TextUtils.isEmpty(guluName)) {
            guluName = ((MTPUsercenterRootAty) root).getGuluUserInfo()
                    .getUsername();
        }
        tvGuluName.setText(guluName);
        // The label string and the username are joined directly, so any separator has to come from
        // the string resource.
        tvAccount
                .setText(getString(ResUtil.getString("mtp_user_center_basic_info_user_account"))
                        + ((MTPUsercenterRootAty) root).getGuluUserInfo()
                        .getUsername());

        // 根据本地用户信息显示手机号码、邮箱
        showMail(((MTPUsercenterRootAty) root).getUserInfo().getMail());
        // Passing true lets an 11-character cached number go through the host's formatPhoneNum
        // before it is shown.
        showPhone(((MTPUsercenterRootAty) root).getUserInfo().getPhone(),
                true);
        //判断是否显示实名认证
        initRealNameShow();
    }

    /**
     * 初始化显示是否实名认证状态。
     */
    private void initRealNameShow() {
        // setFlags clears the anti-alias flag along with every other flag, which is why
        // anti-aliasing is switched back on just after.
        mRealNameNamed.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mRealNameNamed.getPaint().setAntiAlias(true);
        if (!MtConfig.realName.realNamed) {
            mRealNameNamed.setText(root.getString(ResUtil.getString("mtp_realname_unrealname")));
            mNeedRealName.setVisibility(View.VISIBLE);
        } else {
            mRealNameNamed.setText(root.getString(ResUtil.getString("mtp_realname_realnamed")));
            // INVISIBLE rather than GONE keeps the icon's space, so the status text does not shift
            // when the state changes.
            mNeedRealName.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every row uses this fragment as its listener, and onFragmentClick tells them apart by
     * resource id. A row added to the layout needs both a line here and a branch there.
     */
    @Override
    protected void initEvent() {
        //是否实名认证
        ll_realname_confirm.setOnClickListener(this);
        butLogout.setOnClickListener(this);
        listPersonal.setOnClickListener(this);
        listModifyPwd.setOnClickListener(this);
        listSecurityPhone.setOnClickListener(this);
        listSecurityMail.setOnClickListener(this);
        listMoney.setOnClickListener(this);
        listRecord.setOnClickListener(this);
    }

    // *邮箱格式化显示

    private void showMail(String mail) {
        log.i("showMail->" + mail);
        if (!TextUtils.isEmpty(mail)) {
            bindMail = true;
            int index = mail.indexOf("@");
            String mailFormat = String.format("%s****%s",
                    mail.substring(0, 1),
                    mail.substring(index - 1, mail.length()));
            tvBindMail.setText(mailFormat);
            tvBindMail.setVisibility(View.VISIBLE);
            tvMailBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_unbind")));
        } else {
            bindMail = false;
            // The text is cleared and hidden with INVISIBLE so the row keeps its height. The link
            // text switches to the bind label, matching bindMail being false.
            tvBindMail.setText("");
            tvBindMail.setVisibility(View.INVISIBLE);
            tvMailBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_bind")));
        }
    }

    // *手机号码格式化显示

    private void showPhone(String phone, boolean format) {
        log.i("showPhone->" + phone);
        if (!TextUtils.isEmpty(phone)) {
            bindPhone = true;

            // Formatting through the host only happens for exactly 11 characters with format set.
            // refreshPhone passes false when only the server's "phone" field is available, so that
            // value is shown as received.
            if (phone.length() == 11 && format) {
                for (int i = 3; i < 7; i++) {
                    phone = ((MTPUsercenterRootAty) root).formatPhoneNum(phone);
                }
            }
            tvBindPhone.setText(phone);
            tvBindPhone.setVisibility(View.VISIBLE);
            // A non-empty number means the link offers unbinding, consistent with bindPhone being
            // true.
            tvPhoneBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_unbind")));
        } else {
            bindPhone = false;
            tvBindPhone.setText("");
            tvBindPhone.setVisibility(View.INVISIBLE);
            tvPhoneBind.setText(root.getString(ResUtil.getString("mtp_user_center_link_bind")));
        }
    }

    // ----------------network request----------------------

    @Override
    public void onResponse(String url, int httpCode, String response)
            throws JSONException {
        log.i("network::response,url: " + url + ",httpCode:" + httpCode
                + ",response:" + response);
        // Handles only the balance request. A non-200 status is logged and dropped, a code other
        // than 0 is ignored, and a missing "code" or "data.balance" field throws JSONException out
        // of this method.
        if (httpCode == HttpURLConnection.HTTP_OK) {
            JSONObject jsonData = new JSONObject(response);
            if (jsonData.getInt("code") == 0) {
                final int balance = jsonData.getJSONObject("data").getInt(
                        "balance");
                try {
                    // The text change is posted through runOnUiThread, so it runs on the UI thread
                    // whatever thread delivered the reply. For code 0 with data.balance 120, the
                    // view shows the balance label followed by "120".
                    root.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvBalance
                                    .setText((getString(ResUtil.getString("mtp_user_center_list_desc_balance"))) + balance);
                            tvBalance.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Throwable e) {
                    log.e(e);
                }
            }
        } else {
            log.d("network::connect failure.");
        }
    }

    /**
     * 获取余额
     */
    private void getBalance() {
        // 获取用户余额
        String billingUrl = HttpContants
                .getBillingUrl(HttpContants.USER_BALANCE);
        log.d("onClick::get_balance->url: " + billingUrl);

        // The payload carries only lk. A JSONException is just logged and the request is still
        // sent with whatever was put.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("lk", ((MTPUsercenterRootAty) root).getUserInfo()
                    .getLk());

        } catch (JSONException e) {
            log.d(e);
        }
        String signedUrlStr = SignMaker.getSignUrl(jsonData, billingUrl,
                2);
        log.i("network::send " + signedUrlStr);
        // Passing this fragment as the handler routes the reply to the onResponse above, which is
        // why that method only understands the balance format.
        HttpUtil.get(signedUrlStr, MTPMainFragment.this);
    }

    private void refreshMail() {
        try {
            // 获取绑定邮箱信息
            String url = HttpContants.getUrl(HttpContants.CHECK_MAIL);
            log.d("onClick::check_mail->url: " + url);

            JSONObject jsonData = new JSONObject();
            try {
                // Both lk and uid are sent. A failed put is logged and the request still goes out
                // with the fields added so far.
                jsonData.put("lk", ((MTPUsercenterRootAty) root).getUserInfo()
                        .getLk());
                jsonData.put("uid", ((MTPUsercenterRootAty) root)
                        .getUserInfo().getUid());
            } catch (JSONException e) {
                log.d(e);
            }
            String signedUrlStr = SignMaker.getSignUrl(jsonData, url,
                    1);
            log.i("network::send " + signedUrlStr);
            // A separate anonymous handler keeps the mail reply apart from the balance handling in
            // this fragment's own onResponse.
            HttpUtil.get(signedUrlStr, new HttpResponseHandler() {
                @Override
                public void onResponse(String url, int httpCode, String response)
                        throws JSONException {
                    log.i("network::response,url: " + url + ",httpCode:"
                            + httpCode);
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        log.d("check_mail->response: " + response);
                        JSONObject jsonData = new JSONObject(response);
                        // Code 0 stores the trimmed realemail in the cached user info before
                        // redrawing, so later resumes show it even before a new check. Code -1
                        // clears it, and any other code leaves the cache and view unchanged.
                        if (jsonData.getInt("code") == 0) {
                            ((MTPUsercenterRootAty) root).getUserInfo()
                                    .setMail(
                                            jsonData.getJSONObject("data")
                                                    .getString("realemail")
                                                    .trim());
                            showMail(((MTPUsercenterRootAty) root)
                                    .getUserInfo().getMail());
                        } else if (jsonData.getInt("code") == -1) {
                            // 未绑定邮箱
                            ((MTPUsercenterRootAty) root).getUserInfo().setMail(
                                    "");
                            showMail("");
                        }
                    } else {
                        log.d("network::connect failure.");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshPhone() {
        try {
            // 获取绑定手机信息
            String url = HttpContants.getUrl(HttpContants.CHECK_PHONE);
            log.d("onClick::check_phone->url: " + url);

            JSONObject jsonData = new JSONObject();
            try {
                // The phone check sends rid, acc and uid, unlike the mail check, which sends lk
                // and uid.
                jsonData.put("rid", ((MTPUsercenterRootAty) root)
                        .getUserInfo().getRid());
                jsonData.put("acc", ((MTPUsercenterRootAty) root)
                        .getUserInfo().getAcc());
                jsonData.put("uid", ((MTPUsercenterRootAty) root)
                        .getUserInfo().getUid());
            } catch (JSONException e) {
                log.d(e);
            }
            url = SignMaker.getSignUrl(jsonData, url, 1);
            log.i("network::send " + url);
            HttpUtil.get(url, new HttpResponseHandler() {
                @Override
                public void onResponse(String url, int httpCode, String response)
                        throws JSONException {
                    log.i("network::response,url: " + url + ",httpCode:"
                            + httpCode);
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        log.d("check_phone->response: " + response);
                        JSONObject jsonData = new JSONObject(response);
                        if (jsonData.getInt("code") == 0) {
                            JSONObject jsonObject = jsonData
                                    .getJSONObject("data");
                            String fullPhone = jsonObject.getString("fullphone");
                            String phone = jsonObject.getString("phone");
                            // When fullphone is empty, the server's phone value is shown
                            // unformatted and the cache is left alone. Otherwise fullphone is
                            // cached and shown with formatting allowed.
                            if (TextUtils.isEmpty(fullPhone)) {
                                showPhone(phone, false);
                            } else {
                                ((MTPUsercenterRootAty) root).getUserInfo()
                                        .setPhone(fullPhone);
                                showPhone(fullPhone, true);
                            }
                        } else if (jsonData.getInt("code") == -1) {
                            // 未绑定手机
                            ((MTPUsercenterRootAty) root).getUserInfo()
                                    .setPhone("");
                            // Code -1 clears the cached phone and the view, which sets bindPhone
                            // to false so the row opens the bind page.
                            showPhone("", false);
                        }
                    } else {
                        log.d("network::connect failure.");
                    }
                }
            });
        } catch (Exception e) {
            // The outer catch only covers building and sending the request. Exceptions thrown
            // later inside the response handler are not caught here.
            e.printStackTrace();
        }
    }
}
