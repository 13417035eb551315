/*
 * Immutable holder for one set of channel info: the constructor takes all seven values in a fixed
 * order and each getter returns its field as stored. There are no setters, so a changed value
 * needs a new instance.
 */
package com.welnevia.advert.helper;

/**
 * 渠道信息（cps/cpsGroup/cpsGroupSub/rCps/rCpsGroup/bytedanceInstalled/reyunInstalled），由 CpsInfoUtil 解析。
 */
public final class CpsInfoData {
    private final String cps;
    private final String cpsGroup;
    private final String cpsGroupSub;
    private final String rCps;
    private final String rCpsGroup;
    /**
     * Both installed values are kept as int rather than boolean, and no range is enforced here.
     */
    private final int bytedanceInstalled;
    private final int reyunInstalled;

    /**
     * Five Strings come first, then two ints. Swapping two adjacent String arguments still
     * compiles, so callers must keep this order.
     */
    public CpsInfoData(String cps, String cpsGroup, String cpsGroupSub, String rCps, String rCpsGroup,
                       int bytedanceInstalled, int reyunInstalled) {
        this.cps = cps;
        this.cpsGroup = cpsGroup;
        this.cpsGroupSub = cpsGroupSub;
        this.rCps = rCps;
        this.rCpsGroup = rCpsGroup;
        this.bytedanceInstalled = bytedanceInstalled;
        this.reyunInstalled = reyunInstalled;
    }

    public String getCps() {
        return cps;
    }

    public String getCpsGroup() {
        return cpsGroup;
    }

    public String getCpsGroupSub() {
        return cpsGroupSub;
    }

    public String getRCps() {
        return rCps;
    }

    public String getRCpsGroup() {
        return rCpsGroup;
    }

    public int getBytedanceInstalled() {
        return bytedanceInstalled;
    }

    public int getReyunInstalled() {
        return reyunInstalled;
    }
}
