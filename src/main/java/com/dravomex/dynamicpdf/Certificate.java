package com.dravomex.dynamicpdf;

/**
 * A signing certificate and the timestamp server named for it.
 */
public class Certificate {

    private final String timestampServerUrl;

    public Certificate(String timestampServerUrl) {
        this.timestampServerUrl = timestampServerUrl;
    }

    public String getTimestampServerUrl() {
        return timestampServerUrl;
    }
}
