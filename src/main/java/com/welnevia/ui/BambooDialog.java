/*
 * A dialog built through chained setters that store text and click listeners. The first show runs
 * onCreate, which reads them once: an empty title shows only the single content text, and a
 * non-empty single-button text shows one button instead of the cancel and confirm pair. Setters
 * must therefore be called before the first show. A lifecycle callback dismisses the dialog when
 * its activity is destroyed. show and dismiss post to the main thread when called from another
 * thread, and dismiss clears all listeners.
 */
package com.welnevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnevia.R;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.helper.SystemHelper;

public class BambooDialog extends Dialog {
    private static final String TAG = "BambooDialog";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only in onCreate; changes after the first show do not reach the views.
     */
    private String mTitleText;
    private String mTipsText;
    private String mContentText;
    private String mCancelText;
    private String mConfirmText;
    private String mSingleText;

    /**
     * Looked up at click time, so after dismiss clears them the buttons do nothing.
     */
    private ClickListener mConfirmClickListener;
    private ClickListener mCancelClickListener;
    private ClickListener mSingleClickListener;

    private ActivityLifecycleCallback activityLifecycleCallback;

    /**
     * Codes accepted by getButton.
     */
    public static final int BTN_SINGLE = 1;
    public static final int BTN_CANCEL = 2;
    public static final int BTN_CONFIRM = 3;

    public BambooDialog(Context context) {
        // Passing a theme makes Dialog wrap the context in a theme wrapper, which is why the
        // destroy check below also compares the base context.
        super(context, R.style.Bamboo_core_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before showText and showButton look up their views.
        setContentView(R.layout.bamboo_core_dialog);
        showText();
        showButton();
        setCanceledOnTouchOutside(false);
        activityLifecycleCallback = new ActivityLifecycleCallback() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // getContext() is usually the theme wrapper, so a direct match can fail and the
                // wrapped base context is checked next.
                if (activity == getContext()) {
                    // 监听到对应的 activity 销毁时，关闭 dialog
                    dismiss();
                } else {
                    if (getContext() instanceof ContextWrapper) {
                        if (activity == ((ContextWrapper) getContext()).getBaseContext()) {
                            dismiss();
                        }
                    }
                }
            }
        };
        // Registered when onCreate runs and again at each later show, and removed in dismiss.
        Common.get().registerLifecycleCallback(activityLifecycleCallback);
    }

    /**
     * 设置显示的文案
     */
    private void showText() {
        // A null or empty title hides the title block; the content then goes to the single content
        // view.
        if (mTitleText == null || mTitleText.length() < 1) {
            findViewById(R.id.bamboo_core_dialog_content_ll).setVisibility(View.GONE);
            TextView tv_single_content = findViewById(R.id.bamboo_core_dialog_single_content);
            tv_single_content.setText(mContentText);
            tv_single_content.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.bamboo_core_dialog_content_ll).setVisibility(View.VISIBLE);
            TextView tv_title = findViewById(R.id.bamboo_core_dialog_title);
            TextView tv_content = findViewById(R.id.bamboo_core_dialog_content);
            tv_title.setText(mTitleText);
            tv_content.setText(mContentText);
            findViewById(R.id.bamboo_core_dialog_single_content).setVisibility(View.GONE);
        }
        // With no tips set, the tips view keeps whatever its layout defines.
        if (mTipsText != null) {
            TextView tv_tips = findViewById(R.id.bamboo_core_dialog_tips);
            tv_tips.setText(mTipsText);
        }

    }

    /**
     * 设置底部按钮
     */
    private void showButton() {
        // Example: after setSingleBtn with non-empty text, only the single button shows and any
        // cancel or confirm text is ignored.
        if (mSingleText == null || mSingleText.length() <= 0) {
            Button btn_cancel = findViewById(R.id.bamboo_core_dialog_cancel);
            Button btn_confirm = findViewById(R.id.bamboo_core_dialog_confirm);
            btn_cancel.setText(mCancelText);
            btn_confirm.setText(mConfirmText);
            findViewById(R.id.bamboo_core_dialog_double_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.bamboo_core_dialog_single).setVisibility(View.GONE);
            btn_cancel.setOnClickListener(view -> {
                if (mCancelClickListener != null) mCancelClickListener.onClick();
            });
            btn_confirm.setOnClickListener(view -> {
                if (mConfirmClickListener != null) mConfirmClickListener.onClick();
            });
        } else {
            Button btn = findViewById(R.id.bamboo_core_dialog_single);
            btn.setText(mSingleText);
            findViewById(R.id.bamboo_core_dialog_double_ll).setVisibility(View.GONE);
            findViewById(R.id.bamboo_core_dialog_single).setVisibility(View.VISIBLE);
            btn.setOnClickListener(view -> {
                if (mSingleClickListener != null) mSingleClickListener.onClick();
            });
        }

    }


    /**
     * Returns null for any code other than the three constants.
     */
    public Button getButton(int button) {
        switch (button) {
            case BTN_SINGLE:
                return findViewById(R.id.bamboo_core_dialog_single);
            case BTN_CANCEL:
                return findViewById(R.id.bamboo_core_dialog_cancel);
            case BTN_CONFIRM:
                return findViewById(R.id.bamboo_core_dialog_confirm);
            default:
                return null;
        }
    }

    /**
     * 弹窗标题
     */
    public BambooDialog setTitle(String title) {
        mTitleText = title;
        return this;
    }

    /**
     * 弹窗内容
     */
    public BambooDialog setContent(String content) {
        mContentText = content;
        return this;
    }

    /**
     * 弹窗单独按钮
     */
    public BambooDialog setSingleBtn(int text, ClickListener clickListener) {
        // Resolves the resource through the dialog's context, then uses the String overload.
        setSingleBtn(getContext().getString(text), clickListener);
        return this;
    }

    /**
     * Non-empty text here selects single-button mode in showButton.
     */
    public BambooDialog setSingleBtn(String text, ClickListener clickListener) {
        mSingleText = text;
        mSingleClickListener = clickListener;
        return this;
    }

    /**
     * 弹窗取消按钮
     */
    public BambooDialog setCancelBtn(String text, ClickListener clickListener) {
        mCancelText = text;
        mCancelClickListener = clickListener;
        return this;
    }

    /**
     * 弹窗确认按钮
     */
    public BambooDialog setConfirmBtn(String text, ClickListener clickListener) {
        mConfirmText = text;
        mConfirmClickListener = clickListener;
        return this;
    }

    /**
     * 弹窗提示
     */
    public BambooDialog setTips(String tips) {
        mTipsText = tips;
        return this;
    }

    @Override
    public void show() {
        // Null before the first onCreate, which registers it itself.
        Common.get().registerLifecycleCallback(activityLifecycleCallback);
        // Dialog.show must run on the main thread, so other threads post it.
        if (!SystemHelper.isMainThread()) {
            mMainHandler.post(() -> super.show());
        } else {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Unregistered before dismissing, so a later destroy of the activity does not dismiss
        // again.
        Common.get().unregisterLifecycleCallback(activityLifecycleCallback);
        if (!SystemHelper.isMainThread()) {
            mMainHandler.post(() -> super.dismiss());
        } else {
            super.dismiss();
        }
        // Cleared at once even when super.dismiss is still waiting in the queue, so a tap in that
        // gap does nothing.
        mSingleClickListener = null;
        mCancelClickListener = null;
        mConfirmClickListener = null;
    }

    /**
     * A no-argument callback; which button was tapped is decided by the setter it was passed to.
     */
    public interface ClickListener {
        /**
         * 点击事件
         */
        void onClick();
    }
}
