/* Part of the replacement for the Vimeo extractor (see VimeoExtractor). */
package vimeoextractor;

import java.util.Map;

public class VimeoVideo {
    private final String title;
    private final Map<String, String> streams;

    VimeoVideo(String title, Map<String, String> streams) {
        this.title = title;
        this.streams = streams;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getStreams() {
        return streams;
    }
}
