/*
 * Hosts the real-name entry form inside the user-center activity and acts as the presenter's
 * RealNameView. onFragmentCreate builds the request, repository and presenter chain once.
 * onFragmentCreateView then inflates the layout, finds the widgets, builds the linked agreement
 * text and wires the submit button. A submit tap hands control to the presenter, which reads the
 * inputs back through getUserName and getUserCardId and answers through the error, loading and
 * jump methods. Several members cast root to MTPUsercenterRootAty, so the host must be that
 * activity.
 */
package com.peltevan.mtsdk.realname.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.realname.presenter.UserRealNamePresenter;
import com.peltevan.mtsdk.realname.presenter.UserRealNamePresenterImpl;
import com.peltevan.mtsdk.realname.repository.UserRealnameRepository;
import com.peltevan.mtsdk.realname.repository.UserRealnameRepositoryImpl;
import com.peltevan.mtsdk.realname.request.RealNameRequest;
import com.peltevan.mtsdk.realname.request.RealNameRequestImpl;
import com.peltevan.mtsdk.realname.view.util.NoLineCllikcSpan;
import com.peltevan.utils.MTClickListener;

public class RealNameFillFragmentView extends BaseViewFragment implements RealNameView {
    private EditText mUserName;
    private EditText mCardId;
    private Button mSubmitRealName;
    private UserRealNamePresenter mUserRealNamePresenter;

    private LinearLayout ll_error_holder;
    private TextView tv_error_tips;

    private TextView mRealNameTips;
    /**
     * Key phrases for the two links. They stay empty until initData loads them from resources.
     */
    private String TEXT_KEY1 = "";
    private String TEXT_KEY2 = "";

    /**
     * A tap on the first key phrase calls the host's jumpProtocolFragment with 1; textKey2 does
     * the same with 2.
     */
    View.OnClickListener textKey1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MTPUsercenterRootAty) root).jumpProtocolFragment(1);
        }
    };
    View.OnClickListener textKey2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MTPUsercenterRootAty) root).jumpProtocolFragment(2);
        }
    };

    /**
     * Back and close act only while root is set and the fragment is resumed, so taps during a
     * transition or after detach are ignored.
     */
    private MTClickListener onBackEvt = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            if (root == null)
                return;

            if (mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();//fragment back
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            if (root == null)
                return;

            if (mFragmentStatus == STATUS_ONRESUME) {
                // Close finishes the whole host activity, while back only goes through the host's
                // goBack.
                root.finish();//aty close
            }
        }
    };


    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        // The chain is built before any view exists. This is fine because the presenter only reads
        // the view on submit, after onFragmentCreateView has set the widgets.
        RealNameRequest realNameRequest = new RealNameRequestImpl();
        UserRealnameRepository userRealnameRepository = new UserRealnameRepositoryImpl(realNameRequest);
        // The presenter gets null for its fill callback and this fragment as its view.
        mUserRealNamePresenter = new UserRealNamePresenterImpl(null, userRealnameRepository, this);
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_realname"), container, false);
        initView(view);
        initData();
        initEvent();
        return view;
    }

    private void initView(View view) {
        // -1 is MATCH_PARENT, so the form fills the parent in both directions.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        view.setLayoutParams(lp);
        // The host activity supplies both the id name of the title container and the title view
        // added into it.
        RelativeLayout titleLayout = view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        titleLayout.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_realname_fill_success_title", view.getContext()));

        mUserName = view.findViewById(ResUtil.getId("mUserName"));
        mCardId = view.findViewById(ResUtil.getId("mCardId"));
        mSubmitRealName = view.findViewById(ResUtil.getId("mSubmitRealName"));

        tv_error_tips = view.findViewById(ResUtil.getId("tv_error_tips"));
        ll_error_holder = view.findViewById(ResUtil.getId("ll_error_holder"));

        mRealNameTips = view.findViewById(ResUtil.getId("mRealNameTips"));

        // The back and close id names come from the base class, so this layout must contain views
        // with those ids.
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void initData() {
        TEXT_KEY1 = root.getResources().getString(ResUtil.getString("mtp_realname_fill_reason_key1"));
        TEXT_KEY2 = root.getResources().getString(ResUtil.getString("mtp_realname_fill_reason_key2"));
        String reason = root.getResources().getString(ResUtil.getString("mtp_realname_fill_reason_content"));
        // Both key phrases must occur in the content text. Otherwise indexOf gives -1 and setSpan
        // rejects the negative start. For example, content "Read A and B" with key1 "A" gives start1
        // = 5 and a span of [5, 6).
        int start1 = reason.indexOf(TEXT_KEY1);
        int start2 = reason.indexOf(TEXT_KEY2);

        // Each phrase gets a colour span and a click span over the same range; only the first
        // occurrence of each phrase is linked, since indexOf stops there.
        SpannableStringBuilder builder = new SpannableStringBuilder(reason);
        ForegroundColorSpan blueSpan1 = new ForegroundColorSpan(root.getResources().getColor(ResUtil.getColor("realname_link_text_color")));
        builder.setSpan(blueSpan1, start1, start1 + TEXT_KEY1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        NoLineCllikcSpan clickSpan1 = new NoLineCllikcSpan(textKey1);
        builder.setSpan(clickSpan1, start1, start1 + TEXT_KEY1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan blueSpan2 = new ForegroundColorSpan(root.getResources().getColor(ResUtil.getColor("realname_link_text_color")));
        builder.setSpan(blueSpan2, start2, start2 + TEXT_KEY2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        NoLineCllikcSpan clickSpan2 = new NoLineCllikcSpan(textKey2);
        builder.setSpan(clickSpan2, start2, start2 + TEXT_KEY2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what passes taps on the TextView to the click spans; without it
        // the phrases would be coloured but would not react.
        mRealNameTips.setMovementMethod(LinkMovementMethod.getInstance());
        mRealNameTips.setText(builder);
    }

    @Override
    protected void initEvent() {
        // The fragment itself is the listener; onFragmentClick filters for the submit button's id.
        mSubmitRealName.setOnClickListener(this);
    }

    @Override
    protected void onFragmentPause() {

    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentClick(View v) {
        if (v.getId() == ResUtil.getId("mSubmitRealName")) {
            // Validation, loading and the server call all happen inside the presenter.
            mUserRealNamePresenter.fillUserRealName();
        }
    }


    @Override
    public String getUserName() {
        return mUserName.getText().toString().trim().replaceAll("\u3000", "");
    }

    @Override
    public String getUserCardId() {
        return mCardId.getText().toString().trim().replaceAll("\u3000", "");
    }

    @Override
    public void showNameError(String error) {
        // Nothing in this class hides the error line again, so a message stays visible until
        // another one replaces it.
        ll_error_holder.setVisibility(View.VISIBLE);
        tv_error_tips.setText(error);
    }

    @Override
    public void showCardIdError(String error) {
        ll_error_holder.setVisibility(View.VISIBLE);
        // Card id errors share the name's error line, so the latest message overwrites the earlier
        // one.
        tv_error_tips.setText(error);
    }

    /**
     * After success, navigation goes through the host's jumpNotifyFragment, passing the string
     * "n8", 0 and the success text from resources.
     */
    @Override
    public void jumpRealNameConfirmView() {
        ((MTPUsercenterRootAty) root).jumpNotifyFragment("n" + 8, 0, getString(ResUtil.getString("mtp_realname_fill_success_content")));
    }
}
