/*
 * Shows the real-name form: name and ID-card inputs, a submit button, a cancel icon, and a reason
 * paragraph whose two key phrases become colored clickable links. onFragmentCreate builds the
 * request, repository and presenter chain before any view exists. The presenter gets this fragment
 * as its RealNameView, so it can call the getters, the error methods and jumpRealNameConfirmView.
 * onFragmentCreateView inflates the layout, then runs initView, initData and initEvent in that
 * order, because the later two use the views found first. Cancelling from the icon or from the
 * presenter callback restores the float button, fires the SDK login callback and finishes the
 * activity.
 */
package com.peltevan.mtsdk.realname.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.realname.presenter.UserRealNamePresenter;
import com.peltevan.mtsdk.realname.presenter.UserRealNamePresenterImpl;
import com.peltevan.mtsdk.realname.repository.UserRealnameRepository;
import com.peltevan.mtsdk.realname.repository.UserRealnameRepositoryImpl;
import com.peltevan.mtsdk.realname.request.RealNameRequest;
import com.peltevan.mtsdk.realname.request.RealNameRequestImpl;
import com.peltevan.mtsdk.realname.view.util.NoLineCllikcSpan;

public class RealNameViewDialogImpl extends BaseViewFragment implements RealNameView{
    private EditText mUserName,mCardId;
    private TextView mContent;
    private ImageView mCancel;

    private TextView tv_error_tips;
    private LinearLayout ll_error_holder;
    private Button mSubmitRealName;
    private UserRealNamePresenter mUserRealNamePresenter;
    /**
     * Presenter outcome handler: a successful fill needs no action here, while a cancelled fill
     * exits the same way as the cancel icon.
     */
    private UserRealNamePresenter.FillRealNameCallBack mFillRealNameCallBack = new UserRealNamePresenter.FillRealNameCallBack(){
        @Override
        public void onFillSuccess() {}

        @Override
        public void onFillCancel() {
            MtCore.instance().setFloatButton(MtConfig.isShowFloat);

            // The login callback still fires, with 0 and the value of getLk(), even though no real
            // name was submitted.
            MTSDK._callback.onLogin(0,MtConfig.mtUserInfo.getLk());
            getActivity().finish();
        }
    };


