/*
 * Decides whether Reyun attribution loads, using only the cached sub-channel.
 */
package com.welnevia.advert.policy;

import android.content.Context;

import com.welnevia.utils.CpsInfoUtil;

/**
 * 热云加载策略：tt 渠道下，星图（xt）与 zb 子渠道由热云归因，其余（抖音 tt）由巨量模块归因。
 */
public final class ReyunLoadPolicyRegistry {
    private ReyunLoadPolicyRegistry() {
    }

    public static boolean shouldLoadReyun(Context context) {
        String cpsGroupSub = CpsInfoUtil.getCachedCpsInfo().getCpsGroupSub();
        // Putting the literal first means a null cpsGroupSub gives false instead of throwing.
        return "xt".equals(cpsGroupSub) || "zb".equals(cpsGroupSub);
    }
}
