package com.lt.app.sdk;

import java.io.Serializable;

/**
 * How a page opens: showTitle 0 hides its title bar.
 */
public class WebParams implements Serializable {
    public int showTitle;
}
