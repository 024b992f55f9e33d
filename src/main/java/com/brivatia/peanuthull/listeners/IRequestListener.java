/*
 * Callback that ImageLoadUtils invokes when a Glide image load fails or succeeds.
 */
package com.brivatia.peanuthull.listeners;

import android.graphics.drawable.Drawable;

public interface IRequestListener {

	void onLoadFailed(Throwable e);

	void onResourceRead(Drawable drawable);
}
