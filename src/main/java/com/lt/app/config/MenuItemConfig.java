package com.lt.app.config;

/**
 * A drawer entry: name, URL, open way (0 this view, 1 new page, 2 browser) and icon URL.
 */
public class MenuItemConfig {
    public String n;
    public String u;
    public int t;
    public String i;
}
