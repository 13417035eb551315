/*
 * Checks DeviceInfo's identity values and that the device id survives a simulated restart.
 * Clearing the static deviceId field by reflection plays the part of a new process. initDeviceIds
 * must then return the first id even after ANDROID_ID has changed. The imei check likewise clears
 * its field and still expects getImei to return the value setImei was given.
 */
package com.selteto.common.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void identityFromConfigAndDeviceIdSurvivesRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1002", DeviceInfo.getAppId());
        assertEquals("taptap", DeviceInfo.getSdkChannel());
        assertEquals(context.getPackageName(), DeviceInfo.getPackageName());

        Field deviceId = DeviceInfo.class.getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        deviceId.set(null, "");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // With no id held, initDeviceIds takes the current ANDROID_ID.
        assertEquals("a1b2c3d4", DeviceInfo.initDeviceIds());
        // A restart forgets the field; the stored id comes back even though ANDROID_ID changed.
        deviceId.set(null, "");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff0000");
        assertEquals("a1b2c3d4", DeviceInfo.initDeviceIds());
        assertEquals("a1b2c3d4", DeviceInfo.getDeviceId());

        DeviceInfo.setImei("imei-1");
        Field imei = DeviceInfo.class.getDeclaredField("imei");
        imei.setAccessible(true);
        // With the field cleared, getImei still has to produce the value, so it does not rely on
        // the field alone.
        imei.set(null, null);
        assertEquals("imei-1", DeviceInfo.getImei());
    }
}
