/*
 * Chooses the API base URL. Sources return line lists; each line not listed in Constants.errorIps
 * is probed at /notice/speed. The chosen base URL is handed, together with the
 * RetrofitServiceManager instance, to SwitchBaseUrlUtils.switchBaseUrl. Probes are entered as 0 in
 * the shared ResponseLineInterceptor.urlMap, and the choice takes the key with the smallest
 * non-zero value. Constants.lineIndex then records the line's 1-based position, -1 when it is
 * unknown, or 99 for a spare host. isRestartException starts a fresh round after a network-type
 * error while the device is online.
 */
package com.ld.sport.ui.utils;

import android.content.Context;

import com.ld.sport.R;
import com.ld.sport.config.Constants;
import com.ld.sport.http.RetrofitServiceManager;
import com.ld.sport.http.SplashLoader;
import com.ld.sport.http.bean.SpareUrlBean;
import com.ld.sport.http.core.ResponseLineInterceptor;
import com.luck.picture.lib.tools.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import retrofit2.adapter.rxjava.HttpException;

public class GetBaseUrl {

    /**
     * Answers counted per getUrl round. The list version compares it with the number of sources;
     * the deprecated version caps retries with it.
     */
    private int failCount = 0;

    /**
     * Probe results so far, skipped error lines included. It is never reset, so one instance
     * serves one selection round.
     */
    private int lineCount = 0;
    /**
     * Keeps the choice methods to a single run per instance, even when several probe callbacks
     * reach them.
     */
    private boolean isFirst = true;
    /**
     * Holds the RetrofitServiceManager instance added in the constructor and is passed to every
     * switchBaseUrl call.
     */
    private List<Object> objects = new ArrayList<>();
    private SplashLoader splashLoader = new SplashLoader();
    private GetBaseUrlListener getBaseUrlListener;
    /**
     * Code for onFail in enableSpareLine: 10001 when all sources failed, 10002 when no probe gave
     * a value, and empty if neither happened.
     */
    private String code = "";

    public GetBaseUrl() {
        objects.add(RetrofitServiceManager.getInstance());
    }


    /**
     * Retry rule: failCount values 1 to 3 retry the fixed primary source, and the fourth error
     * goes to the spare hosts.
     */
    @Deprecated
    private void getUrl(String url) {
        splashLoader.getSpareUrl(url).subscribe(bean -> {
            selectFastestLineUrlNew(bean.data.getLines()); //并发测速
        }, throwable -> {
            failCount++;
            if (failCount <= 3) {
                getUrl("https://api.line-primary.example/getLine/test/0");
            } else {
                enableSpareLine();
            }
        });
    }

    /**
     * Sources are asked in parallel. Only when failCount reaches mLists.size() is code 10001 set
     * and the spare path taken.
     */
    public void getUrl(List<String> mLists) {
        failCount = 0;

        List<Disposable> disposables = new ArrayList<>();
        for (int j = 0; j < mLists.size(); j++) {
            splashLoader.getSpareUrl(mLists.get(j)).subscribe(bean -> {

                failCount++;
                // the first answering source wins, cancel the other requests
                for (Disposable disposable : disposables) {
                    disposable.dispose();
                }
                // The winning source's lines, possibly null or empty, go on to probing.
                selectFastestLineUrlNew(bean.data.getLines()); //并发测速
            }, throwable -> {

                failCount++;
                if (failCount == mLists.size()) {
                    code = "10001";
                    enableSpareLine();
                }
            }, () -> {
            }, disposable -> disposables.add(disposable));
        }
    }

    //真实测试更新
    private void selectFastestLineUrlNew(List<SpareUrlBean.SpareUrlLineBean> lineBeans) {
        // With no lines, the choice uses whatever urlMap already holds and falls back to the spare
        // hosts if it has no non-zero value.
        if (lineBeans == null || lineBeans.size() == 0) {
            getFasttestLineUrl();
        } else {
            List<Disposable> disposables = new ArrayList<>();
            for (int i = 0; i < lineBeans.size(); i++) {
                // Lines in Constants.errorIps are not tested but still count in lineCount, so the
                // error branch can still reach lineBeans.size().
                if (Constants.errorIps.contains(lineBeans.get(i).getUrl())) {
                    lineCount++;
                } else {
                    String baseurl = lineBeans.get(i).getUrl();
                    ResponseLineInterceptor.urlMap.put(baseurl + "/notice/speed", 0L);
                    // Stores the 1-based position of each probed line (the third line maps to 3);
                    // it is later copied into Constants.lineIndex.
                    indexMap.put(baseurl + "/notice/speed", i + 1);
                    splashLoader.testSpareUrl(baseurl + "/notice/speed").subscribe(response -> {
                        lineCount++;
                        // the first answering line wins, cancel the other tests
                        for (Disposable disposable : disposables) {
                            disposable.dispose();
                        }
                        // The first success chooses immediately. Other callbacks find isFirst
                        // false and return.
                        getFasttestLineUrl();
                    }, throwable -> {
                        lineCount++;
                        // Skipped lines were counted above. So with 4 lines of which 1 is skipped,
                        // the third probe error makes lineCount 4 and starts the choice.
                        if (lineBeans.size() == lineCount) {
                            getFasttestLineUrl();
                        }
                    }, () -> {
                    }, disposable -> disposables.add(disposable));
                }
            }
            // An empty list means no probe reported its subscription, which is the case when every
            // line was in Constants.errorIps. Without this call, nothing would start the choice.
            if (disposables.size() == 0) {
                getFasttestLineUrl();
            }
        }
    }

