/*
 * Runs the real-name form submit. It reads the name and card id from the view, checks them
 * locally, then sends them through the repository and turns each of the three results into view
 * calls. On success it writes the name and card id into the shared MtConfig.realName state, which
 * RealNameShowFragmentView later reads. Loading is shown only after both checks pass, and it is
 * hidden again in every result branch.
 */
package com.peltevan.mtsdk.realname.presenter;

import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.realname.UserRealNameBean;
import com.peltevan.mtsdk.realname.repository.CallBack;
import com.peltevan.mtsdk.realname.repository.UserRealnameRepository;
import com.peltevan.mtsdk.realname.view.RealNameView;
import com.peltevan.mtsdk.realname.view.util.InputCkeckUtil;

public class UserRealNamePresenterImpl implements UserRealNamePresenter {
    private UserRealNamePresenter.FillRealNameCallBack mFillRealNameCallBack;
    private UserRealnameRepository mUserRealnameRepository;
    private InputCkeckUtil mInputCkeckUtil;
    private RealNameView mRealNameViewFragment;

    public UserRealNamePresenterImpl(FillRealNameCallBack fillRealNameCallBack, UserRealnameRepository userRealnameRepository, RealNameView realNameViewFragment) {
        mFillRealNameCallBack = fillRealNameCallBack;
        mRealNameViewFragment = realNameViewFragment;
        this.mUserRealnameRepository = userRealnameRepository;
        mInputCkeckUtil = new InputCkeckUtil();
    }


    @Override
    public void fillUserRealName() {
        // The fill fragment returns these already trimmed and with full-width spaces removed; they
        // are final because the anonymous callback below captures them.
        final String userName = mRealNameViewFragment.getUserName();
        final String cardId = mRealNameViewFragment.getUserCardId();

        // The name is checked before the card id, and the first failure returns, so only one error
        // shows at a time; any message other than "" counts as an error, null included.
        String message = mInputCkeckUtil.checkName(userName);
        if (!"".equals(message)) {
            mRealNameViewFragment.showNameError(message);
            return;
        }
        message = mInputCkeckUtil.checkCardId(cardId);
        if (!"".equals(message)) {
            mRealNameViewFragment.showCardIdError(message);
            return;
        }

        mRealNameViewFragment.showLoading();
        mUserRealnameRepository.realNameCheck(userName, cardId, new CallBack<UserRealNameBean>() {
            @Override
            public void onSuccess(UserRealNameBean data) {
                mRealNameViewFragment.hideLoading();
                // These values are written only here, after the server accepted the data, and they
                // are what the show screen reads back.
                MtConfig.realName.realNamed = true;
                MtConfig.realName.userName = userName;
                MtConfig.realName.cardId = cardId;
                mRealNameViewFragment.jumpRealNameConfirmView();
            }

            @Override
            public void onFail(String err) {
                mRealNameViewFragment.hideLoading();
                // Server rejections reuse the name error slot, which in the fill fragment is the
                // same error line that card id errors use.
                mRealNameViewFragment.showNameError(err);
            }

            @Override
            public void onNetError() {
                mRealNameViewFragment.hideLoading();
                // Reached when the request layer saw a non-200 HTTP status.
                mRealNameViewFragment.showNetError();
            }
        });
    }



    @Override
    public void cancelFillRealName() {

    }


}
