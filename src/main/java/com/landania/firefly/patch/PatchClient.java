package com.landania.firefly.patch;

import android.content.Context;

import com.landania.firefly.utils.FileUtil;

import java.io.IOException;

/**
 * PatchClient 补丁合并客户端，提供旧apk与补丁合并生成新apk的接口
 *
 */
public class PatchClient {
    static {
        // The native library is loaded once, when the class is first used, and must be loaded
        // before applyPatchToOldApk can be called.
        System.loadLibrary("patchUtil");
    }

	/**
	 * 提供旧apk路径和补丁路径合并得到新的apk路径
	 *
	 * @param oldPath 保存旧apk的路径
	 * @param newPath 合并后新apk的路径
	 * @param patch   patch的路径
     * @return 是否应用补丁成功，若apk文件已存在则认为补丁应用成功
	 */
	public static boolean applyPatch(String oldPath, String newPath, String patch) throws IOException{
		// The native result code is ignored; success means only that newPath exists afterwards, so
		// a file already there also counts.
		applyPatchToOldApk(oldPath, newPath, patch);
        return FileUtil.isExists(newPath);
	}

    /**
     * 将补丁合并到当前应用的apk，得到新的apk路径
     *
     * @param context 上下文
     * @param newPath 合并后新apk的路径
     * @param patch patch保存路径
     */
	public static void applyPatchToOwn(Context context, String newPath,
			String patch) throws IOException {
		// 获取当前应用程序apk路径
		String oldPath = context.getApplicationInfo().sourceDir;
        // The native result is discarded here, so callers must check newPath themselves.
        applyPatchToOldApk(oldPath,newPath,patch);
	}
	
	/**
     * 提供旧apk路径和patch保存路径合并得到新的apk路径，Native方法实现
     *
     * @param oldPath 保存旧apk的路径
     * @param newPath 合并后新apk的路径
     * @param patch patch保存路径
	 * @return 返回文件操作结果
     */
	private native static int applyPatchToOldApk(String oldPath, String newPath,
									   String patch);

}
