/*
 * Runs API line selection over two fixed sources, and starts H5 selection over the same sources
 * only from its success callback. A failure at either stage shows its code as a short toast, and
 * nothing further starts.
 */
package com.ld.sport.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ld.sport.ui.utils.GetBaseH5Url;
import com.ld.sport.ui.utils.GetBaseUrl;
import com.luck.picture.lib.tools.ToastUtils;

import java.util.Arrays;
import java.util.List;

/** The app's start: picks the API line, then the H5 line. */
public class SplashActivity extends Activity {
    /**
     * Tests route these hosts to a local HTTPS server through the hosts file.
     */
    private static final List<String> LINE_SOURCES = Arrays.asList(
            "https://api.line-primary.example/getLine/test/0",
            "https://api.line-backup.example/getLine/test/0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GetBaseUrl getBaseUrl = new GetBaseUrl();
        getBaseUrl.setGetBaseUrlListener(new GetBaseUrl.GetBaseUrlListener() {
            @Override
            public void onSuccess() {
                GetBaseH5Url getBaseH5Url = new GetBaseH5Url();
                getBaseH5Url.setGetBaseUrlListener(new GetBaseH5Url.GetBaseUrlListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(String code) {
                        ToastUtils.s(SplashActivity.this, code);
                    }
                });
                getBaseH5Url.getUrl(LINE_SOURCES);
            }

            @Override
            public void onFail(String code) {
                // With no source reachable, this is where the start-up test expects the toast with
                // 10001.
                ToastUtils.s(SplashActivity.this, code);
            }
        });
        getBaseUrl.getUrl(LINE_SOURCES);
    }
}
