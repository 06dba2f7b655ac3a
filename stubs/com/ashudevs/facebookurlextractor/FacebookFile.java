/* Part of the replacement for the Facebook URL extractor (see FacebookExtractor). */
package com.ashudevs.facebookurlextractor;

public class FacebookFile {
    private final String url;

    public FacebookFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
