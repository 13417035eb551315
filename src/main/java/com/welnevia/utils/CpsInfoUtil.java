/*
 * Resolves a set of channel values from a properties file packed inside the installed package and
 * from an optional bridge class reached by reflection, and keeps one result in a volatile static
 * cache. init resolves once with the application context and publishes the result.
 * getCachedCpsInfo and appendCpsInitProperties read that result, and before init the latter
 * resolves afresh on every call. resolveCpsInfo picks a branch from the packaged cps_group value,
 * which defaults to tt, and parseCpsGroupSub turns a hum channel such as tt_12 into its lowercase
 * prefix. Every string field of the built data is trimmed and never null.
 */
package com.welnevia.utils;

import android.content.Context;
import android.util.Log;

import com.welnevia.advert.helper.CpsInfoData;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.JSONHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 子探渠道信息解析与缓存工具。
 */
public final class CpsInfoUtil {
    private static final String TAG = "CpsInfoUtil";

    private static final String META_KEY_CPS = "cps_id";
    private static final String META_KEY_CPS_GROUP = "cps_group";
    public static final String KEY_CPS = "cps";
    public static final String KEY_CPS_GROUP = "cpsGroup";
    public static final String KEY_CPS_GROUP_SUB = "cps_group_sub";

    private static final String DEFAULT_HUM_CHANNEL = "tt_999";
    private static final Pattern CPS_CHANNEL_PATTERN = Pattern.compile("^(tt|xt|zb)_(\\d+)$", Pattern.CASE_INSENSITIVE);
    private static final String BYTEDANCE_ADVERT_CLASS = "com.welnevia.advert.bytedance.BytedanceAdvert";
    private static final String REYUN_ADVERT_CLASS = "com.welnevia.advert.ReyunAdvert";

    /**
     * Placeholder held until init succeeds, so getCachedCpsInfo never returns null.
     */
    private static final CpsInfoData EMPTY_CPS_INFO = new CpsInfoData("", "", "", "", "", 0, 0);

    private static volatile boolean initialized = false;
    private static volatile CpsInfoData cachedCpsInfo = EMPTY_CPS_INFO;

    private CpsInfoUtil() {
    }

    /**
     * 初始化并缓存渠道信息。
     */
    public static void init(Context context) {
        Context applicationContext = getApplicationContext(context);
        // A null context leaves the cache empty and initialized false, so later readers fall back
        // to resolving on demand.
        if (applicationContext == null) {
            return;
        }
        cachedCpsInfo = resolveCpsInfo(applicationContext);
        Log.i(TAG, "cachedCpsInfo cps=" + cachedCpsInfo.getCps() +
                ", cpsGroup=" + cachedCpsInfo.getCpsGroup() +
                ", cpsGroupSub=" + cachedCpsInfo.getCpsGroupSub() +
                ", rCps=" + cachedCpsInfo.getRCps() +
                ", rCpsGroup=" + cachedCpsInfo.getRCpsGroup() +
                ", bytedanceInstalled=" + cachedCpsInfo.getBytedanceInstalled() +
                ", reyunInstalled=" + cachedCpsInfo.getReyunInstalled());
        // Set after cachedCpsInfo is written. Both fields are volatile, so a thread that sees
        // initialized as true also sees the resolved data rather than the empty placeholder.
        initialized = true;
    }

    public static CpsInfoData getCachedCpsInfo() {
        return cachedCpsInfo;
    }

    /**
     * 从安装包内新渠道文件中读取指定 key 的值。
     */
    public static String getCpsInfoByKey(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }

        // The entry is read straight from the package file on disk, so each call opens the archive
        // again.
        String fullName = "META-INF/channel_zhuzi_info.properties";
        String apkPath = context.getPackageCodePath();

        // Any failure while opening or reading the archive is caught by the outer catch and yields
        // an empty string; only null arguments yield null.
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            ZipEntry entry = zipFile.getEntry(fullName);
            if (entry == null || entry.isDirectory()) {
                return "";
            }