    /**
     * Key phrases loaded from resources in initData; each must appear inside the reason text for
     * its link span to land on it.
     */
    private String TEXT_KEY1 = "";
    private String TEXT_KEY2 = "";
    @Override
    protected void initData() {
        TEXT_KEY1 = root.getResources().getString(ResUtil.getString("mtp_realname_fill_reason_key1"));
        TEXT_KEY2 = root.getResources().getString(ResUtil.getString("mtp_realname_fill_reason_key2"));
        String reason = root.getResources().getString(ResUtil.getString("mtp_realname_fill_reason_content"));

        //设置超链接文字
        int start1 = reason.indexOf(TEXT_KEY1);
        // The span covers exactly the phrase, e.g. a 4-character key found at index 10 gives the
        // range 10 to 14.
        int end1 = start1 + TEXT_KEY1.length();
        SpannableStringBuilder style1 = new SpannableStringBuilder(reason);
        style1.setSpan(new ForegroundColorSpan(root.getResources().getColor(ResUtil.getColor("realname_link_text_color"))), start1, end1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The color span and the NoLineCllikcSpan share one range, so the same characters are both
        // tinted and clickable through textKey1.
        style1.setSpan(new NoLineCllikcSpan(textKey1), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start2 = reason.indexOf(TEXT_KEY2);
        int end2 = start2 + TEXT_KEY2.length();
        style1.setSpan(new ForegroundColorSpan(root.getResources().getColor(ResUtil.getColor("realname_link_text_color"))), start2, end2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style1.setSpan(new NoLineCllikcSpan(textKey2), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, touches on the TextView never reach the clickable spans and
        // the links would only be colored.
        mContent.setMovementMethod(LinkMovementMethod.getInstance());
        mContent.setText(style1);
    }

    @Override
    protected void initEvent() {
        // The fragment itself is the listener for both controls; onFragmentClick tells them apart
        // by id.
        mSubmitRealName.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        RealNameRequest realNameRequest = new RealNameRequestImpl();
        UserRealnameRepository userRealnameRepository = new UserRealnameRepositoryImpl(realNameRequest);
        // The presenter receives the callback and this view, so its results come back through
        // those two objects.
        mUserRealNamePresenter = new UserRealNamePresenterImpl(mFillRealNameCallBack,userRealnameRepository,this);
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This local root shadows the inherited field, and all views are looked up from this
        // inflated layout.
        View root = inflater.inflate(ResUtil.getLayout("mtp_passport_realname_fill"), container, false);
        initView(root);
        initData();
        initEvent();
        return root;
    }

    private void initView(View root){
        mUserName = root.findViewById(ResUtil.getId("mUserName"));
        mCardId = root.findViewById(ResUtil.getId("mCardId"));
        mSubmitRealName = root.findViewById(ResUtil.getId("mSubmitRealName"));

        tv_error_tips = root.findViewById(ResUtil.getId("tv_error_tips"));
        ll_error_holder = root.findViewById(ResUtil.getId("ll_error_holder"));
        mCancel = root.findViewById(ResUtil.getId("mCancel"));
        mContent = root.findViewById(ResUtil.getId("mContent"));
    }


    @Override
    protected void onFragmentPause() {

    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentClick(View v) {
        // Ids are resolved by name through ResUtil at click time, and the two checks are
        // independent ifs.
        if (v.getId() == ResUtil.getId("mSubmitRealName")){
            mUserRealNamePresenter.fillUserRealName();
        }
        if (v.getId() == ResUtil.getId("mCancel")){
            MtCore.instance().setFloatButton(MtConfig.isShowFloat);

            MTSDK._callback.onLogin(0,MtConfig.mtUserInfo.getLk());
            getActivity().finish();
        }
    }

    @Override
    public String getUserName() {
        return mUserName.getText().toString().trim().replaceAll("　","");
    }

    @Override
    public String getUserCardId() {
        return mCardId.getText().toString().trim().replaceAll("　","");
    }

    @Override
    public void showNameError(String msg ) {
        // Name and card errors share one holder and label, so each message replaces the last, and
        // nothing here hides the holder again.
        ll_error_holder.setVisibility(View.VISIBLE);
        tv_error_tips.setText(msg);
    }
    @Override
    public void showCardIdError(String msg ) {
        ll_error_holder.setVisibility(View.VISIBLE);
        tv_error_tips.setText(msg);
    }

    /**
     * Passes the same cleaned values as the two getters, and casts the inherited root to
     * MTPPassportRootAty, so the host must be that activity.
     */
    @Override
    public void jumpRealNameConfirmView() {
        ((MTPPassportRootAty)root).jumpRealNameConfirmView(mUserName.getText().toString().trim().replaceAll("　",""),mCardId.getText().toString().trim().replaceAll("　",""));
    }


    /**
     * The two link listeners differ only in the showType extra sent to MTPUsercenterRootAty: 1 for
     * the first key phrase, 2 for the second.
     */
    View.OnClickListener textKey1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(((MTPPassportRootAty)root).getContext(),MTPUsercenterRootAty.class);
            intent.setAction(Defines.INTENT_ACTION_PROTOCOL);
            intent.putExtra("showType",1);
            ((MTPPassportRootAty)root).getContext().startActivity(intent);
        }
    };
    View.OnClickListener textKey2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(((MTPPassportRootAty)root).getContext(),MTPUsercenterRootAty.class);
            intent.setAction(Defines.INTENT_ACTION_PROTOCOL);
            intent.putExtra("showType",2);
            ((MTPPassportRootAty)root).getContext().startActivity(intent);
        }
    };
}
