/*
 * Callback that hands one string value to OnClick.
 */
package com.downloader.mobialldownloader.listener;

public interface ClickListener {
    void OnClick(String value);
}
