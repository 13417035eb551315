/*
 * A title-less dialog that announces a new version. The version name and size are formatted into
 * string resources, and the release notes are shown as given. The caller attaches the download
 * action afterwards.
 */
package com.welnevia.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welnevia.R;

/**
 * 新版本提示：版本号、大小、更新说明和下载按钮
 */
public class AppUpdateDialog extends Dialog {

    public AppUpdateDialog(Activity activity, String versionName, String size, String description) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bamboo_core_update_dialog);
        ((TextView) findViewById(R.id.bamboo_core_update_title))
                .setText(activity.getString(R.string.bamboo_core_update_title, versionName));
        ((TextView) findViewById(R.id.bamboo_core_update_size))
                .setText(activity.getString(R.string.bamboo_core_update_size, size));
        ((TextView) findViewById(R.id.bamboo_core_update_description)).setText(description);
    }

    /**
     * Until this is called the download button has no listener, so tapping it does nothing.
     */
    public void setDownloadListener(View.OnClickListener listener) {
        findViewById(R.id.bamboo_core_update_download).setOnClickListener(listener);
    }
}
