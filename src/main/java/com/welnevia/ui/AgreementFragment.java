/*
 * Builds the consent page shown before play, in one of two ways. If a custom HTML asset can be
 * read, its links are rewired to open in the in-app web view. Otherwise the text is assembled from
 * string resources with clickable parts that open the user and privacy agreement pages, and for
 * one source channel an extra cancellation page. Accept notifies the listener and pops the back
 * stack, while deny only shows a toast and leaves the page open. Tapping the title five times
 * within 2.5 seconds raises the SDK log level and saves it.
 */
package com.welnevia.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.style.Style;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 展示隐私协议页面
 */
public class AgreementFragment extends BambooBaseFragment implements View.OnClickListener {

    private static final String TAG = "AgreementFragment";

    /**
     * Registered in onChildCreate and removed in onStop; onKeyDown returns true only while this
     * page is visible and not detached.
     */
    private final ActivityLifecycleCallback activityLifecycleCallback = new ActivityLifecycleCallback() {

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return AgreementFragment.this.isVisible() && !AgreementFragment.this.isDetached();
        }
    };


    /**
     * Counts title taps during one open 2.5-second window and is reset to 0 when that window's
     * delayed task runs.
     */
    private int titleClickCount;
    /**
     * Non-null only while a counting window is open, so it also marks that a delayed check is
     * already pending.
     */
    private Handler handler;
    /**
     * Assigned in onChildCreate before showCustomAgreement reads it to find the tip view.
     */
    public View view;
    /**
     * Called with null on accept and cleared in onDestroy, so it does not outlive the fragment.
     */
    private WelneViaListener<Void> mAcceptAgreementListener;

    public void setListener(WelneViaListener<Void> acceptAgreementListener) {
        mAcceptAgreementListener = acceptAgreementListener;
    }

    @Override
    public View onChildCreate(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain every id looked up below, or findViewById returns null and the
        // calls that follow throw.
        if (Style.isLM()) {
            // Because a non-null root is passed, inflate attaches the layout to the container and
            // returns the container, so view is the base frame rather than the layout root.
            view = layoutInflater.inflate(R.layout.bamboo_core_sdk_agreement_lm, container);
        } else {
            view = layoutInflater.inflate(R.layout.bamboo_core_sdk_agreement, container);
        }
        // The frame's id matches no branch in onClick, so this only makes the frame clickable and
        // absorbs taps that fall outside the controls.
        view.setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_title).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_deny).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_accept).setOnClickListener(this);
        // The custom asset path returns early but still registers the key callback, so both paths
        // handle keys alike.
        if (showCustomAgreement()) {
            Common.get().registerLifecycleCallback(activityLifecycleCallback);
            return view;
        }

        //设置需要点击的文字;
        Resources res = view.getResources();
        // The parts are appended to the tip in the order 1, 2, optionally the cancellation part,
        // then 3, then 4; only 2, 4 and the cancellation part are clickable.
        final String textAgreement1 = res.getString(R.string.bamboo_core_sdk_agreement1);
        final String textAgreement2 = res.getString(R.string.bamboo_core_sdk_agreement2);
        final String textAgreement3 = res.getString(R.string.bamboo_core_sdk_agreement3);
        final String textAgreement4 = res.getString(R.string.bamboo_core_sdk_agreement4);
        final String textAgreement6 = res.getString(R.string.bamboo_core_sdk_agreement_cancellation_2);

        //海外域名使用的语言
        String language = DeviceHelper.getRegionLanguage();
        //设置文字的颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(res.getColor(R.color.bamboo_core_sdk_color_main));
        //设置点击文字的点击事件
        SpannableStringBuilder spannableString2 = new SpannableStringBuilder(textAgreement2);
        spannableString2.setSpan(foregroundColorSpan, 0, textAgreement2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String appId = AppConfig.getInstance().getAppId();
                String url;
                // A non-empty configured URL wins; otherwise a domestic build adds the app id and
                // source channel to its default page, and an overseas build adds the app id and
                // region language.
                if(!AppConfig.getInstance().getAgreementUrl().equals("")){
                    url = AppConfig.getInstance().getAgreementUrl();
                }else {
                    if (!AppConfig.getInstance().isOverseas()) {
                        url = "https://pages.cn-portal.example/userAgreement/" + appId + "/cn/?source_channel=" + AppConfig.getInstance().getSourceChannel();
                    } else {
                        url = "https://pages.global-portal.example/userAgreement/" + appId + "/" + language + "/";
                    }
                }
                Log.d(TAG, "textSpanned2:url:" + url);
                String title = res.getString(R.string.bamboo_core_sdk_user_agreement);
                // Opens the page in the SDK's web view with the localized title, not in an
                // external browser.
                Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overrides the default link look: no underline, and the main colour instead of
                // the theme link colour.
                ds.setUnderlineText(false);
                ds.setColor(res.getColor(R.color.bamboo_core_sdk_color_main));
            }
        }, 0, textAgreement2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        SpannableStringBuilder spannableString4 = new SpannableStringBuilder(textAgreement4);
        spannableString4.setSpan(foregroundColorSpan, 0, textAgreement4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString4.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url;
                String appId = AppConfig.getInstance().getAppId();
                // Same choice as the user agreement link: a non-empty configured privacy URL, or
                // else a domestic or overseas default built from the app id.
                if(!AppConfig.getInstance().getPrivacyUrl().equals("")){
                    url = AppConfig.getInstance().getPrivacyUrl();
                }else {
                    if (!AppConfig.getInstance().isOverseas()) {
                        url = "https://pages.cn-portal.example/privacyAgreement/" + appId + "/cn/?source_channel=" + AppConfig.getInstance().getSourceChannel();
                    } else {
                        url = "https://pages.global-portal.example/privacyAgreement/" + appId + "/" + language + "/";
                    }
                }
                Log.d(TAG, "textSpanned4:url:" + url);
                String title = res.getString(R.string.bamboo_core_sdk_privacy_agreement);
                Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(res.getColor(R.color.bamboo_core_sdk_color_main));
            }
        }, 0, textAgreement4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // This one source channel value decides both whether the cancellation text gets a click
        // span and whether it is appended below.
        String sourceChannel = AppConfig.getInstance().getSourceChannel();
        SpannableStringBuilder spannableString6 = new SpannableStringBuilder(textAgreement6);
        //只有渠道号为 cn_tt_qianka 时才展示相关内容
        if (sourceChannel.equals("cn_tt_qianka")) {
            spannableString6.setSpan(foregroundColorSpan, 0, textAgreement6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString6.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A fixed page carrying the current source channel; it reuses the privacy
                    // agreement title string.
                    String url = "https://pages.cn-portal.example/customPage/5/?source_channel=" + AppConfig.getInstance().getSourceChannel();
                    String title = res.getString(R.string.bamboo_core_sdk_privacy_agreement);
                    Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(res.getColor(R.color.bamboo_core_sdk_color_main));
                }
            }, 0, textAgreement6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        final TextView tv = view.findViewById(R.id.game_sdk_agreement_tip);
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan.onClick, so
        // none of the links would respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.append(textAgreement1);
        tv.append(spannableString2);
        if (sourceChannel.equals("cn_tt_qianka")) {
            tv.append(spannableString6);
        }
        tv.append(textAgreement3);
        tv.append(spannableString4);

        // Registered only after the tip text is built; onStop removes it.
        Common.get().registerLifecycleCallback(activityLifecycleCallback);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        Common.get().unregisterLifecycleCallback(activityLifecycleCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAcceptAgreementListener = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.game_sdk_agreement_title) {
            titleClick();
        } else if (id == R.id.bamboo_core_sdk_agreement_deny) {
            // Denying does not close the page; the player stays here until accepting.
            Sdk.getInstance().getGameWindowManager().showBadToast(R.string.bamboo_core_sdk_agreement_deny_hint);
        } else if (id == R.id.bamboo_core_sdk_agreement_accept) {
            if (mAcceptAgreementListener != null) {
                // The listener runs before the pop, and the page is popped even when no listener
                // was set.
                mAcceptAgreementListener.onComplete(null);
            }
            getFragmentManager().popBackStack();
        }
    }

    /**
     * 标题在 2.5 秒内连续点击 5 次时开启日志
     */
    private void titleClick() {
        // The first tap starts the window; later taps only add to the count. Example: five taps
        // within 2.5 s leave the count at 5 and enable logging, while six leave it at 6 and
        // nothing changes.
        titleClickCount++;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            // The 2.5 seconds run from the first tap, not from the last one.
            handler.postDelayed(() -> {
                if (titleClickCount == 5) {
                    SDKLog.setLevel(Log.WARN);
                    // Saved under log_level so the raised level can be read again later.
                    SPHelper.save("log_level", Log.WARN);
                    Log.i(TAG, "titleClick: 开启日志");
                }
                titleClickCount = 0;
                handler = null;
            }, 2500);
        }
    }

    /**
     * Stands in for each URLSpan from the custom HTML so a link opens in the in-app web view with
     * an empty title.
     */
    private class MyClickSpan extends ClickableSpan {
        private URLSpan url;

        MyClickSpan(URLSpan url) {
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            // super.updateDrawState turns underline on and sets the link colour, so both are
            // overridden again after it.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.bamboo_core_sdk_color_main));
        }

        @Override
        public void onClick(View widget) {
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url.getURL(), "");
        }
    }

    /**
     * 是否显示自定义的协议
     */
    private boolean showCustomAgreement(){
        // Returns false only if the asset cannot be opened or read; an asset whose first line is
        // missing or empty still returns true, and the tip view is left as inflated.
        String filename = "bamboo_custom_agreement_text.html";
        String stringFromAssets = null;
        try (InputStream inputStream = getActivity().getAssets().open(filename);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            // Only the first line is read, so the whole HTML must be on one line.
            stringFromAssets = reader.readLine();
        } catch (IOException e) {
            return false;
        }
        if (stringFromAssets == null || stringFromAssets.isEmpty()) {
            return true;
        }
        final TextView tv = view.findViewById(R.id.game_sdk_agreement_tip);
        // Html.fromHtml turns each anchor into a URLSpan over its text.
        tv.setText(Html.fromHtml(stringFromAssets));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable spannableString = (Spannable) tv.getText();
            // The link spans and their positions are read from the original text before the copy's
            // spans are cleared.
            URLSpan[] urls = spannableString.getSpans(0, end, URLSpan.class);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            // 把所有链接替换为应用内打开的点击事件
            spannableStringBuilder.clearSpans();
            for (URLSpan url : urls) {
                MyClickSpan myURLSpan = new MyClickSpan(url);
                // Start and end come from the original spannable, because the copy has no spans
                // left to query.
                spannableStringBuilder.setSpan(myURLSpan, spannableString.getSpanStart(url), spannableString.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(spannableStringBuilder);
        }
        return true;
    }
}
