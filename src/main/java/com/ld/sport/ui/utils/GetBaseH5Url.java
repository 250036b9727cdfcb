/*
 * Chooses the base address for web content and stores it in Constant.LINE_URL. Sources return
 * lists of lines, and each line's /assets/test.json is probed, with every probe first entered as 0
 * in the shared ResponseLineInterceptor.h5UrlMap. getUrl(List) asks all sources at once. The first
 * to answer hands its lines to selectFastestLineUrlNew, and the first probe to succeed starts
 * getFasttestLineUrl, which takes the map key with the smallest non-zero value. When nothing
 * usable comes back, enableSpareLine tries two fixed hosts in turn. The listener should be set
 * before a round starts, since the callbacks read it when they fire.
 */
package com.ld.sport.ui.utils;

import com.ld.sport.config.Constant;
import com.ld.sport.http.RetrofitServiceManager;
import com.ld.sport.http.SplashLoader;
import com.ld.sport.http.bean.SpareUrlBean;
import com.ld.sport.http.core.ResponseLineInterceptor;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetBaseH5Url {
    /**
     * Counts answers in a getUrl round. The list version resets it to zero and compares it with
     * the number of sources. The deprecated single-source version uses it to cap retries.
     */
    private int failCount = 0;

    /**
     * Counts finished probes, successes and errors alike, so it can be compared with the number of
     * lines. It is shared by every selection method of this instance and is never reset.
     */
    private int lineCount = 0;
    /**
     * Lets getFasttestLineUrl or getVipFasttestLineUrl run only once per instance, even though
     * several probe callbacks may call them. Choosing again needs a new instance.
     */
    private boolean isFirst = true;
    private List<Object> objects = new ArrayList<>();
    private SplashLoader splashLoader = new SplashLoader();
    private GetBaseUrlListener getBaseUrlListener;
    /**
     * Code later passed to onFail by enableSpareLine: 20001 when every source failed, 20002 when
     * no probe produced a value, and empty when neither happened.
     */
    private String code = "";

    public GetBaseH5Url() {
        objects.add(RetrofitServiceManager.getInstance());
    }


    /**
     * On error it retries the fixed primary source while failCount is at most 3. Errors 1, 2 and 3
     * each retry, and the fourth error moves to the spare hosts.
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
     * Sources are queried in parallel. Only when the count reaches mLists.size() is code 20001 set
     * and the spare hosts tried; for example, with three sources the third failure triggers the
     * fallback.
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
                // The winning source's lines are probed next. A null or empty list goes straight
                // to the choice step.
                selectFastestLineUrlNew(bean.data.getLines()); //并发测速
            }, throwable -> {

                failCount++;
                if (failCount == mLists.size()) {
                    code = "20001";
                    enableSpareLine();
                }
            }, () -> {
            }, disposable -> disposables.add(disposable));
        }
    }

    /**
     * Probes each given base URL, entering it in h5UrlMap with 0 first. Unlike the line-list path,
     * it waits until every probe has succeeded or failed before getVipFasttestLineUrl chooses.
     */
    public void selectVipFastestLineUrl(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String baseUrl = lines.get(i);
            ResponseLineInterceptor.h5UrlMap.put(baseUrl + "/assets/test.json", 0L);
            splashLoader.testSpareUrl(baseUrl + "/assets/test.json").subscribe(s -> {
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
     * Makes the same choice as getFasttestLineUrl, but a round with no usable value reports 20002
     * straight to onFail instead of trying the spare hosts.
     */
    public void getVipFasttestLineUrl() {//获取response中最快地址
        if (!isFirst) return;
        isFirst = false;
        Collection<Long> responseTimeCollection = ResponseLineInterceptor.h5UrlMap.values();
        // Entries still at the 0 written before their probe are skipped. If no entry is below the
        // current time, the minimum keeps that start value, which marks failure.
        long maxTime = System.currentTimeMillis();
        long responseTime = maxTime;//设置最大值
        for (Iterator<Long> iterator = responseTimeCollection.iterator(); iterator.hasNext(); ) {
            Long tmpTime = iterator.next();
            if (tmpTime != 0 && tmpTime < responseTime) {
                responseTime = tmpTime;
            }
        }

        if (responseTime == maxTime) {
            code = "20002";
            getBaseUrlListener.onFail("20002");
            return;
        }
        Set<String> urlsSet = ResponseLineInterceptor.h5UrlMap.keySet();
        for (String url : urlsSet) {
            // The first key whose value equals the minimum wins. The probe path is then removed
            // and a trailing slash dropped.
            if (ResponseLineInterceptor.h5UrlMap.get(url) == responseTime) {
                String baseurl = url.replaceAll("/assets/test.json", "");
                // A line given as host/ is stored as host//assets/test.json. Removing the path
                // leaves host/, and this step turns it into host.
                if (baseurl.charAt(baseurl.length() - 1) == '/') {
                    baseurl = baseurl.substring(0, baseurl.length() - 1);
                }
                Constant.LINE_URL = baseurl;
                // Constant.LINE_URL is already set, but the map is cleared and onSuccess called
                // only when a listener exists.
                if (getBaseUrlListener != null) {
                    ResponseLineInterceptor.h5UrlMap.clear();
                    getBaseUrlListener.onSuccess();
                }

                break;
            }
        }
    }

    //真实测试更新
    private void selectFastestLineUrlNew(List<SpareUrlBean.SpareUrlLineBean> lineBeans) {
        // With no lines, the choice runs on whatever h5UrlMap holds. If the map has no non-zero
        // value, that ends in the spare hosts.
        if (lineBeans == null || lineBeans.size() == 0) {
            getFasttestLineUrl();
        } else {
            List<Disposable> disposables = new ArrayList<>();
            for (int i = 0; i < lineBeans.size(); i++) {
                String baseurl = lineBeans.get(i).getUrl();
                // Writing 0 before the request lets the choice step tell lines without a value
                // from lines that got one.
                ResponseLineInterceptor.h5UrlMap.put(baseurl + "/assets/test.json", 0L);
                splashLoader.testSpareUrl(baseurl + "/assets/test.json").subscribe(response -> {
                    lineCount++;
                    // the first answering line wins, cancel the other tests
                    for (Disposable disposable : disposables) {
                        disposable.dispose();
                    }
                    // The first successful probe starts the choice at once. Later calls return
                    // early because isFirst is already false.
                    getFasttestLineUrl();
                }, throwable -> {
                    lineCount++;
                    // Errors start the choice only once every line has reported; for example, with
                    // 3 lines the third failure calls getFasttestLineUrl.
                    if (lineBeans.size() == lineCount) {
                        getFasttestLineUrl();
                    }
                }, () -> {
                }, disposable -> disposables.add(disposable));
            }
        }
    }

    /*
     * 真实测试
     * */
    private void selectFastestLineUrl(List<SpareUrlBean.SpareUrlLineBean> lineBeans) {
        // Unlike selectFastestLineUrlNew, this variant waits for every probe, successful or not,
        // so the choice compares all lines that got a value.
        for (int i = 0; i < lineBeans.size(); i++) {
            String baseurl = lineBeans.get(i).getUrl();
            ResponseLineInterceptor.h5UrlMap.put(baseurl + "/assets/test.json", 0L);
            splashLoader.testSpareUrl(baseurl + "/assets/test.json").subscribe(s -> {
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
     * Chooses once per instance the line whose h5UrlMap entry has the smallest non-zero value.
     */
    public void getFasttestLineUrl() {//获取response中最快地址
        if (!isFirst) return;
        isFirst = false;
        Collection<Long> responseTimeCollection = ResponseLineInterceptor.h5UrlMap.values();
        // The current time is the starting minimum, so stored values 0, 120 and 80 give 80. A
        // minimum that never changes means no entry got a value.
        long maxTime = System.currentTimeMillis();
        long responseTime = maxTime;//设置最大值
        for (Iterator<Long> iterator = responseTimeCollection.iterator(); iterator.hasNext(); ) {
            Long tmpTime = iterator.next();
            if (tmpTime != 0 && tmpTime < responseTime) {
                responseTime = tmpTime;
            }
        }

        // No entry had a value, so 20002 is kept for onFail and the two spare hosts are tried.
        if (responseTime == maxTime) {
            code = "20002";
            enableSpareLine();//默认日常备用线路
            return;
        }
        Set<String> urlsSet = ResponseLineInterceptor.h5UrlMap.keySet();
        for (String url : urlsSet) {
            if (ResponseLineInterceptor.h5UrlMap.get(url) == responseTime) {

                String baseurl = url.replaceAll("/assets/test.json", "");
                if (baseurl.charAt(baseurl.length() - 1) == '/') {
                    baseurl = baseurl.substring(0, baseurl.length() - 1);
                }
                Constant.LINE_URL = baseurl;
                if (getBaseUrlListener != null) {
                    ResponseLineInterceptor.h5UrlMap.clear();
                    getBaseUrlListener.onSuccess();
                }

                break;
            }
        }
    }

    /**
     * Probes the first spare host and uses it on success; on error it probes the second. If both
     * fail, onFail receives the code stored earlier, which is empty when neither 20001 nor 20002
     * was set.
     */
    private void enableSpareLine() {
        splashLoader.testSpareUrl("https://www.spare-one.example/assets/test.json").subscribe(s -> {
            String baseurl = "https://www.spare-one.example";
            if (baseurl.charAt(baseurl.length() - 1) == '/') {
                baseurl = baseurl.substring(0, baseurl.length() - 1);
            }
            Constant.LINE_URL = baseurl;
            if (getBaseUrlListener != null) {
                ResponseLineInterceptor.h5UrlMap.clear();
                getBaseUrlListener.onSuccess();
            }
        }, throwable -> {
            splashLoader.testSpareUrl("https://www.spare-two.example/assets/test.json").subscribe(s -> {
                String baseurl = "https://www.spare-two.example";
                if (baseurl.charAt(baseurl.length() - 1) == '/') {
                    baseurl = baseurl.substring(0, baseurl.length() - 1);
                }
                Constant.LINE_URL = baseurl;
                if (getBaseUrlListener != null) {
                    ResponseLineInterceptor.h5UrlMap.clear();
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
     * Outcome callbacks: onSuccess after a base URL has been stored, onFail with the stored code
     * when no address could be used.
     */
    public interface GetBaseUrlListener {
        void onSuccess();

        void onFail(String code);
    }
}
