/*
 * A title-less dialog that shows download progress. The caller pushes status text, the downloaded
 * and total sizes, and a 0..1 fraction into it as the download runs, and chooses what the single
 * button does. downloadDone switches it to the finished state: a full bar and an install button.
 */
package com.welnevia.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnevia.R;

/**
 * 下载进度：状态、已下载/总大小、进度条和暂停/继续按钮，下载完成后按钮用于安装
 */
public class AppDownloadDialog extends Dialog {
    private final TextView stated;
    private final TextView speed;
    private final ProgressBar progress;
    private final Button button;

    public AppDownloadDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bamboo_core_update_download);
        stated = findViewById(R.id.bamboo_core_update_stated);
        speed = findViewById(R.id.bamboo_core_update_speed);
        progress = findViewById(R.id.bamboo_core_update_progress);
        button = findViewById(R.id.bamboo_core_update_button);
    }

    public void setClick(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setStated(String text) {
        stated.setText(text);
    }

    public void setSpeed(String downloaded, String total) {
        speed.setText(getContext().getString(R.string.bamboo_core_update_speed, downloaded, total));
    }

    /** @param value 0..1 */
    public void setProgress(float value) {
        // Scales the fraction to the bar's max and rounds it: with a max of 100, 0.456 becomes
        // 45.6 and shows as 46. Values outside 0..1 are passed on unchanged.
        progress.setProgress(Math.round(value * progress.getMax()));
    }

    public void downloadDone(Runnable install) {
        setProgress(1f);
        setStated(getContext().getString(R.string.bamboo_core_update_done));
        setButtonText(getContext().getString(R.string.bamboo_core_update_install));
        // Replaces any listener set through setClick, so from now on a tap only runs install.
        button.setOnClickListener(v -> install.run());
    }
}
