package com.selteto.common.net;

/**
 * Builders whose requests SignatureInterceptor signs (it signs gateway hosts only).
 */
public class SignedHttp {

    public static HttpBuilder.Builder createAbsoluteBuilderWithLog(String url) {
        return HttpBuilder.newBuilder().setUrl(url).enableSignature().enableHttpLogReport();
    }

    /**
     * The common params start the request's args.
     */
    public static HttpBuilder.Builder createBuilder(String host, String path, String commonParams) {
        return HttpBuilder.newBuilder().setHost(host).setPath(path).setArgs(commonParams).enableSignature();
    }
}
