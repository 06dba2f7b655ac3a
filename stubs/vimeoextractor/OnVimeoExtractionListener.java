/* Part of the replacement for the Vimeo extractor (see VimeoExtractor). */
package vimeoextractor;

public interface OnVimeoExtractionListener {
    void onSuccess(VimeoVideo video);

    void onFailure(Throwable throwable);
}
