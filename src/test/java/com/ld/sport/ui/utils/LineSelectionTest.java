/*
 * Drives GetBaseUrl and GetBaseH5Url over loopback servers and checks the base URL, lineIndex,
 * LINE_URL and failure codes they leave. Cases cover source and VIP lists, skipped lines, fallback
 * to the fixed spare hosts, and the switch after a network error. Each run pumps the main looper
 * until a listener stores "ok" or a code.
 */
package com.ld.sport.ui.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ld.sport.LineServers;
import com.ld.sport.R;
import com.ld.sport.config.Constant;
import com.ld.sport.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LineSelectionTest extends LineServers {
    private String result;

    private final GetBaseUrl.GetBaseUrlListener apiListener = new GetBaseUrl.GetBaseUrlListener() {
        @Override
        public void onSuccess() {
            // Success delivered off the main looper gives a different value, so "ok" also proves
            // delivery on it.
            result = Looper.myLooper() == Looper.getMainLooper() ? "ok" : "off the main thread";
        }

        @Override
        public void onFail(String code) {
            result = code;
        }
    };

    private GetBaseUrl api() {
        GetBaseUrl getBaseUrl = new GetBaseUrl();
        getBaseUrl.setGetBaseUrlListener(apiListener);
        return getBaseUrl;
    }

    private GetBaseH5Url h5() {
        GetBaseH5Url getBaseH5Url = new GetBaseH5Url();
        getBaseH5Url.setGetBaseUrlListener(new GetBaseH5Url.GetBaseUrlListener() {
            @Override
            public void onSuccess() {
                result = "ok";
            }

            @Override
            public void onFail(String code) {
                result = code;
            }
        });
        return getBaseH5Url;
    }

    /** Runs a selection and returns "ok" or the failure code. */
    private String run(Runnable selection) {
        // Cleared first so an earlier run's result in the same test doesn't end the wait.
        result = null;
        selection.run();
        await(() -> result != null);
        return result;
    }

    @Test
    public void apiSelectionSwitchesToFastestLine() throws IOException {
        // The 1 s line comes first, so lineIndex 2 (1-based) shows the faster line was taken, not
        // the first.
        String slow = line(1000), fast = line(0), source = source(slow, fast);
        assertEquals("ok", run(() -> api().getUrl(asList(source))));
        assertEquals(fast, apiBase());
        assertEquals(2, Constants.lineIndex);
    }

    @Test
    public void apiSelectionSkipsErrorIpsAndFallsBack() throws Exception {
        // dead answers 500; deadLines is a source whose lines are both dead.
        String skipped = line(0), tested = line(0), dead = line(-1), deadLines = source(dead, dead);
        Constants.errorIps.add(skipped);
        String source = source(skipped, tested);
        assertEquals("ok", run(() -> api().getUrl(asList(source))));
        assertEquals(tested, apiBase());
        assertEquals(2, Constants.lineIndex);
        // servers.get(0) belongs to skipped: a line in errorIps gets no request.
        assertEquals(0, servers.get(0).getRequestCount());

        // nothing listens on the spare lines yet
        assertEquals("10001", run(() -> api().getUrl(asList(dead, dead))));
        assertEquals("10002", run(() -> api().getUrl(asList(deadLines))));

        // Once the fixed hosts answer, the same dead source falls back to the spare host, marked
        // by lineIndex 99.
        fixedHosts("{}");
        assertEquals("ok", run(() -> api().getUrl(asList(deadLines))));
        assertEquals("https://www.spare-one.example", apiBase());
        assertEquals(99, Constants.lineIndex);
        assertEquals("ok", run(() -> h5().getUrl(asList(deadLines))));
        assertEquals("https://www.spare-one.example", Constant.LINE_URL);
    }

    @Test
    public void vipSelectionWaitsForAllLines() throws Exception {
        String fast = line(0), slow = line(1000), dead = line(-1);
        // VIP selection tests the listed lines directly, with no source; the slow one comes first,
        // yet the fast one wins.
        assertEquals("ok", run(() -> api().selectVipFastestLineUrl(asList(slow, fast))));
        assertEquals(fast, apiBase());

        MockWebServer spare = fixedHosts("{}");
        // With only dead lines, VIP selection reports 10002 or 20002, and by the zero request
        // count it never tries the spare hosts.
        assertEquals("10002", run(() -> api().selectVipFastestLineUrl(asList(dead))));
        assertEquals("20002", run(() -> h5().selectVipFastestLineUrl(asList(dead))));
        assertEquals(0, spare.getRequestCount());
    }

    @Test
    public void networkErrorSwitchesLine() {
        Context context = RuntimeEnvironment.getApplication();
        result = null;
        // An IOException with a network present should toast line_switching and end at the
        // listener; with no source server up, that end is 10001.
        GetBaseUrl.isRestartException(new IOException(), context, apiListener);
        assertEquals(context.getString(R.string.line_switching), ShadowToast.getTextOfLatestToast());
        await(() -> result != null);
        assertEquals("10001", result);
    }

    @Test
    public void otherErrorOrNoNetworkSwitchesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Neither a non-IO exception nor an IOException without an active network may toast or
        // call the listener.
        GetBaseUrl.isRestartException(new IllegalStateException(), context, apiListener);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GetBaseUrl.isRestartException(new IOException(), context, apiListener);
        // Runs anything posted, so a late toast or callback would still show up below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(result);
    }

    @Test
    public void h5SelectionSetsFastestLineUrl() throws IOException {
        // The fast line has a trailing '/', which LINE_URL must not keep; the VIP test below
        // checks the same.
        String slow = line(1000), fast = line(0), source = source(slow, fast + "/");
        assertEquals("ok", run(() -> h5().getUrl(asList(source))));
        assertEquals(fast, Constant.LINE_URL);
    }

    @Test
    public void h5VipSelectionSetsFastestLineUrl() throws IOException {
        String fast = line(0), slow = line(1000);
        assertEquals("ok", run(() -> h5().selectVipFastestLineUrl(asList(slow, fast + "/"))));
        assertEquals(fast, Constant.LINE_URL);
    }

    @Test
    public void h5SelectionFailureCodes() throws IOException {
        String dead = line(-1), deadLines = source(dead, dead);
        // H5 codes: 20001 when no source returns a list, 20002 when none of the listed lines
        // answer.
        assertEquals("20001", run(() -> h5().getUrl(asList(dead, dead))));
        assertEquals("20002", run(() -> h5().getUrl(asList(deadLines))));
    }
}