            try (InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry))) {
                Properties props = new Properties();
                props.load(inputStream);

                String value = props.getProperty(key);
                // A missing property and a present but empty one both become an empty string;
                // callers trim the value themselves.
                if (value != null && !value.isEmpty()) {
                    return value;
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 反射获取呼来渠道信息：com.welnevia.advert.bytedance.util.HumSdkBridgeUtil
     */
    public static String getHumChannelByReflection(Context context) {
        try {
            Class<?> bridgeClass = Class.forName("com.welnevia.advert.bytedance.util.HumSdkBridgeUtil");
            // The bridge is reached through its public static INSTANCE field, so the invoke
            // receiver below is that object rather than null.
            java.lang.reflect.Field instanceField = bridgeClass.getField("INSTANCE");
            Object instance = instanceField.get(null);

            java.lang.reflect.Method getChannelMethod = bridgeClass.getDeclaredMethod("getChannel", Context.class);
            Object result = getChannelMethod.invoke(instance, context);
            // A null result, a non-String result or a blank channel all collapse to an empty
            // string, which resolveCpsInfo then replaces with tt_999.
            if (result instanceof String) {
                String channel = ((String) result).trim();
                if (!channel.isEmpty()) {
                    return channel;
                }
            }
            return "";
        } catch (ClassNotFoundException e) {
            SDKLog.i(TAG, "HumSdkBridge reflection skipped: class not found");
            return "";
        } catch (Exception e) {
            SDKLog.e(TAG, "HumSdkBridge reflection failed: " + e);
            return "";
        }
    }

    /**
     * 规则 A：带 tt/xt/zb 前缀的渠道取该前缀，否则不赋值。
     */
    public static String parseCpsGroupSub(String cpsValue) {
        if (cpsValue == null) {
            return "";
        }

        String normalized = cpsValue.trim();
        if (normalized.isEmpty()) {
            return "";
        }

        // matches() requires the whole trimmed string to fit. TT_123 gives tt and zb_7 gives zb.
        // tt_abc, xt_ and ks_5 give an empty string, because the suffix must be digits and only
        // three prefixes are accepted.
        Matcher matcher = CPS_CHANNEL_PATTERN.matcher(normalized);
        if (matcher.matches()) {
            return matcher.group(1).toLowerCase(Locale.US);
        }
        return "";
    }

    /**
     * 向 initSDK 事件属性中补充 cpsGroup 值。
     * 规则：当 cpsGroup 有值时，按 cpsGroup/cps/cpsGroupSub 顺序补充到事件属性中。
     */
    public static void appendCpsInitProperties(Context context, JSONHelper initProperties) {
        if (initProperties == null) {
            return;
        }

        // Before init this resolves afresh without storing the result, so repeated calls reread
        // the archive and repeat the reflection.
        CpsInfoData cpsInfoData = getCachedOrResolveCpsInfo(context);

        String cpsGroupValue = cpsInfoData.getCpsGroup();
        if (cpsGroupValue.isEmpty()) {
            return;
        }
        initProperties.put(KEY_CPS_GROUP, cpsGroupValue);

        // cps and cps_group_sub are added only when non-empty. A ks group, whose cps and sub are
        // both empty, therefore adds just the cpsGroup key.
        String cpsValue = cpsInfoData.getCps();
        if (!cpsValue.isEmpty()) {
            initProperties.put(KEY_CPS, cpsValue);
        }

        String cpsGroupSubValue = cpsInfoData.getCpsGroupSub();
        if (!cpsGroupSubValue.isEmpty()) {
            initProperties.put(KEY_CPS_GROUP_SUB, cpsGroupSubValue);
        }
    }

    private static CpsInfoData getCachedOrResolveCpsInfo(Context context) {
        // initialized turns true only after init has stored a resolved result, so the cached value
        // returned here is never the empty placeholder.
        if (initialized) {
            return cachedCpsInfo;
        }
        return resolveCpsInfo(context);
    }

    /**
     * 解析并构建渠道信息对象（cps/cpsGroup/cpsGroupSub/rCps/rCpsGroup/bytedanceInstalled/reyunInstalled）。
     * 规则：
     * 1. rCpsGroup 为安装包中读取到的原始 cps_group，为空时 cpsGroup 按 tt 处理
     * 2. 当 cpsGroup 为 tt 时，读取 hum 赋值到 rCps，hum 渠道（为空时使用 tt_999）作为 cps，并经过规则A处理后赋值到 cpsGroupSub
     * 3. 当 cpsGroup 为 ks 或 gdt 时，无 cps，cpsGroupSub 不赋值
     * 4. 其他渠道读取 cps_id 作为 cps，cpsGroup 赋值到 cpsGroupSub
     */
    private static CpsInfoData resolveCpsInfo(Context context) {
        // Class presence is checked without initializing the classes, and is stored as 1 or 0 in
        // the last two fields.
        boolean bytedanceInstalled = isClassAvailable(BYTEDANCE_ADVERT_CLASS);
        boolean reyunInstalled = isClassAvailable(REYUN_ADVERT_CLASS);
        String cps = "";
        String rCps = "";
        // rCpsGroup keeps the raw packaged value, which may be empty; cpsGroup is the effective
        // group after defaulting.
        String rCpsGroup = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS_GROUP));
        String cpsGroup = rCpsGroup;
        // This initial value is replaced on every branch below.
        String cpsGroupSub = "tt";

        if (cpsGroup.isEmpty()) {
            cpsGroup = "tt";
        }

        // The comparison is case-sensitive, so a packaged TT falls to the final else branch and
        // reads cps_id instead of the hum channel.
        if ("tt".equals(cpsGroup)) {
            rCps = trimToEmpty(getHumChannelByReflection(context));
            // If the bridge returns xt_42, cps and rCps are xt_42 and sub is xt. If the bridge is
            // absent, cps is tt_999, rCps is empty and sub is tt. A channel such as abc is kept as
            // cps while sub falls back to tt.
            String humChannel = rCps.isEmpty() ? DEFAULT_HUM_CHANNEL : rCps;
            cpsGroupSub = parseCpsGroupSub(humChannel);
            if (cpsGroupSub.isEmpty()) {
                cpsGroupSub = "tt";
            }
            return new CpsInfoData(
                    trimToEmpty(humChannel),
                    trimToEmpty(cpsGroup),
                    trimToEmpty(cpsGroupSub),
                    trimToEmpty(rCps),
                    trimToEmpty(rCpsGroup),
                    bytedanceInstalled ? 1 : 0,
                    reyunInstalled ? 1 : 0
            );
        }

        // For ks or gdt, cps and sub are empty and rCps stays empty, because the hum bridge is
        // consulted only for tt.
        if ("ks".equals(cpsGroup) || "gdt".equals(cpsGroup)) {
            cps = "";
            cpsGroupSub = "";
        } else {
            // 其他渠道读取 cps_id 作为 cps
            cps = trimToEmpty(getCpsInfoByKey(context, META_KEY_CPS));
            // Any other group is copied unchanged into sub. For example, group foo with cps_id 88
            // gives cps 88 and sub foo, and a missing cps_id gives an empty cps.
            cpsGroupSub = cpsGroup;

        }

        return new CpsInfoData(
                trimToEmpty(cps),
                trimToEmpty(cpsGroup),
                trimToEmpty(cpsGroupSub),
                trimToEmpty(rCps),
                trimToEmpty(rCpsGroup),
                bytedanceInstalled ? 1 : 0,
                reyunInstalled ? 1 : 0
        );
    }

    private static Context getApplicationContext(Context context) {
        if (context == null) {
            return null;
        }
        // Falls back to the given context when no application context is returned, so init can
        // still resolve.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return context;
        }
        return applicationContext;
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean isClassAvailable(String className) {
        try {
            // Passing false to forName only checks that the class can be loaded, without running
            // its static initializers. The thread context loader is used when this class reports
            // no loader.
            ClassLoader classLoader = CpsInfoUtil.class.getClassLoader();
            if (classLoader == null) {
                Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            } else {
                Class.forName(className, false, classLoader);
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            SDKLog.w(TAG, "Optional advert class unavailable: " + className + ", error=" + e);
            return false;
        }
    }

}
