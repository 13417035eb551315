/*
 * Base for the SDK's overlay pages. onCreateView inflates a shared frame, passes it to the
 * subclass's onChildCreate as the container and returns that frame, so subclasses must attach
 * their layout into it. After creation the frame is raised above its siblings, and raised again
 * 200 ms later. Subclasses get a progress bar toggle, a close that pops the back stack, and toasts
 * posted to the main thread that replace any toast already showing.
 */
package com.welnevia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnevia.R;
import com.selteto.common.SDKLog;

public abstract class BambooBaseFragment extends Fragment {

    private static final String TAG = "BambooBaseFragment";

    /**
     * Toasts are posted through this handler, so they can be requested from any thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest toast is kept so a new one can cancel it.
     */
    private Toast mToast;

    /**
     * 显示悬浮页面
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Not attached here; the fragment manager attaches the returned frame.
        FrameLayout view = (FrameLayout) layoutInflater.inflate(R.layout.bamboo_core_sdk_base_fragment, viewGroup, false);
        // The returned view is ignored; only what the subclass adds to the frame is shown.
        onChildCreate(layoutInflater, view, savedInstanceState);
        return view;
    }

    public abstract View onChildCreate(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateViewElevation(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        SDKLog.i(TAG, "onResume: " + getView().getParent() + "  " + getView().getTag());
    }

    /**
     * 显示进度条
     */
    void loadBarVisibility(boolean show) {
        // findViewById searches the whole tree, so the bar may sit in the frame or in the subclass
        // layout.
        ProgressBar pb = getView().findViewById(R.id.bamboo_core_pb);
        if (show) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭悬浮页面
     */
    void closeFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * 显示不对的 Toast
     */
    void showBadToast(int resId) {
        // The string is resolved at once, so the activity must be present at call time even though
        // the toast itself is posted.
        showBadToast(getActivity().getString(resId));
    }

    void showBadToast(String msg) {
        // Posted even on the main thread, so the toast appears after the current work has
        // finished.
        mMainHandler.post(() -> showToast(msg, false));
    }

    void showNormalToast(int resId) {
        showNormalToast(getActivity().getString(resId));
    }

    void showNormalToast(String msg) {
        mMainHandler.post(() -> showToast(msg, true));
    }

    /**
     * 显示 Toast
     */
    private void showToast(String msg, boolean correctFlag) {
        // A page closed before this posted call runs has no activity, and its toast is dropped.
        if (getActivity() == null) {
            return;
        }

        //取消之前的Toast;
        if (mToast != null) {
            // Cancelling first keeps toasts from stacking when several are shown quickly.
            mToast.cancel();
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.bamboo_core_sdk_toast, null);
        //更新Toast的样式;
        TextView textView = view.findViewById(R.id.zhuzi_game_sdk_toast_tv);
        textView.setText(msg);

        ImageView imageView = view.findViewById(R.id.zhuzi_game_sdk_toast_iv);
        if (correctFlag) {
            imageView.setImageResource(R.drawable.bamboo_core_sdk_toast_success);
        } else {
            imageView.setImageResource(R.drawable.bamboo_core_sdk_wrong);
        }
        mToast = new Toast(getActivity());
        mToast.setView(view);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * 确保 Fragment 在最前面显示，以免被遮挡
     */
    private void updateViewElevation(View view) {
        // The highest elevation and a large translation Z make the frame draw above siblings with
        // lower Z.
        view.setElevation(Float.MAX_VALUE);
        view.setTranslationZ(3000F);
        view.setAlpha(1.0F);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        view.requestLayout();  // 请求重新布局
        view.invalidate();     // 强制刷新

            /* 确保父容器没有干扰 */
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.bringChildToFront(view);
            parent.requestLayout();
            parent.invalidate();
        }
            /* 再次强制把 View 放到最上层 */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.bringToFront();
                if (parent != null) {
                    parent.bringChildToFront(view);
                }
                view.requestLayout();
                view.invalidate();
            }
        }, 200);
    }
}
