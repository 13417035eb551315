/*
 * Puts the SDK's overlays over the game: a blocking loading layer, the anti-addiction dialog,
 * fragment pages and error toasts. Each public method does its view work through runOnMain, so it
 * reaches the main thread from any caller. activity() picks the target: the argument if it is
 * valid, else the activity ActivityManager reports as current, else the one given at construction.
 * mLoadingView is the only state kept between calls, and it marks whether the loading layer is
 * attached.
 */
package com.welnevia.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welnevia.ChannelInterface;
import com.welnevia.R;
import com.welnevia.listener.WelneViaListener;
import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.helper.SystemHelper;

import java.util.List;

/**
 * 游戏界面上的 SDK 悬浮层：加载框、弹窗和页面（android.app.Fragment，加在游戏内容之上并入返回栈，由页面自己弹出）。
 * 所有方法可在任意线程调用
 */
public class GameWindowManager {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private FrameLayout mLoadingView;

    public GameWindowManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Runs inline on the main thread, so the effect is visible when the call returns; from other
     * threads the work is queued and runs later.
     */
    private void runOnMain(Runnable runnable) {
        if (SystemHelper.isMainThread()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * The last fallback, mActivity, is returned without a validity check, so callers that need a
     * live activity check it again, as showLoading and showBadToast do.
     */
    private Activity activity(Activity ac) {
        if (ActivityManager.isValid(ac)) {
            return ac;
        }
        Activity current = Common.get().getActivityManager().getActivity();
        return ActivityManager.isValid(current) ? current : mActivity;
    }

    /**
     * 显示模态加载框，已显示时不重复添加
     */
    public void showLoading(Activity ac) {
        runOnMain(() -> {
            Activity activity = activity(ac);
            // The layer is not counted: repeated showLoading calls add one view, and a single
            // hideLoading removes it.
            if (mLoadingView != null || !ActivityManager.isValid(activity)) {
                return;
            }
            mLoadingView = new FrameLayout(activity);
            // Clickable, so touches anywhere on the full-screen layer are consumed instead of
            // reaching the game beneath.
            mLoadingView.setClickable(true);
            mLoadingView.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mLoadingView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    /**
     * 关闭加载框，未显示时什么也不做
     */
    public void hideLoading() {
        runOnMain(() -> {
            // The parent check covers a view that is already detached; the field is cleared either
            // way so the next showLoading builds a fresh layer.
            if (mLoadingView != null && mLoadingView.getParent() != null) {
                ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
            }
            mLoadingView = null;
        });
    }

    /**
     * 防沉迷提示，按钮退出游戏
     */
    public void showAntiAddictionDialog(Activity ac, ChannelInterface.AntiAddictionCallback callback) {
        runOnMain(() -> {
            final BambooDialog dialog = new BambooDialog(activity(ac));
            dialog.setTitle(dialog.getContext().getString(R.string.bamboo_core_sdk_anti_addiction_title))
                    .setContent(dialog.getContext().getString(R.string.bamboo_core_sdk_anti_addiction_content))
                    .setSingleBtn(R.string.bamboo_core_sdk_exit_game, () -> {
                        dialog.dismiss();
                        callback.onExit();
                    });
            // Back and outside taps cannot dismiss it; the only way out is the button, which
            // dismisses and then calls onExit.
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    private void showFragment(Activity ac, BambooBaseFragment fragment) {
        // Pages go over android.R.id.content and onto the back stack, so popping the stack removes
        // them. commitAllowingStateLoss lets this run after the activity has saved its state, at
        // the cost of losing the transaction if the activity is recreated.
        runOnMain(() -> activity(ac).getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss());
    }

    public void showWebViewFragment(Activity ac, String url, String title) {
        showFragment(ac, WebViewFragment.create(url, title));
    }

    /**
     * 隐私协议页，同意时回调 listener
     */
    public void showAgreementFragment(Activity ac, WelneViaListener<Void> listener) {
        AgreementFragment fragment = new AgreementFragment();
        fragment.setListener(listener);
        showFragment(ac, fragment);
    }

    public void showAgreementListFragment(Activity ac) {
        showFragment(ac, new AgreementListFragment());
    }

    public void showDeleteAccountFragment(Activity ac) {
        showFragment(ac, new DeleteAccountFragment());
    }

    /**
     * 在最上层的 SDK 页面上显示错误提示
     */
    public void showBadToast(int resId) {
        runOnMain(() -> {
            Activity activity = activity(null);
            if (!ActivityManager.isValid(activity)) {
                return;
            }
            // Walks from the last added fragment to the first, so the message lands on the topmost
            // attached SDK page; with none attached, a long Toast is shown on the activity.
            List<Fragment> fragments = activity.getFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof BambooBaseFragment && fragment.isAdded()) {
                    ((BambooBaseFragment) fragment).showBadToast(resId);
                    return;
                }
            }
            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
        });
    }
}
