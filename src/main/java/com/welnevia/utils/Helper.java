/*
 * Turns an sdk_channel value into an adapter class name and creates the adapter by reflection
 * through its no-argument constructor.
 */
package com.welnevia.utils;

import com.welnevia.ChannelInterface;

import java.util.Locale;

public class Helper {

    /**
     * 按 sdk_channel 加载渠道适配器：com.welnevia.&lt;channel&gt;.&lt;Channel&gt;Adapter，
     * 如 "taptap" → com.welnevia.taptap.TapTapAdapter。不返回 null，找不到时抛出异常并写明渠道
     */
    public static ChannelInterface LoadAdapter(String sdkChannel) {
        String className = adapterClassName(sdkChannel);
        try {
            return (ChannelInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No channel adapter for sdk_channel \"" + sdkChannel + "\" (" + className + ")", e);
        }
    }

    private static String adapterClassName(String sdkChannel) {
        // Null becomes empty, and the value is trimmed and lower-cased with the root locale, so
        // the device language has no effect. Only the first letter is capitalized: " Foo " maps to
        // com.welnevia.foo.FooAdapter. That rule cannot produce a second capital, so one channel
        // is mapped by hand.
        String channel = sdkChannel == null ? "" : sdkChannel.trim().toLowerCase(Locale.ROOT);
        if ("taptap".equals(channel)) {
            return "com.welnevia.taptap.TapTapAdapter";
        }
        String name = channel.isEmpty() ? "" : Character.toUpperCase(channel.charAt(0)) + channel.substring(1);
        return "com.welnevia." + channel + "." + name + "Adapter";
    }
}