    /**
     * Maps each probe URL to its 1-based line position. It is filled by selectFastestLineUrlNew
     * and read by getFasttestLineUrl; a chosen URL without an entry sets lineIndex to -1.
     */
    private HashMap<String, Integer> indexMap = new HashMap<>();

    /*
     * 真实测试
     * */
    public void selectVipFastestLineUrl(List<String> lines) {
        // Probes the given base URLs without the errorIps filter or index tracking, and waits for
        // all of them before getVipFasttestLineUrl chooses.
        for (int i = 0; i < lines.size(); i++) {
            String baseurl = lines.get(i);
            ResponseLineInterceptor.urlMap.put(baseurl + "/notice/speed", 0L);
            splashLoader.testSpareUrl(baseurl + "/notice/speed").subscribe(s -> {
                lineCount++;
                if (lines.size() == lineCount) {
                    getVipFasttestLineUrl();
                }
            }, throwable -> {
                lineCount++;
                if (lines.size() == lineCount) {
                    getVipFasttestLineUrl();
                }
            }, () -> {
            });
        }
    }

    /**
     * Works like getFasttestLineUrl, but leaves lineIndex unchanged, and a round without any value
     * ends in onFail 10002 rather than the spare hosts.
     */
    public void getVipFasttestLineUrl() {//获取response中最快地址
        if (!isFirst) return;
        isFirst = false;
        Collection<Long> responseTimeCollection = ResponseLineInterceptor.urlMap.values();
        // The current time is the starting minimum, so values 0, 95 and 140 yield 95. A 0 marks a
        // probe that never got a value.
        long maxTime = System.currentTimeMillis();
        long responseTime = maxTime;//设置最大值
        for (Iterator<Long> iterator = responseTimeCollection.iterator(); iterator.hasNext(); ) {
            Long tmpTime = iterator.next();
            if (tmpTime != 0 && tmpTime < responseTime) {
                responseTime = tmpTime;
            }
        }

        if (responseTime == maxTime) {
            code = "10002";
            getBaseUrlListener.onFail("10002");
            return;
        }
        Set<String> urlsSet = ResponseLineInterceptor.urlMap.keySet();
        for (String url : urlsSet) {
            if (ResponseLineInterceptor.urlMap.get(url) == responseTime) {
                String baseurl = url.replaceAll("/notice/speed", "");
                // Only the probe path is removed here, so a trailing slash on the line stays in
                // the base URL.
                SwitchBaseUrlUtils.switchBaseUrl(objects, baseurl);
                if (getBaseUrlListener != null) {
                    ResponseLineInterceptor.urlMap.clear();
                    getBaseUrlListener.onSuccess();
                }
                break;
            }
        }
    }

    /*
     * 真实测试
     * */
    private void selectFastestLineUrl(List<SpareUrlBean.SpareUrlLineBean> lineBeans) {
        // Waits for every probe before choosing. It neither filters errorIps nor fills indexMap,
        // so its lines give lineIndex -1 unless indexMap already holds them.
        for (int i = 0; i < lineBeans.size(); i++) {
            String baseurl = lineBeans.get(i).getUrl();
            ResponseLineInterceptor.urlMap.put(baseurl + "/notice/speed", 0L);
            splashLoader.testSpareUrl(baseurl + "/notice/speed").subscribe(s -> {
                lineCount++;
                if (lineBeans.size() == lineCount) {
                    getFasttestLineUrl();
                }
            }, throwable -> {
                lineCount++;
                if (lineBeans.size() == lineCount) {
                    getFasttestLineUrl();
                }
            }, () -> {
            });
        }
    }

