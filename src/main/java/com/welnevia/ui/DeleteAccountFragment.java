/*
 * Shows the account-deletion confirmation page. On confirm it calls HttpClient.userErase and then
 * logs out through Sdk without popping UI; cancel only closes the page. The loading bar is shown
 * while the request runs. A failure hides the bar and shows the server's message, but only while
 * the fragment is still attached.
 */
package com.welnevia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.net.HttpClient;
import com.selteto.common.net.HttpCallback;

/**
 * 注销账号：确认后在服务器删除账号，然后登出
 */
public class DeleteAccountFragment extends BambooBaseFragment implements View.OnClickListener {

    @Override
    public View onChildCreate(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.bamboo_core_sdk_delete_account, container);
        // Giving the root view a click listener makes it clickable, so taps on the page are
        // consumed here; their id matches neither button, so they do nothing.
        view.setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_delete_cancel).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_delete_confirm).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bamboo_core_sdk_delete_cancel) {
            closeFragment();
        } else if (id == R.id.bamboo_core_sdk_delete_confirm) {
            loadBarVisibility(true);
            // The activity is captured now because the callback may run after the fragment is
            // detached, when getActivity would return null.
            final Activity activity = getActivity();
            HttpClient.userErase(new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    if (isAdded()) {
                        closeFragment();
                    }
                    // Logout runs even when the fragment has already gone, since the server call
                    // has succeeded either way.
                    Sdk.getInstance().logoutWithoutPop(activity);
                }

                @Override
                public void onFail(int code, String msg) {
                    if (isAdded()) {
                        loadBarVisibility(false);
                        showBadToast(msg);
                    }
                }
            });
        }
    }
}
