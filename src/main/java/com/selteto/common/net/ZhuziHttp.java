package com.selteto.common.net;

/**
 * Builders for the Zhuzi backend (Host.getZhuziHost()).
 */
public class ZhuziHttp {

    /**
     * The common params start the request's args.
     */
    public static HttpBuilder.Builder createBuilder(String path, String commonParams) {
        return HttpBuilder.newBuilder().setHost(Host.getZhuziHost()).setPath(path).setArgs(commonParams);
    }
}
