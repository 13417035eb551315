/*
 * Builds the agreement page addresses. The user and privacy agreements use the configured address
 * unless it is empty. Otherwise they are built by pageUrl, as the third-party agreement always is.
 */
package com.welnevia.utils;

import com.selteto.common.AppConfig;
import com.selteto.common.helper.DeviceHelper;

/**
 * 协议地址：配置了 agreement_url / privacy_url 时用配置，否则按 app_id 和地区拼出（同 AgreementFragment）
 */
public class Constant {

    private static String pageUrl(String page) {
        AppConfig config = AppConfig.getInstance();
        // Mainland builds use a fixed cn path segment and pass the source channel as a query.
        // Overseas builds put the device's region language in the path and add no query.
        if (!config.isOverseas()) {
            return "https://pages.cn-portal.example/" + page + "/" + config.getAppId() + "/cn/?source_channel=" + config.getSourceChannel();
        }
        return "https://pages.global-portal.example/" + page + "/" + config.getAppId() + "/" + DeviceHelper.getRegionLanguage() + "/";
    }

    public static String getUserAgreementUrl() {
        String url = AppConfig.getInstance().getAgreementUrl();
        return url.isEmpty() ? pageUrl("userAgreement") : url;
    }

    public static String getPrivacyAgreement() {
        String url = AppConfig.getInstance().getPrivacyUrl();
        return url.isEmpty() ? pageUrl("privacyAgreement") : url;
    }

    public static String getThirdPartyAgreement() {
        return pageUrl("thirdPartyAgreement");
    }
}
