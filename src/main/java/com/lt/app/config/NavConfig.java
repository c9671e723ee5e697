package com.lt.app.config;

import java.util.List;

/**
 * The drawer: its entries, colours, header and flags.
 */
public class NavConfig {
    public List<MenuItemConfig> ms;
    public String cb;
    public String ct;
    public String ci;
    public String hc;
    public String ht;
    public String hi;
    public long f;

    public boolean hasFlag(int n) {
        return (f & (1L << n)) != 0;
    }
}
