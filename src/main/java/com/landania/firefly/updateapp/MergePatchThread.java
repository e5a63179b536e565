/*
 * Builds the new APK on a pool thread by applying a downloaded patch through
 * PatchClient.applyPatchToOwn, writing the result to mNewApkPath. Any file already at that path is
 * deleted first. The outcome goes back under WORKER_MERGE_PATCH_APP as a bundle whose msg_what is
 * MSG_MERGE_PATCH_SUC or MSG_MERGE_PATCH_FAILED.
 */
package com.landania.firefly.updateapp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.patch.PatchClient;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.work.WorkManager;

import java.io.File;
import java.io.IOException;

public class MergePatchThread extends Thread {
	private final static String TAG = MergePatchThread.class.getSimpleName();
	private Context mContext;
	private String mPatchPath;
	private String mNewApkPath;

	public MergePatchThread(Context context, String patchPath, String newApkPath) {
		mContext = context;
		mPatchPath = patchPath;
		mNewApkPath = newApkPath;
	}

	@Override
	public void run() {
		// With no patch path or no output path nothing is merged and no message is sent, so the
		// host gets no result.
		if (TextUtils.isEmpty(mPatchPath) || TextUtils.isEmpty(mNewApkPath)) {
			return;
		}
		File newApkFile = new File(mNewApkPath);
		// Deleting first means a failed merge cannot leave the previous merged APK in place at
		// this path.
		if (newApkFile.exists()) {
			newApkFile.delete();
		}
		try {
			PatchClient.applyPatchToOwn(mContext, mNewApkPath, mPatchPath);

			Bundle d = new Bundle();
			d.putInt("msg_what",
					UpdateAppManager.MSG_MERGE_PATCH_SUC);
			WorkManager.getInstance(mContext).sendMessageToHost(
					UpdateAppManager.WORKER_MERGE_PATCH_APP, d);

		} catch (IOException e) {
			// Only IOException is caught; the failure bundle matches the success one except for
			// its msg_what value.
			CMBCLog.e(TAG, e.getMessage(), e);
			Bundle d = new Bundle();
			d.putInt("msg_what",
					UpdateAppManager.MSG_MERGE_PATCH_FAILED);
			WorkManager.getInstance(mContext).sendMessageToHost(
					UpdateAppManager.WORKER_MERGE_PATCH_APP, d);
		}
	}
}
