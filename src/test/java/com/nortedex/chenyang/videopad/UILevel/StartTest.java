/*
 * Checks the first start under Robolectric. A fresh start opens UserGuideActivity with winType 3
 * as the consent screen, with no selection state yet. Agreeing returns to a live HomeActivity with
 * policyAccepted set and selectionState filled, and a later start with selectionState cleared goes
 * straight to HomeActivity. Taking the other button leaves policyAccepted false and finishes the
 * home activity.
 */
package com.nortedex.chenyang.videopad.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nortedex.chenyang.videopad.AppDriver;
import com.nortedex.chenyang.videopad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppContext;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartAsksForConsentThenScansMedia() throws Exception {
        Activity consent = AppDriver.start();
        assertEquals(UserGuideActivity.class, consent.getClass());
        assertEquals(3, ((UserGuideActivity) consent).winType);
        assertTrue(AppContext.selectionState == null);

        AppDriver.tap(consent, R.id.user_guide_activity_Got_it_btn);
        Activity home = AppDriver.back(consent);
        assertEquals(HomeActivity.class, home.getClass());
        assertFalse(home.isFinishing());
        assertTrue(AppContext.policyAccepted);
        assertNotNull(AppContext.selectionState);

        // a second start skips the consent
        AppContext.selectionState = null;
        assertEquals(HomeActivity.class, AppDriver.start().getClass());
        assertTrue(AppContext.policyAccepted);
    }

    @Test
    public void disagreeLeavesTheApp() throws Exception {
        Activity consent = AppDriver.start();
        // The watch-video button is the refusing choice here; the test expects it to leave the
        // policy unaccepted.
        AppDriver.tap(consent, R.id.user_guide_watch_video);
        Activity home = AppDriver.back(consent);
        assertFalse(AppContext.policyAccepted);
        assertTrue(home.isFinishing());
    }
}
