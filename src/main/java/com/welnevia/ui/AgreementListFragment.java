/*
 * Shows the in-game agreements menu on the shared base frame with the current style's background.
 * Taps are routed by view id: delete opens the delete-account page, quit closes this page, and the
 * user, privacy and third-party entries each open the in-app web view with a URL from Constant and
 * a localized title.
 */
package com.welnevia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.utils.Constant;
import com.selteto.common.style.Style;

/**
 * 在游戏中点击查看协议按钮展示的页面
 */
public class AgreementListFragment extends BambooBaseFragment implements View.OnClickListener {

    private static final String TAG = "AgreementCancellationFr";

    public View view;

    @Override
    public View onChildCreate(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null root makes inflate attach the layout to the container and return the
        // container, so view is the base frame.
        view = layoutInflater.inflate(R.layout.bamboo_core_agreement_list, container);
        view.findViewById(R.id.bamboo_core_agreement_list).setBackgroundResource(Style.getBackground());
        // The frame's id matches no branch in onClick, so this only absorbs taps outside the
        // listed controls.
        view.setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_list_quit).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_delete).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_user_agreement).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_privacy_agreement).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_sdk).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bamboo_core_sdk_agreement_delete) {
            // Opens the delete-account page without closing this one.
            Sdk.getInstance().getGameWindowManager().showDeleteAccountFragment(getActivity());
        } else if (id == R.id.bamboo_core_sdk_agreement_list_quit) {
            closeFragment();
        } else if (id == R.id.game_sdk_agreement_tv_user_agreement) {
            //用户协议
            String url = Constant.getUserAgreementUrl();
            // The URL comes from Constant, not from AppConfig as on the consent page.
            String title = view.getResources().getString(R.string.bamboo_core_sdk_user_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        } else if (id == R.id.game_sdk_agreement_tv_privacy_agreement) {
            //隐私协议
            String url = Constant.getPrivacyAgreement();
            String title = view.getResources().getString(R.string.bamboo_core_sdk_privacy_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        } else if (id == R.id.game_sdk_agreement_tv_sdk) {
            //三方合作协议
            String url = Constant.getThirdPartyAgreement();
            String title = view.getResources().getString(R.string.bamboo_core_sdk_third_party_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        }
    }
}
