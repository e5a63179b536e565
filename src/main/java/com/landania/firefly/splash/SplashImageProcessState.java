/*
 * A state that hands one image to the process worker, packing it into a bundle so the manager's
 * process listener runs a SplashImageProcessThread for it.
 */
package com.landania.firefly.splash;

import android.content.Context;
import android.os.Bundle;

import com.landania.firefly.work.WorkManager;

public class SplashImageProcessState extends SplashImageState {

	public SplashImageProcessState(Context context) {
		super(context);
	}

	@Override
	public void handle(SplashImage splashImage) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SplashImageManager.BUNDLE_SPLASH_IMAGE, splashImage);
		WorkManager.getInstance(mContext).startWorker(SplashImageManager.WORKER_SPLASH_IMAGES_PROCESS,
				bundle);
	}

}
