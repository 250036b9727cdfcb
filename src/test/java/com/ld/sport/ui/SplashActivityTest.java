/*
 * Starts SplashActivity against loopback servers and checks the lines it selects and the toast it
 * shows when nothing answers.
 */
package com.ld.sport.ui;

import static org.junit.Assert.assertEquals;

import com.ld.sport.LineServers;
import com.ld.sport.config.Constant;
import com.ld.sport.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends LineServers {

    @Test
    public void startSelectsFastestApiAndH5Lines() throws Exception {
        String slow = line(1000), fast = line(0);
        // The fixed sources list a 1 s line before an instant one; the second, faster line must
        // win both stages.
        fixedHosts(linesJson(slow, fast));
        Robolectric.setupActivity(SplashActivity.class);
        await(() -> !Constant.LINE_URL.isEmpty());
        assertEquals(fast, apiBase());
        assertEquals(2, Constants.lineIndex);
        assertEquals(fast, Constant.LINE_URL);
    }

    @Test
    public void startShowsFailureCode() {
        // No server is started, so the API stage fails and H5 selection never runs.
        Robolectric.setupActivity(SplashActivity.class);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("10001", ShadowToast.getTextOfLatestToast());
    }
}
