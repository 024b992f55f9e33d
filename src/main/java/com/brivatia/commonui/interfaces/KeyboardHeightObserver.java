/*
 * Receives KeyboardHeightProvider's reading on every layout of its popup, so the same height can
 * arrive repeatedly.
 */
package com.brivatia.commonui.interfaces;

public interface KeyboardHeightObserver {

    /**
     * @param height      the keyboard's height in pixels, 0 when it is hidden
     * @param orientation the screen's Configuration orientation
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
