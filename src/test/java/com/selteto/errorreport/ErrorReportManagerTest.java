/*
 * Drives ErrorReportManager through pre-initialize, initialize and post-initialize with several
 * app ids, then reads the static fields of the CrashSight test double to see which ids start crash
 * reporting. ErrorReporter reports and the user id set on Common are expected to reach CrashSight
 * only while a config that starts it is active. Pre-initializing again with the app's own id is
 * expected to stop that forwarding.
 */
package com.selteto.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import com.crashsight.CrashSight;
import com.selteto.common.Common;
import com.selteto.common.exception.ErrorReporter;
import com.selteto.common.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportManagerTest {

    @Test
    public void crashSightOnlyForItsAppIds() {
        Context context = RuntimeEnvironment.getApplication();
        // CrashSight's fields are static and outlive a single test, so they are reset first; a
        // report left from an earlier run would otherwise break the isEmpty check.
        CrashSight.reported.clear();
        CrashSight.userId = null;
        // The app's own id (1002) started no provider.
        ErrorReporter.reportException("m", "w", new RuntimeException("ignored"));
        assertTrue(CrashSight.reported.isEmpty());
        // An id outside the ones CrashSight accepts leaves pre-initialization unfinished, so the
        // status reads false.
        ErrorReportManager.INSTANCE.preInitialize(context, new ErrorReportConfig("1099", false, false, "cs", "k"));
        assertFalse(ErrorReportManager.INSTANCE.getPreInitializeStatus());

        ErrorReportManager.INSTANCE.preInitialize(context, new ErrorReportConfig("1010", true, false, "cs", "k"));
        ErrorReportManager.INSTANCE.initialize(context);
        ErrorReportManager.INSTANCE.postInitialize(context);
        assertEquals("cs", CrashSight.appId);
        assertTrue(CrashSight.started && CrashSight.crashCapture);

        UserInfo user = new UserInfo();
        user.setUserID("u7");
        // Setting the user on Common is expected to pass its id on to CrashSight with no call on
        // the manager.
        Common.get().setUserInfo(user);
        assertEquals("u7", CrashSight.userId);
        ErrorReportManager.INSTANCE.setJavascriptMonitor(new WebView(context), true);
        assertTrue(CrashSight.javascriptMonitor);
        RuntimeException e = new RuntimeException("boom");
        ErrorReporter.reportException("Sdk", "Sdk_logout", e);
        assertEquals(e, CrashSight.reported.get(0));
        assertEquals("Sdk_logout", CrashSight.reportedInfo.get(0).get("where"));

        // Pre-initializing with the app's own id swaps CrashSight out, so the later setUserId must
        // leave the cleared field null.
        ErrorReportManager.INSTANCE.preInitialize(context, new ErrorReportConfig("1002", false, false, "", ""));
        CrashSight.userId = null;
        ErrorReportManager.INSTANCE.setUserId("u8");
        assertNull(CrashSight.userId);
    }
}
