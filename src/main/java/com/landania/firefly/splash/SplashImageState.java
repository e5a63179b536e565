/*
 * Base for actions applied to one splash image through handle, with a shared context.
 */
package com.landania.firefly.splash;

import android.content.Context;

public abstract class SplashImageState {
	protected Context mContext;

	public SplashImageState(Context context) {
		mContext = context;
	}

	public abstract void handle(SplashImage splashImage);
}
