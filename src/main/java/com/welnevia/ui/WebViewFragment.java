/*
 * Shows a web page with a title bar inside the SDK's fragment container. create packs the URL and
 * title into the fragment arguments. onChildCreate picks one of two layouts by style, reads those
 * arguments back, sets up and loads the WebView, and wires both back controls to onClick, which
 * pops the fragment back stack. onDestroyView detaches and destroys the WebView when the view is
 * torn down.
 */
package com.welnevia.ui;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welnevia.R;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.style.Style;

public class WebViewFragment extends BambooBaseFragment implements View.OnClickListener {

    private static final String TAG = "WebViewFragment";

    /**
     * The keys "Url" and "Title" must match the ones read back in onChildCreate. Either value may
     * be null, and onChildCreate then skips it.
     */
    public static WebViewFragment create(String url, String title) {
        SDKLog.i(TAG, url);
        Bundle bd = new Bundle();
        bd.putString("Url", url);
        bd.putString("Title", title);
        WebViewFragment wf = new WebViewFragment();
        wf.setArguments(bd);
        return wf;
    }

    @Override
    public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View  v;
        // Style.isLM picks the alternate layout. Both layouts must define the back views, title
        // and webview ids looked up below.
        if (Style.isLM()){
            v = inflater.inflate(R.layout.bamboo_core_sdk_webview_layout_lm, container);
        }else {
            v = inflater.inflate(R.layout.bamboo_core_sdk_webview_layout, container);
        }
        v.findViewById(R.id.game_sdk_webview_back).setOnClickListener(this);
        v.findViewById(R.id.game_sdk_webview_back_iv).setOnClickListener(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.width = DeviceHelper.getDisplaySize().x;
        lp.height = DeviceHelper.getDisplaySize().y;
        Bundle bd = getArguments();
        // Arguments take precedence over saved state, so a fragment built by create always reads
        // its URL and title from them.
        if (bd != null) {
            savedInstanceState = bd;
        }
        String url = savedInstanceState.getString("Url");
        String title = savedInstanceState.getString("Title");
        if (title != null) {
            ((TextView) v.findViewById(R.id.game_sdk_web_title)).setText(title);
        }
        WebView webView = v.findViewById(R.id.webview);
        // On any SSL error this client only shows the certificate-error toast.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                showBadToast(R.string.bamboo_core_sdk_ssl_ertificate_error);
                return;
            }
        });
        // JavaScript and DOM storage are turned on so the loaded page can run script and use local
        // storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A hardware layer and a transparent background let the fragment's layout show through
        // transparent areas of the page.
        webView .setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        webView.setScrollContainer(false);

        if (url != null) {
            webView.loadUrl(url);
        }
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is removed from the root before destroy, so it is detached when its
        // resources are freed. The cast assumes the root view is a ViewGroup.
        WebView wv = getView().findViewById(R.id.webview);
        if (wv != null) {
            ((ViewGroup) getView()).removeView(wv);
            wv.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        // The text back button and its icon both close the page the same way.
        if (view.getId() == R.id.game_sdk_webview_back
                || view.getId() == R.id.game_sdk_webview_back_iv) {
            getFragmentManager().popBackStack();
        }
    }
}