    /**
     * Runs once per instance. It picks the urlMap key with the smallest non-zero value, records
     * that line's position and switches to its base URL.
     */
    public void getFasttestLineUrl() {//获取response中最快地址
        if (!isFirst) return;
        isFirst = false;
        Collection<Long> responseTimeCollection = ResponseLineInterceptor.urlMap.values();
        long maxTime = System.currentTimeMillis();
        long responseTime = maxTime;//设置最大值
        for (Iterator<Long> iterator = responseTimeCollection.iterator(); iterator.hasNext(); ) {
            Long tmpTime = iterator.next();
            if (tmpTime != 0 && tmpTime < responseTime) {
                responseTime = tmpTime;
            }
        }

        // No entry has a value, so 10002 is kept for onFail and the spare hosts are tried.
        if (responseTime == maxTime) {
            code = "10002";
            enableSpareLine();//默认日常备用线路
            return;
        }
        Set<String> urlsSet = ResponseLineInterceptor.urlMap.keySet();
        for (String url : urlsSet) {
            if (ResponseLineInterceptor.urlMap.get(url) == responseTime) {
                // Keys entered by selectFastestLineUrlNew carry their position; any other key
                // gives -1.
                Integer index = indexMap.get(url);
                if (index != null) {
                    Constants.lineIndex = index;
                } else {
                    Constants.lineIndex = -1;
                }
                String baseurl = url.replaceAll("/notice/speed", "");
                SwitchBaseUrlUtils.switchBaseUrl(objects, baseurl);
                // The switch has already happened, but urlMap is cleared and onSuccess fired only
                // when a listener is set.
                if (getBaseUrlListener != null) {
                    ResponseLineInterceptor.urlMap.clear();
                    getBaseUrlListener.onSuccess();
                }
                break;
            }
        }
    }

    /**
     * Tries the two fixed spare hosts in order and switches to the first that answers; with a
     * listener set, lineIndex becomes 99 and onSuccess follows. If both fail, the stored code goes
     * to onFail.
     */
    private void enableSpareLine() {
        splashLoader.testSpareUrl("https://www.spare-one.example/notice/speed").subscribe(s -> {
            SwitchBaseUrlUtils.switchBaseUrl(objects, "https://www.spare-one.example");
            if (getBaseUrlListener != null) {
                ResponseLineInterceptor.urlMap.clear();
                Constants.lineIndex = 99;
                getBaseUrlListener.onSuccess();
            }
        }, throwable -> {
            splashLoader.testSpareUrl("https://www.spare-two.example/notice/speed").subscribe(s -> {
                SwitchBaseUrlUtils.switchBaseUrl(objects, "https://www.spare-two.example");
                if (getBaseUrlListener != null) {
                    ResponseLineInterceptor.urlMap.clear();
                    Constants.lineIndex = 99;
                    getBaseUrlListener.onSuccess();
                }
            }, throwable1 -> {
                if (getBaseUrlListener != null) {
                    getBaseUrlListener.onFail(code);
                }
            });
        });
    }

    public void setGetBaseUrlListener(GetBaseUrlListener listener) {
        this.getBaseUrlListener = listener;
    }

    /**
     * Callbacks for the end of a round. onFail receives 10001, 10002, or an empty string when no
     * code was stored.
     */
    public interface GetBaseUrlListener {
        void onSuccess();

        void onFail(String code);
    }

    /**
     * Acts only when e is one of the listed network-type exceptions and the device has a
     * connection; any other error, or no connection, does nothing.
     */
    public static void isRestartException(Throwable e, Context context, GetBaseUrlListener getBaseUrlListener) {
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException || e instanceof HttpException || e instanceof ConnectException || e instanceof IOException) {
            if (CheckNetwork.isNetworkConnected(context)) {
                ToastUtils.s(context, context.getString(R.string.line_switching));
                // A new instance is needed because isFirst and lineCount are never reset, so a
                // used instance would not choose again.
                GetBaseUrl getBaseUrl = new GetBaseUrl();
                getBaseUrl.setGetBaseUrlListener(getBaseUrlListener);
                // Four sources are given, two addresses each listed twice. The fallback to the
                // spare hosts needs all four requests to fail.
                getBaseUrl.getUrl(Arrays.asList(
                        "https://api.line-primary.example/getLine/test/0",
                        "https://api.line-backup.example/getLine/test/0",
                        "https://api.line-primary.example/getLine/test/0",
                        "https://api.line-backup.example/getLine/test/0"));
            }
        }
    }
}
