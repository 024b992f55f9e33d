/*
 * Told how far a layout scrolled to keep an editor visible.
 */
package com.brivatia.commonui.interfaces;

public interface OnViewMoveListener {

    /**
     * The layout was scrolled up by this many pixels to keep its editor above the keyboard.
     */
    void onViewMove(int scrollHeight);
}
