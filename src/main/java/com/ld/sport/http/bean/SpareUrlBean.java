/*
 * Gson shape {"lines":[{"url":...}]}; a missing key leaves its getter returning null.
 */
package com.ld.sport.http.bean;

import java.util.List;

public class SpareUrlBean {
    private List<SpareUrlLineBean> lines;

    public List<SpareUrlLineBean> getLines() {
        return lines;
    }

    public static class SpareUrlLineBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
