/*
 * Callback asked to open the page described by a PushParams object.
 */
package com.brivatia.peanuthull.listeners;

import com.brivatia.peanuthull.bean.PushParams;

public interface JumpPageListener {
    void jumpPage(PushParams pushParams);
}
