package com.ld.sport.config;

import java.util.ArrayList;
import java.util.List;

public class Constants {
    /** API lines that line selection skips. */
    public static List<String> errorIps = new ArrayList<>();
    /** 1-based place of the chosen API line in its list, 99 for a spare line. */
    public static int lineIndex;
}
