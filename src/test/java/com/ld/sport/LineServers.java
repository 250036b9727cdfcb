/*
 * Base for the Robolectric line-selection tests: static line state is reset before each test, and
 * every MockWebServer made is shut down after it. Each server answers every path alike. Line
 * servers reply "{}" after a set delay or fail with 500, source servers return a lines list, and
 * the fixed-host server listens for HTTPS on port 443. Selection results are delivered on the main
 * looper, which await pumps.
 */
package com.ld.sport;

import android.os.Looper;

import com.ld.sport.config.Constant;
import com.ld.sport.config.Constants;
import com.ld.sport.http.RetrofitServiceManager;
import com.ld.sport.http.core.ResponseLineInterceptor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.http.GET;

/** Loopback line servers for the line-selection tests, and a wait on the main looper. */
public abstract class LineServers {
    protected final List<MockWebServer> servers = new ArrayList<>();

    interface Probe {
        @GET("probe")
        Call<Void> probe();
    }

    /**
     * These statics outlive a test in the same JVM; RetrofitServiceManager's base URL is not reset
     * here.
     */
    @Before
    public void clearLines() {
        ResponseLineInterceptor.urlMap.clear();
        ResponseLineInterceptor.h5UrlMap.clear();
        Constants.errorIps.clear();
        Constants.lineIndex = 0;
        Constant.LINE_URL = "";
    }

    @After
    public void stopServers() throws IOException {
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    /** Where requests made through RetrofitServiceManager now go. */
    protected static String apiBase() {
        return RetrofitServiceManager.getInstance().create(Probe.class).probe().request().url()
                .toString().replace("/probe", "");
    }

    /** A server that answers every request with the body, after delayMs; code 500 when delayMs < 0. */
    protected MockWebServer serve(String body, int delayMs) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The headers delay postpones the answer, which makes the line slower in the
                // interceptor's timing.
                return delayMs < 0 ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS);
            }
        });
        servers.add(server);
        return server;
    }

    protected String line(int delayMs) throws IOException {
        MockWebServer server = serve("{}", delayMs);
        server.start();
        return "http://127.0.0.1:" + server.getPort();
    }

    protected static String linesJson(String... lines) {
        StringBuilder json = new StringBuilder("{\"data\":{\"lines\":[");
        for (int i = 0; i < lines.length; i++) {
            // Line URLs go in unescaped; for ("a","b") the result is
            // {"data":{"lines":[{"url":"a"},{"url":"b"}]}}.
            json.append(i == 0 ? "" : ",").append("{\"url\":\"").append(lines[i]).append("\"}");
        }
        return json.append("]}}").toString();
    }

    protected String source(String... lines) throws IOException {
        MockWebServer server = serve(linesJson(lines), 0);
        server.start();
        // The path copies the fixed sources; the dispatcher ignores it.
        return "http://127.0.0.1:" + server.getPort() + "/getLine/test/0";
    }

    /** HTTPS on 127.0.0.1:443, where the hosts file points the fixed hosts. */
    protected MockWebServer fixedHosts(String body) throws Exception {
        MockWebServer server = serve(body, 0);
        server.useHttps(SSLContext.getDefault().getSocketFactory(), false);
        // Binds 443 so https URLs without a port reach it.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    /**
     * Polls the paused main looper in 100 ms steps for up to 10 s; on timeout it just returns,
     * leaving the caller's assertion to fail.
     */
    protected static void await(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            looper.poll(100);
            looper.idle();
        }
    }
}
