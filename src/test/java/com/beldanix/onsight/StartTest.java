/*
 * Checks the start under Robolectric. The runner creates OnSightApplication, whose onCreate must
 * have stored it in the support Context, and a call into the native availability hook must leave a
 * log line under tag OnSightCore.
 */
package com.beldanix.onsight;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.supportclasses.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startHandsTheAppToTheSupportClassesAndReachesTheCore()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OnSightApplication);
        // assertSame, not equals: the very instance must be the one stored.
        assertSame(app, Context.GetApplicationContext());

        AndroidCaptureManager.notifyVideoDeviceAvailabilityEvent();
        assertTrue(ShadowLog.getLogsForTag("OnSightCore").stream()
                .anyMatch(l -> l.msg.equals("nativeOnVideoDeviceAvailabilityEvent")));
    }
}
