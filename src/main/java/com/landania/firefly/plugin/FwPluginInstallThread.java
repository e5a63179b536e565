/*
 * Installs one plugin on a background thread and reports the outcome to the host through
 * WorkManager under the "plugin_install" key. run chooses the path: updateType 2 only removes the
 * plugin's cache directory, and otherwise the plugin's status selects installing from a bundled
 * asset or from a downloaded file. Web plugins are unzipped into the cache directory, their
 * info.json is applied, and per-file SHA-1 hashes are saved to the database. Inner plugins are
 * MD5-checked and copied. Outcomes go out through sendMessage, with code 1 for success or code 3
 * after the plugin is marked INVALID.
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.landania.mbank.security.MD5Utils;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FwPluginInstallThread extends Thread {

	private static final String TAG = "FwPluginInstallThread";
	/**
	 * Manifest name, read from the root of an unzipped web plugin.
	 */
	private static final String INFO_FILE_NAME = "info.json";

	private Context mContext;
	private FwPlugin mPlugin;

	public FwPluginInstallThread(Context context, FwPlugin plugin) {
		this.mContext = context;
		this.mPlugin = plugin;
	}

	@Override
	public void run() {
		// A null plugin produces no message at all.
		if (mPlugin != null) {
			// updateType 2 bypasses the status switch: the cache copy is removed and success code
			// 1 is reported without installing anything.
			if (mPlugin.updateType == 2) {
				// 删除缓存路径下的文件
				String cachePath = FwPluginManager.getInstance(mContext).getPluginPathInCache(mPlugin);
				FileUtil.deleteFile(cachePath);
				sendMessage(1, null);
			} else {
				// Only the two install statuses do anything here; any other status ends the thread
				// without sending a message.
				switch (mPlugin.status) {
					case INSTALL_FROM_ASSET:
						installFromAsset();
						break;
					case INSTALL_FROM_DOWNLOAD:
						installFromDownload();
						break;
				}
			}
		}
	}

	/**
	 * Installs from the file already at the download path, which must match the plugin's MD5
	 * before anything is written to the cache path.
	 */
	private void installFromDownload() {
		if (mPlugin == null) {
			sendInvaildMessage();
		}
		String downloadPath = FwPluginManager.getInstance(mContext).getDownloadPluginPathInCache(mPlugin);
		String cachePath = FwPluginManager.getInstance(mContext).getPluginPathInCache(mPlugin);
		if (mPlugin instanceof WebPlugin) {
			// An empty MD5 makes a web plugin go straight to the invalid message before any file
			// hash is compared.
			if (!TextUtils.isEmpty(mPlugin.getUsedMd5()) && MD5Utils.checkFileMD5(downloadPath, mPlugin.getUsedMd5())) {
				CMBCLog.d(TAG, "installFromDownload : " + cachePath);
				// updateType 0 wipes the old cache so the archive replaces it entirely. Other
				// types unzip over the existing files, which the incremental case in
				// readWebPluginInfo depends on.
				if (mPlugin.updateType == 0) {
					FileUtil.deleteFile(cachePath);
				}
				boolean unzipFlg = PluginSecurityManager.unzip(downloadPath, cachePath);
				if (unzipFlg) {
					// The manifest is read first because, for updateType 1, it deletes the listed
					// files, so the hashes computed next describe the final tree.
					WebPluginInfo webPluginInfo = readWebPluginInfo(cachePath, mPlugin.updateType);
					// 计算包中文件的哈希并保存
					Map<String, String> shaMap = FileUtil.getSha1(new File(cachePath));
					// The name-to-hash map is serialised to JSON and stored against the plugin id
					// as miniAppId.
					String shaStr = new Gson().toJson(shaMap);
					WebPluginSha webPluginSha = new WebPluginSha();
					webPluginSha.miniAppId = mPlugin.pluginId;
					webPluginSha.shaList = shaStr;

					WebPluginShaDbHandler webPluginShaDbHandler = new WebPluginShaDbHandler(mContext);
					webPluginShaDbHandler.insert(webPluginSha);

					// A null info from readWebPluginInfo still reports code 1, just without the
					// web_plugin_info entry.
					sendMessage(1,
							webPluginInfo);
				} else {
					sendInvaildMessage();
				}


			} else {
				sendInvaildMessage();
			}
		} else if (mPlugin instanceof InnerPlugin) {
			CMBCLog.d(TAG, "install innerplugin " + mPlugin.name);
			// The copy runs only when the MD5 matches, because && stops at the first false
			// operand.
			if (MD5Utils.checkFileMD5(downloadPath, mPlugin.getUsedMd5())
					&& FileUtil.copyFile(downloadPath, cachePath)) {
				// Inner plugins are marked READY here; web plugins get READY inside
				// readWebPluginInfo.
				mPlugin.status = FwPluginStatus.READY;
				sendMessage(1, null);
			} else {
				sendInvaildMessage();
			}
		}
	}

	/**
	 * Marks the plugin INVALID and reports code 3 with no info attached.
	 */
	private void sendInvaildMessage() {
		mPlugin.status = FwPluginStatus.INVALID;// 无效数据
		sendMessage(3, null);
	}

	/**
	 * Installs from a package bundled in the app's assets. When no package is bundled, the outcome
	 * depends on instantDownload.
	 */
	private void installFromAsset() {
		String assetPath = FwPluginManager.getInstance(mContext).getPluginPathInAsset(mPlugin);
		if (FileUtil.isAssetFileExists(mContext, assetPath)) {// asset中是否内置
			// With an empty MD5 nothing is installed and no message is sent.
			if (!TextUtils.isEmpty(mPlugin.getUsedMd5())) {
				String cachePath = FwPluginManager.getInstance(mContext).getPluginPathInCache(mPlugin);
				if (mPlugin.updateType == 0) {
					FileUtil.deleteFile(cachePath);
				}
				if (mPlugin instanceof WebPlugin) {
					// Unlike the download path, this web branch unzips the asset without first
					// comparing an MD5.
					boolean unzipFlg = PluginSecurityManager.unzipFromAssetToDest(mContext, assetPath, cachePath);
					if (unzipFlg) {
						WebPluginInfo webPluginInfo = readWebPluginInfo(cachePath, mPlugin.updateType);
						// 计算包中文件的哈希并保存
						Map<String, String> shaMap = FileUtil.getSha1(new File(cachePath));
						String shaStr = new Gson().toJson(shaMap);
						WebPluginSha webPluginSha = new WebPluginSha();
						webPluginSha.miniAppId = mPlugin.pluginId;
						webPluginSha.shaList = shaStr;

						WebPluginShaDbHandler webPluginShaDbHandler = new WebPluginShaDbHandler(mContext);
						webPluginShaDbHandler.insert(webPluginSha);

						// Success is reported before the bundled archive is copied to the download
						// path below, so the message goes out before that copy finishes.
						sendMessage(1,
								webPluginInfo);

						// 利用asset 的包，初始化下载包
						String downloadPath = FwPluginManager.getInstance(mContext).getDownloadPluginPathInCache(mPlugin);
						FileUtil.copyFileFromAsset(mContext, assetPath, downloadPath);
					} else {
						sendInvaildMessage();
					}
				} else if (mPlugin instanceof InnerPlugin) {
					InnerPlugin inn = (InnerPlugin) mPlugin;
					String plugSize = FileUtil.getDirSizeStr(assetPath);
					// The asset's MD5 is checked first, and the copy runs only if the check
					// passes.
					if (MD5Utils.checkAssetFileMD5(mContext, assetPath, mPlugin.getUsedMd5())
							&& FileUtil.copyFileFromAsset(mContext, assetPath, cachePath)) {
						mPlugin.status = FwPluginStatus.READY;
						sendMessage(1, null);
					} else {
						sendInvaildMessage();
					}
				}
			}
		} else {
			// With no bundled package, a plugin without instantDownload is left as UNDOWNLOAD and
			// reported with code 1, while one with instantDownload is reported invalid.
			if (!mPlugin.instantDownload) {
				// 非及时下载
				mPlugin.status = FwPluginStatus.UNDOWNLOAD;
				sendMessage(1, null);
			} else {
				sendInvaildMessage();
			}
		}
	}

	/**
	 * Parses info.json from the unzipped directory into a WebPluginInfo. It returns null when the
	 * text is null, empty or not valid JSON, and in that case the plugin's status is left
	 * untouched.
	 */
	private WebPluginInfo readWebPluginInfo(String cachePath, int updateType) {
		String infoJson = FileUtil.readFile(cachePath + File.separator + INFO_FILE_NAME);
		if (!TextUtils.isEmpty(infoJson)) {
			try {
				JSONObject jsonObject = new JSONObject(infoJson);
				WebPluginInfo webPluginInfo = WebPluginInfo.parseJson(jsonObject);
				if (webPluginInfo != null) {
					// 增量更新时删除清单中列出的文件
					if (updateType == 1) {
						if (webPluginInfo.deleteList != null) {
							for (String fileName : webPluginInfo.deleteList) {
								if (!TextUtils.isEmpty(fileName)) {
									File fi = new File(cachePath + File.separator + fileName);
									if (isInsideDir(new File(cachePath), fi)) {
										fi.delete();
									}
								}
							}
						}

					}
					// Size is measured after the deletions, so it reflects only what remains.
					webPluginInfo.size = FileUtil.getDirSizeStr(cachePath);
				}
				// 设置状态
				if (mPlugin != null) {
					mPlugin.status = FwPluginStatus.READY;
				}
				return webPluginInfo;
			} catch (JSONException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. Example: dir /c/p
	 * and file /c/p/../x give /c/x, which lacks the prefix /c/p/ and is rejected. The added
	 * separator also keeps /c/p2/x from matching /c/p. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Builds the bundle the host reads: msg_what carries the code, plugins carries the plugin
	 * itself, and web_plugin_info carries the parsed info when present.
	 */
	private void sendMessage(int what, WebPluginInfo info) {
		// 发送界面消息
		Bundle b = new Bundle();
		if (info != null) {
			b.putParcelable("web_plugin_info", info);
		}
		if (mPlugin != null) {
			b.putParcelable("plugins", mPlugin);
		}
		b.putInt("msg_what", what);


		//发送消息
		WorkManager.getInstance(mContext).sendMessageToHost("plugin_install", b);
	}
}
