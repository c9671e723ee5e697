package com.lt.app.config;

import java.util.Map;

/**
 * The app's configuration, read from assets/config.json.
 */
public class AppConfig {
    public static class Version {
        public int code;
        public String msg;
        public String apk;
    }

    /** home URL */
    public String u;
    /** full screen */
    public boolean fs;
    /** WeChat app id, empty when not configured */
    public String wx;
    /** feature and permission switches by number */
    public Map<Integer, Boolean> fe;
    public Version ver;
    public NavConfig m52;
    public long b;
    public long c;

    public boolean hasFlag(int n) {
        return (b & (1L << n)) != 0;
    }

    public boolean hasExtFlag(int n) {
        return (c & (1L << n)) != 0;
    }
}
