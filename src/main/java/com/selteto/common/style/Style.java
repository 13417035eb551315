package com.selteto.common.style;

import com.selteto.common.AppConfig;
import com.selteto.common.R;

/**
 * The SDK pages' skin: "LM" when app_config.json's zhuzi_channel is "lm", else the default
 * ("zhuzi") one.
 */
public class Style {

    public static boolean isLM() {
        return "lm".equalsIgnoreCase(AppConfig.getInstance().getZhuziChannel());
    }

    /**
     * The panel background of the chosen skin.
     */
    public static int getBackground() {
        return isLM() ? R.drawable.bamboo_bg_panel_lm : R.drawable.bamboo_bg_panel;
    }
}
