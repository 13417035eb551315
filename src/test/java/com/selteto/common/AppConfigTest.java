/*
 * Checks AppConfig against the app's bundled configuration and its channel lookup. The first test
 * reads fixed values and checks that SdkRuntimeConfig.get() agrees with
 * SdkFeatureOverrides.resolve for the configured app id. The second builds a temp APK whose path a
 * ContextWrapper returns, then calls getChannelFromLocal repeatedly as the advert channel, APK
 * contents and stored preferences change. A media_source stored in the local_source preferences
 * wins over the APK's META-INF/channel entry, while the ad position still comes from the APK.
 */
package com.selteto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;

import com.selteto.common.sdkconfig.SdkFeatureOverrides;
import com.selteto.common.sdkconfig.SdkRuntimeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void startReadsConfigAndSwitches() {
        AppConfig config = AppConfig.getInstance();
        assertEquals("taptap", config.getSdkChannel());
        assertEquals("1002", config.getAppId());
        assertEquals("http://127.0.0.1:18080", config.getTaServerUrl());
        assertEquals("http://127.0.0.1:18080", config.getBambooUrl());
        SdkRuntimeConfig expected = SdkFeatureOverrides.resolve(config.getAppId());
        assertEquals(expected.getSplashAnimationDurationMultiplier(),
                SdkRuntimeConfig.get().getSplashAnimationDurationMultiplier());
        assertFalse(SdkRuntimeConfig.get().isUseLegacyDouyinActivateEndpoint());
        // A different app id resolves to its own override, here a multiplier of 2.
        assertEquals(2L, SdkFeatureOverrides.resolve("1041").getSplashAnimationDurationMultiplier());
    }

    @Test
    public void installSourceResolvesStoredThenApkThenConfig() throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        };
        AppConfig config = AppConfig.getInstance();
        config.setAdvertChannel("");
        config.getChannelFromLocal(context);
        // At this point the temp APK is an empty file and the advert channel is empty, so the
        // media source stays empty.
        assertEquals("", config.getMediaSource());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel"));
            // The entry holds media source and ad position split by a double underscore:
            // media7__pos9 gives media7 and pos9, and the trailing newline does not end up in
            // either.
            zip.write("media7__pos9\n".getBytes(StandardCharsets.UTF_8));
        }
        config.setAdvertChannel("package");
        config.getChannelFromLocal(context);
        assertEquals("media7", config.getMediaSource());
        assertEquals("pos9", config.getAdPosition());

        context.getSharedPreferences("local_source", Context.MODE_PRIVATE).edit()
                .putString("media_source", "stored").apply();
        // The stored media_source replaces the APK's value, while the ad position stays pos9 from
        // the APK.
        config.getChannelFromLocal(context);
        assertEquals("stored", config.getMediaSource());
        assertEquals("pos9", config.getAdPosition());
        // Puts the empty advert channel back, since AppConfig is a shared instance that other
        // tests read.
        config.setAdvertChannel("");
    }
}
