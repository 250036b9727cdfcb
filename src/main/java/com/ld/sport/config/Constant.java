package com.ld.sport.config;

public class Constant {
    /** The chosen H5 line, without a trailing '/'. */
    public static String LINE_URL = "";
}
