/*
 * Holds a time-stamp server URL, fixed at construction.
 */
package com.dravomex.dynamicpdf;

public class TimestampServer {

    private final String url;

    public TimestampServer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
