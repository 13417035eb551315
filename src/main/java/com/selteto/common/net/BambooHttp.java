package com.selteto.common.net;

/**
 * Builders for the Bamboo backend (Host.getBambooHost()). "WithLog" builders report failed
 * requests through HttpLogReportInterceptor.
 */
public class BambooHttp {

    public static String getBaseUrl() {
        return Host.getBambooHost();
    }

    /**
     * The common params start the request's args.
     */
    public static HttpBuilder.Builder createBuilder(String path, String commonParams) {
        return HttpBuilder.newBuilder().setHost(getBaseUrl()).setPath(path).setArgs(commonParams);
    }

    public static HttpBuilder.Builder createAbsoluteBuilderWithLog(String url) {
        return HttpBuilder.newBuilder().setUrl(url).enableHttpLogReport();
    }

    public static HttpBuilder.Builder createPathBuilderWithLogNoCommonParams(String path) {
        return HttpBuilder.newBuilder().setHost(getBaseUrl()).setPath(path).enableHttpLogReport();
    }
}
