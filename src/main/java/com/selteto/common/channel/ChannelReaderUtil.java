package com.selteto.common.channel;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the channel text ("media__pos") that packaging wrote into the installed APK, as the entry
 * META-INF/channel.
 */
public class ChannelReaderUtil {
    private static final String ENTRY = "META-INF/channel";

    /**
     * @return the trimmed channel text, or null when the APK carries none or cannot be read
     */
    public static String getChannel(Context context) {
        try (ZipFile zipFile = new ZipFile(context.getPackageCodePath())) {
            ZipEntry entry = zipFile.getEntry(ENTRY);
            if (entry == null || entry.isDirectory()) {
                return null;
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                String channel = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
                return channel.isEmpty() ? null : channel;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
