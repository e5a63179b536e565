/*
 * Keeps one process-wide copy of the server-driven UI data (tabs, a tree and a sorted flat list of
 * menus, white-list menus, banners and widgets) and tells registered listeners when it changes.
 * One of the init overloads stores the configuration, registers the worker listener and starts the
 * load worker. The worker listener starts one RemoteUiLoadThread at a time and receives its
 * results as Bundles, replacing the cached collections and turning the message code into listener
 * callbacks. Lookups such as getMenu and getBannerList then read the cached data, and clear wipes
 * the database tables, the memory copies and the stored version keys.
 */
package com.landania.firefly.remoteui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.AppManager;
import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.images.ImageCacheStrategy;
import com.landania.firefly.utils.images.ImageLoader;
import com.landania.firefly.work.WorkManager;
import com.landania.firefly.work.WorkerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteUiManager {
	private final static String TAG = "RemoteUiManager";
	
	/**
	 * Load origins, compared with the BUNDLE_LOAD_TYPE value of a worker message to decide whether
	 * the local-load callbacks fire as well.
	 */
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_SERVER = 2;

	static final String BUNDLE_SERVER_URL = "server_url";
	static final String BUNDLE_GET_MENUS_TYPE = "get_menus_type";
	static final String BUNDLE_TRANSID = "trans_id";
	static final String BUNDLE_PARAMS = "params";
	static final String BUNDLE_TABS = "tabs";
	static final String BUNDLE_MENUS = "menus";
	static final String BUNDLE_WHITE_MENUS = "white_menus";
	static final String BUNDLE_BANNERS = "banners";
	static final String BUNLDE_WIDGETS = "widgets";
	static final String BUNDLE_LOAD_TYPE = "load_type";
	
	static final String SP_REMOTE_UI_TIME_STAMP = "remote_ui_time_stamp";
	static final String SP_REMOTE_UI_VERSION = "remote_ui_version";
	static final String SP_WIDGET_UPDATE_TIME = "widget_update_time";
	
	static final String WORKER_LOAD_REMOTE_UI = "load_remote_ui";
	
	/**
	 * Values of the "msg_what" entry that onMessage switches on; any other value only replaces
	 * data and notifies nobody.
	 */
	static final int MSG_FINISH = 1;
	static final int MSG_UPDATE = 2;
	static final int MSG_FAILED = 3;
	
	static final String REMOTE_UI_TIME_STAMP_ZERO = "00000000000000";//无更新时间戳默认值
	
	/**
	 * Chooses the branch in onStart: normal loads use the init configuration, private loads use
	 * the trans id, URL and params carried in the Bundle.
	 */
	static final int GET_MENUS_TYPE_NORMAL = 0;
	static final int GET_MENUS_TYPE_PRIVATE = 1;
	
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile RemoteUiManager sInstance;
	
	private RemoteUiInterface mRemoteUiInterface;
	private String mGetMenuTransId;
	private String mServerUrl;
	private String mAssetName;
	private String[] mAssetImagePaths;
	private String mImageUrl;
	private String mLanguage;
	private String mAppVersion;
	private String mComponentViewFactoryPkg;
	/**
	 * Maps a module key to a full class name; read through getUiTemplateClassName, and null until
	 * set.
	 */
	private HashMap<String, String> mUiTemplates;
	/**
	 * Copy-on-write, so each notification loop iterates a snapshot and a listener may add or
	 * remove listeners inside its own callback.
	 */
	private List<RemoteUiListener> mRemoteUiListeners = new CopyOnWriteArrayList<RemoteUiManager.RemoteUiListener>();;
	
	/**
	 * Holds only root menus keyed by id; every other menu is reachable through its parent's child
	 * list, as built by sortMenu.
	 */
	private HashMap<String, RemoteMenu> mMenuMap = new HashMap<String, RemoteMenu>();
	private HashMap<String, RemoteBanner> mBannerMap = new HashMap<String, RemoteBanner>();
	
	/**
	 * Holds every menu, roots and children alike, in menuSort order, so it shares the same objects
	 * with the tree in mMenuMap.
	 */
	private List<RemoteMenu> mMenuList = new ArrayList<RemoteMenu>();//所有menu list
	private volatile List<RemoteMenu> mWhiteMenuList;//白名单封装成功的menu
	private List<WidgetData> mWidgetList = new ArrayList<WidgetData>();
	
	private ArrayList<RemoteTab> mTabList = new ArrayList<RemoteTab>();
	private boolean mIsTabIncrement = true;//tab更新方式，true:增量更新，false:全量更新

	/**
	 * Non-null while a load is in progress; onStart queues requests instead of starting a second
	 * thread, and the FINISH or FAILED message clears it.
	 */
	private RemoteUiLoadThread mLoadThread;
	private int mWidgetNewCount;
	/**
	 * Static, so component-to-menu-id lists are shared by all callers and survive clear.
	 */
	private static Map<String, List<String>> sLayoutMenuMap = new HashMap<String, List<String>>();

	// 当前客户号
	private String mCustId;
	
	private Context mContext;
	
	/**
	 * Bridges WorkManager and this manager; the order of messages it receives drives both data
	 * replacement and listener callbacks.
	 */
	private WorkerListener mWorkerListener = new WorkerListener() {
		// Only the latest request made while a thread is running is kept; an earlier waiting
		// Bundle is overwritten and never run.
		private Bundle mWaitingBundle;
		
		// Starts a load thread only when none is running. A private request with an empty trans id
		// returns without starting anything, and an empty server URL falls back to the one given
		// to init.
		@Override
		public void onStart(Bundle bundle) {
			if (mLoadThread == null) {
				int type = bundle.getInt(BUNDLE_GET_MENUS_TYPE, RemoteUiManager.GET_MENUS_TYPE_NORMAL);
				switch (type) {
				case GET_MENUS_TYPE_PRIVATE:
					String privateTransId = bundle.getString(BUNDLE_TRANSID);
					if (TextUtils.isEmpty(privateTransId)) {
						return;
					}
					
					String serverUrl = bundle.getString(BUNDLE_SERVER_URL);
					if(TextUtils.isEmpty(serverUrl)){
						serverUrl = mServerUrl;
					}
					
					String params = bundle.getString(BUNDLE_PARAMS);
					mLoadThread = new RemoteUiLoadThread(mContext, serverUrl, privateTransId, null, 
							null, mLanguage, mAppVersion, true, params);
					
					break;
				case GET_MENUS_TYPE_NORMAL:
					mLoadThread = new RemoteUiLoadThread(mContext, getServerUrl(), getMenuTransId(), getAssetName(), 
							getAssetImagePath(), mLanguage, mAppVersion, false);
					break;
				default:
					break;
				}
				
				// The thread runs on the shared pool, and the waiting slot is emptied because this
				// request is the one now being served.
				ThreadPoolManager.getInstance().execute(mLoadThread);
				mWaitingBundle = null;
			} else {
				mWaitingBundle = bundle;
			}
		}

		// Each list key is optional, so a message may replace only part of the data. Tabs and
		// widgets are refilled in place, so lists already returned by getAllTabs or getWidgets see
		// the change. Menus, white menus and banners are replaced with new objects, so references
		// handed out earlier keep the old data.
		@Override
		public void onMessage(Bundle bundle) {
			if (bundle != null) {
				if (bundle.getParcelableArrayList(BUNDLE_TABS) != null) {
					ArrayList<RemoteTab> list = bundle.getParcelableArrayList(BUNDLE_TABS);
					if (list != null) {
						mTabList.clear();
						mTabList.addAll(list);
					}
				}
				
				if (bundle.getParcelableArrayList(BUNDLE_MENUS) != null) {
					ArrayList<RemoteMenu> list = bundle
							.getParcelableArrayList(BUNDLE_MENUS);
					if (list != null) {
						// sortMenu rebuilds parent and child links on the same objects that
						// sortMenuList then orders, so the tree and the flat list share menu
						// instances.
						mMenuMap = sortMenu(list);
						mMenuList = sortMenuList(list);
					}
				}

				if (bundle.getParcelableArrayList(BUNDLE_WHITE_MENUS) != null) {
					ArrayList<RemoteMenu> list = bundle
							.getParcelableArrayList(BUNDLE_WHITE_MENUS);
					if (list != null) {
						mWhiteMenuList = sortMenuList(list);
					}
				}
				
				if (bundle.getParcelableArrayList(BUNDLE_BANNERS) != null) {
					ArrayList<RemoteBanner> list = bundle
							.getParcelableArrayList(BUNDLE_BANNERS);
					if (list != null) {
						mBannerMap = listToMap(list);
					}
				}
				
				if (bundle.getParcelableArrayList(BUNLDE_WIDGETS) != null) {
					ArrayList<WidgetData> list = bundle
							.getParcelableArrayList(BUNLDE_WIDGETS);
					if (list != null) {
						mWidgetList.clear();
						mWidgetList.addAll(list);
					}
				}

				int what = bundle.getInt("msg_what", -1);
				CMBCLog.d(TAG, "worker message is " + what);

				int loadType = bundle.getInt(BUNDLE_LOAD_TYPE, -1);
				// UPDATE only notifies; FINISH and FAILED also end the current load so that a
				// queued request can run.
				switch (what) {
				case MSG_UPDATE:
					onUpdate();
					// For a local load the order is update, then local success, then local finish,
					// so by the time the finish callback runs the data is already in place.
					if (RemoteUiManager.TYPE_LOCAL == loadType) {
						onLoadLocalData();
						
						onLoadLocalDataFinish();
					}
					
					break;
				case MSG_FINISH:
					// Clearing the thread before the callbacks lets a listener that starts a new
					// load from onFinish get a new thread instead of being queued.
					mLoadThread = null;
					
					// A finished load drops this listener, which is why getPrivateMenus and the
					// queued-request replay below register it again before starting.
					WorkManager.getInstance(mContext).unregisterWorkerListener(RemoteUiManager.WORKER_LOAD_REMOTE_UI);
					
					onUpdate();
					onFinish();
					
					break;
				case MSG_FAILED:
					mLoadThread = null;
					
					// With no error code in the Bundle, listeners get 0.
					int errorCode = bundle.getInt("msg_error_code", 0);
					onError(errorCode, null);
					if (RemoteUiManager.TYPE_LOCAL == loadType) {
						onLoadLocalDataError(errorCode);
						
						onLoadLocalDataFinish();
					}
					
					// Only a failed server load unregisters the listener; after a failed local
					// load it stays registered, presumably for messages from the same worker.
					if(RemoteUiManager.TYPE_SERVER == loadType) {
						WorkManager.getInstance(mContext).unregisterWorkerListener(RemoteUiManager.WORKER_LOAD_REMOTE_UI);
					}
					break;
				default:
					break;
				}
				
				// Replays the request queued while the thread was busy. Registering again is
				// needed because FINISH unregistered this listener.
				if (mLoadThread == null && mWaitingBundle != null) {
					WorkManager.getInstance(mContext).registerWorkListener(RemoteUiManager.WORKER_LOAD_REMOTE_UI, this);
					onStart(mWaitingBundle);
				}
				
			}
		}
		
	};

	private RemoteUiManager(Context context) {
		// Keeps the application context, so holding the singleton does not keep an Activity alive.
		mContext = context.getApplicationContext();
	}
	
	/**
	 * 获取实例
	 * @param context Content实例，不允许为null
	 * @return
	 */
	public static RemoteUiManager getInstance(Context context){
		// A null context returns null even when an instance already exists, so callers must pass a
		// context every time.
		if (context == null){
			return null;
		}
		
		if (sInstance == null){
			synchronized (RemoteUiManager.class) {
				if (sInstance == null){
					sInstance = new RemoteUiManager(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Walks the menu tree depth first and adds each checked menu before its checked descendants.
	 * Example: root A (checked) with child B (checked) gives [A, B]. Null input returns null; a
	 * leaf's null child list makes the recursive call return null, which is skipped.
	 */
	public static ArrayList<RemoteMenu> getCheckedMenu(List<RemoteMenu> menus) {
		if (menus == null) {
			return null;
		}

		ArrayList<RemoteMenu> result = new ArrayList<RemoteMenu>();

		for (RemoteMenu menu : menus) {
			if (menu.isChecked) {
				result.add(menu);
			}
			ArrayList<RemoteMenu> temp = getCheckedMenu(menu.getChildMenus());
			if (temp != null && temp.size() > 0) {
				result.addAll(temp);
			}
		}

		return result;
	}

	/**
	 * Sets the flag on every descendant of the given menu, never on the menu itself: a child is
	 * checked exactly when its id is in the list. Example: ids ["a"] and children a and b give a
	 * checked and b unchecked. An empty id list leaves all flags as they were.
	 */
	public static RemoteMenu setCheckedMenu(RemoteMenu menu,
			List<String> checkedMenuIds) {
		if (menu == null || checkedMenuIds == null) {
			return menu;
		}

		if (menu.getChildMenus() != null && menu.getChildMenus().size() > 0
				&& checkedMenuIds.size() > 0) {
			for (RemoteMenu sub : menu.getChildMenus()) {
				if (checkedMenuIds.contains(sub.getMenuId())) {
					sub.isChecked = true;
				} else {
					sub.isChecked = false;
				}

				if (sub.getChildMenus() != null) {
					setCheckedMenu(sub, checkedMenuIds);
				}
			}
		}

		return menu;
	}
	
	/**
	 * 初始化
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePath assets图片路径
	 * @param templates 控件映射关系
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,String assetImagePath,
			HashMap<String, String> templates, RemoteUiListener listener) {
		// Passes null language and version, so the full overload falls back to the app's language
		// and version.
		init(serverUrl, getMenuTransId, assetName, imageUrl, assetImagePath, templates, listener, null, null);
	}
	
	/**
	 * 初始化,加载语言
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePath assets图片路径
	 * @param templates 控件映射关系
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 * @param language 配置语言
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,String assetImagePath,
			HashMap<String, String> templates, RemoteUiListener listener, String language, String appVersion) {
		// Wraps the single asset image path in a one-element array; a null path becomes an array
		// holding null.
		String[] assetImagePathList = new String[] { assetImagePath };
		init(serverUrl, getMenuTransId, assetName, imageUrl, assetImagePathList, templates, listener, language, appVersion,null);
	}
	
	/**
	 * 初始化,添加图片缓存策略
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePath assets图片路径
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 * @param appVersion 预设应用版本号
	 * @param imageCacheStrategy 图像缓存管理策略
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,String assetImagePath,
			RemoteUiListener listener, String appVersion,ImageCacheStrategy imageCacheStrategy) {
		// No templates and no language here, so mUiTemplates is set to null and the language comes
		// from AppManager.
		String[] assetImagePathList = new String[] { assetImagePath };
		init(serverUrl, getMenuTransId, assetName, imageUrl, assetImagePathList, null, listener, null, appVersion,imageCacheStrategy);
	}
	
	/**
	 * 初始化
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePathList assets图片路径
	 * @param templates 控件映射关系
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,String[] assetImagePathList,
			HashMap<String, String> templates, RemoteUiListener listener) {
		init(serverUrl, getMenuTransId, assetName, imageUrl, assetImagePathList, templates, listener, null, null);
	}
	
	/**
	 * 初始化,加载语言
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePathList assets图片路径
	 * @param templates 控件映射关系
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 * @param language 配置语言
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,String[] assetImagePathList,
			HashMap<String, String> templates, RemoteUiListener listener, String language, String appVersion) {
		init(serverUrl, getMenuTransId, assetName, imageUrl, assetImagePathList, templates, listener, language, appVersion,null);
	}
	
	/**
	 * 初始化,添加图片缓存策略
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePathList assets图片路径
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 * @param appVersion 预设应用版本号
	 * @param imageCacheStrategy 图像缓存管理策略
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,String[] assetImagePathList,
			RemoteUiListener listener, String appVersion,ImageCacheStrategy imageCacheStrategy) {
		// Like the overload above, this sets templates to null and takes the default language.
		init(serverUrl, getMenuTransId, assetName, imageUrl, assetImagePathList, null, listener, null, appVersion,imageCacheStrategy);
	}
	
	/**
	 * 初始化,添加图片缓存策略
	 * @param serverUrl 服务器Uri
	 * @param getMenuTransId 获取menuTransId
	 * @param assetName assets读取Json文件名
	 * @param imageUrl 图片Url
	 * @param assetImagePathList assets图片路径
	 * @param template 控件映射关系
	 * @param listener 监听接口(tabs、menus、banner加载完成时，回调对应方法)
	 * @param appVersion 预设应用版本号
	 * @param imageCacheStrategy 图像缓存管理策略 
	 */
	public void init(String serverUrl, String getMenuTransId, String assetName, String imageUrl,
			String[] assetImagePathList, HashMap<String, String> template, RemoteUiListener listener, String language, String appVersion,
			ImageCacheStrategy imageCacheStrategy) {
		// The server URL and asset name are only overwritten when non-empty, so a later init keeps
		// earlier values. The trans id, image paths, image URL and templates are always
		// overwritten, even with null.
		if (!TextUtils.isEmpty(serverUrl)) {
			this.mServerUrl = serverUrl;
		}
		if (!TextUtils.isEmpty(assetName)) {
			this.mAssetName = assetName;
		}

		this.mGetMenuTransId = getMenuTransId;
		this.mAssetImagePaths = assetImagePathList;
		this.mImageUrl = imageUrl;
		this.mUiTemplates = template;
		
		// A null or already registered listener is ignored, so calling init again with the same
		// listener does not duplicate callbacks.
		addRemoteUiListener(listener);
		if (TextUtils.isEmpty(appVersion)) {
			this.mAppVersion = AndroidUtil.getAppVersion(mContext);
		} else{
			this.mAppVersion = appVersion;
		}
		
		if(TextUtils.isEmpty(language)) {
			this.mLanguage = AppManager.getInstance(mContext).getLanguage();
		} else {
			this.mLanguage = language;
		}
		
		
		// Registering before startWorker matters, because messages from the worker reach this
		// manager only through the registered listener.
		if (mContext != null) {
			ImageLoader.getInstance().init(mContext,imageCacheStrategy);
			WorkManager.getInstance(mContext).registerWorkListener(WORKER_LOAD_REMOTE_UI, mWorkerListener);
			WorkManager.getInstance(mContext).startWorker(WORKER_LOAD_REMOTE_UI, null);
		}
	}
	
	/**
	 * 设置包含通用Component的View的工厂类完成包路径
	 * @param pkg
	 */
	public RemoteUiManager setComponentViewFactoryPkg(String pkg){
		this.mComponentViewFactoryPkg = pkg;
		return this;
	}
	
	/**
	 * 返回包含通用Component的View的工厂类完成包路径
	 * @return 包名
	 */
	public String getComponentViewFactoryPkg(){
		// When no package was set, this falls back to the application's own package name.
		if (TextUtils.isEmpty(mComponentViewFactoryPkg)){
			return AndroidUtil.getPackageName(mContext);
		}
		return mComponentViewFactoryPkg;
	}
	
	/**
	 * 根据图片名得到图片url
	 * @param imageName menu图片名字
	 * @return 图片Url
	 */
	public String genRemoteMenuImgUrl(String imageName) {
		// Without a base image URL there is no address; otherwise the name is appended after a
		// slash, for example base "img" and name "a.png" give "img/a.png". A null name is
		// concatenated as the text "null".
		if (TextUtils.isEmpty(mImageUrl)) {
			return null;
		}
		
		return mImageUrl + "/" + imageName;
	}
	
	/**
	 * 设置模板映射关系
	 * @param template
	 */
	public void setUiTemplate(HashMap<String, String> template) {
		this.mUiTemplates = template;
	}
	
	public HashMap<String, String> getUiTemplates() {
		return mUiTemplates;
	}

	/**
	 * 根据模块号得到对应class
	 * @param module 模块号
	 * @return 模板Class类完整名称
	 */
	public String getUiTemplateClassName(String module) {
		if (mUiTemplates != null) {
			return mUiTemplates.get(module);
		}
		return null;
	}
	
	/**
	 * 获取服务器Uri
	 * @return 服务器Uri
	 */
	public String getServerUrl() {
		return mServerUrl;
	}
	
	/**
	 * 获取获取menuId
	 * @return transID
	 */
	String getMenuTransId() {
		return mGetMenuTransId;
	}

	/**
	 * 得到图片Url
	 * @return 图片Url
	 */
	public String getImageUrl() {
		return mImageUrl;
	}
	
	/**
	 * 得到assets下Json文件名
	 * @return assets Json文件名
	 */
	public String getAssetName() {
		return mAssetName;
	}
	
	/**
	 * 得到assets下图片文件存放路径
	 * @return assets下图片的路径
	 */
	public String[] getAssetImagePath() {
		return mAssetImagePaths;
	}
	
	/**
	 * 得到所有menu
	 * @return 所有menu
	 */
	public HashMap<String, RemoteMenu> getAllMenus() {
		return mMenuMap;
	}
	
	/**
	 * 得到所有banner
	 * @return 所有banner
	 */
	public HashMap<String, RemoteBanner> getAllBanners() {
		return mBannerMap;
	}
	
	/**
	 * 得到所有tab
	 * @return 所有Tab
	 */
	public ArrayList<RemoteTab> getAllTabs() {
		return mTabList;
	}
	
	/**
	 * 注册监听，null或已注册的监听会被忽略
	 * @param listener RemoteUiListener监听实例
	 */
	public synchronized void addRemoteUiListener(RemoteUiListener listener){
		if (listener != null && !mRemoteUiListeners.contains(listener)){
			mRemoteUiListeners.add(listener);
		}
	}
	
	/**
	 * 移除监听
	 * @param listener RemoteUiListener监听实例
	 */
	public synchronized void removeRemoteUiListener(RemoteUiListener listener){
		mRemoteUiListeners.remove(listener);
	}
	
	/**远程入口界面数据更新*/
	private synchronized void onUpdate(){
		// Callers hold the manager lock during this loop, so a listener that blocks here delays
		// every other synchronized method.
		if (mRemoteUiListeners.size() > 0){
			for (RemoteUiListener l : mRemoteUiListeners){
				l.update();
			}
		}
	}
	
	/** 本地加载成功 */
	private synchronized void onLoadLocalData(){
		if (mRemoteUiListeners.size() > 0) {
			for (RemoteUiListener l : mRemoteUiListeners) {
				l.onLoadLocalSuc();
			}
		}
	}

	/** 本地加载失败 */
	private synchronized void onLoadLocalDataError(int errorcode) {
		if (mRemoteUiListeners.size() > 0) {
			for (RemoteUiListener l : mRemoteUiListeners) {
				l.onLoadLocalErr(errorcode);
			}
		}
	}

	/**本地加载完成*/
	private synchronized void onLoadLocalDataFinish() {
		if (mRemoteUiListeners.size() > 0) {
			for (RemoteUiListener l : mRemoteUiListeners) {
				l.onLoadLocalFinish();
			}
		}
	}

	/**下载资源完成*/
	private synchronized void onFinish(){
		if (mRemoteUiListeners.size() > 0){
			for (RemoteUiListener l : mRemoteUiListeners){
				l.onFinish();
			}
		}
	}
	
	/**加载失败*/
	private synchronized void onError(int errCode, String desc){
		if (mRemoteUiListeners.size() > 0){
			for (RemoteUiListener l : mRemoteUiListeners){
				l.error(errCode, desc);
			}
		}
	}
	
	/**
	 * 根据menuId返回menu
	 * @param menuId
	 * @return RemoteMenu
	 */
	public RemoteMenu getMenu(String menuId) {
		// Checks the root keys first, then searches each root's subtree depth first. The roots
		// come from a HashMap, so the order in which subtrees are searched is unspecified.
		if (mMenuMap == null || TextUtils.isEmpty(menuId)) {
			return null;
		}

		if (mMenuMap.containsKey(menuId)) {
			return mMenuMap.get(menuId);
		}

		RemoteMenu result = null;

		Iterator<Map.Entry<String, RemoteMenu>> iter = mMenuMap.entrySet()
				.iterator();

		while (iter.hasNext()) {
			Map.Entry<String, RemoteMenu> entry = iter.next();
			RemoteMenu menu = (RemoteMenu) entry.getValue();

			RemoteMenu temp = getMenu(menu.getChildMenus(), menuId);
			if (temp != null) {
				result = temp;
				break;
			}
		}

		return result;
	}
	
	/**
	 * 获取指定城市下的RemoteMenu
	 * @param menuId 功能id
	 * @param cityId 城市代码
	 * @return RemoteMenu
	 */
	public RemoteMenu getMenu(String menuId, String cityId) {
		// A menu matches the city when its area value is empty, contains "0000", or contains the
		// city id as a substring; for example area "3100,3200" matches city "3100". A root whose
		// id matches but whose area fails returns null without searching any children.
		if (mMenuMap == null || TextUtils.isEmpty(menuId) || TextUtils.isEmpty(cityId)) {
			return null;
		}

		if (mMenuMap.containsKey(menuId)) {
			RemoteMenu menu = mMenuMap.get(menuId);
			if(TextUtils.isEmpty(menu.getAreaNum()) || menu.getAreaNum().contains("0000") || menu.getAreaNum().contains(cityId)) {
				return menu;
			}
			return null;
		}

		RemoteMenu result = null;

		Iterator<Map.Entry<String, RemoteMenu>> iter = mMenuMap.entrySet()
				.iterator();

		while (iter.hasNext()) {
			Map.Entry<String, RemoteMenu> entry = iter.next();
			RemoteMenu menu = (RemoteMenu) entry.getValue();

			// A descendant that has the id but fails the area test does not end the search, and
			// the other roots are still searched.
			RemoteMenu temp = getMenu(menu.getChildMenus(), menuId);
			if(temp != null) {
				if (TextUtils.isEmpty(temp.getAreaNum()) || temp.getAreaNum().contains("0000") || temp.getAreaNum().contains(cityId)) {
					result = temp;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Pre-order depth-first search: a menu is tested before its children, and the first match
	 * found is returned.
	 */
	private RemoteMenu getMenu(List<RemoteMenu> mList, String menuId) {
		if (mList == null || TextUtils.isEmpty(menuId)) {
			return null;
		}

		for (RemoteMenu menu : mList) {
			if (menuId.equals(menu.getMenuId())) {
				return menu;
			} else {
				if (menu.getChildMenus() != null) {
					RemoteMenu temp = getMenu(menu.getChildMenus(), menuId);
					if (temp != null) {
						return temp;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * 根据bannerId返回banner
	 * @param bannerId
	 * @return RemoteBanner
	 */
	public RemoteBanner getBanner(String bannerId) {
		if (mBannerMap == null || TextUtils.isEmpty(bannerId)) {
			return null;
		}
		
		return mBannerMap.get(bannerId);
	}
	
	/**
	 * Keys banners by their id; a later banner with the same id replaces the earlier one.
	 */
	private HashMap<String, RemoteBanner> listToMap(ArrayList<RemoteBanner> list) {
		HashMap<String, RemoteBanner> result = new HashMap<String, RemoteBanner>();
		if (list != null) {
			for (RemoteBanner item : list) {
				result.put(item.id, item);
			}
		}

		return result;
	}
	
	/**
	 * Rebuilds the menu tree from a flat list. Child lists are reset first so that repeated calls
	 * on the same objects do not append children twice. A menu whose parent id is empty or not in
	 * the list becomes a root. Example: A (no parent), B (parent A) and C (parent X, absent) give
	 * roots A and C, with B under A. Only roots are keys of the result.
	 */
	private HashMap<String, RemoteMenu> sortMenu(List<RemoteMenu> list) {
		HashMap<String, RemoteMenu> result = new HashMap<String, RemoteMenu>();
		if (list != null) {
			HashMap<String, RemoteMenu> temp = new HashMap<String, RemoteMenu>();

			for (RemoteMenu item : list) {
				item.setChildMenus(null);
				// Menus sharing an id collapse to the last one in the list, so only that one
				// appears in the tree.
				temp.put(item.getMenuId(), item);
			}

			ArrayList<String> bottomIds = new ArrayList<String>();

			Iterator<Map.Entry<String, RemoteMenu>> iter = temp.entrySet()
					.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, RemoteMenu> entry = iter.next();
				RemoteMenu menu = (RemoteMenu) entry.getValue();
				String menuParent = menu.getMenuParent();
				if (!TextUtils.isEmpty(menuParent)) {
					RemoteMenu parentMenu = temp.get(menuParent);
					if (parentMenu == null) {
						bottomIds.add(menu.getMenuId());
					} else {
						// Children are attached in HashMap iteration order, so the order inside a
						// child list does not follow menuSort.
						parentMenu.addChildMenu(menu);
					}
				} else {
					bottomIds.add(menu.getMenuId());
				}
			}

			for (String id : bottomIds) {
				result.put(id, temp.get(id));
			}
		}

		return result;
	}
	
	/**
	 * Sorts a copy by menuSort ascending, then by name, and puts an empty name first. Example:
	 * (2,"b"), (1,"z"), (2,"a") becomes (1,"z"), (2,"a"), (2,"b"). Null or empty input gives a new
	 * empty list.
	 */
	private List<RemoteMenu> sortMenuList(List<RemoteMenu> list) {
		List<RemoteMenu> newList = new ArrayList<RemoteMenu>();
		if (list != null && list.size() > 0) {
			newList.addAll(list);
			Collections.sort(newList, new Comparator<RemoteMenu>() {

				@Override
				public int compare(RemoteMenu lhs, RemoteMenu rhs) {
					if (lhs.getMenuSort() == rhs.getMenuSort()) {
						if (TextUtils.isEmpty(lhs.getMenuName())){
							return -1;
						}
						if (TextUtils.isEmpty(rhs.getMenuName())){
							return 1;
						}
						return lhs.getMenuName().compareTo(rhs.getMenuName());
					} else {
						return lhs.getMenuSort() - rhs.getMenuSort();
					}
				}
			});
		}

		return newList;
	}
	
	/**
	 * 返回排序后的所有menu
	 * @return 排序后的menu列表
	 */
	public List<RemoteMenu> getMenuList() {
		return mMenuList;
	}

	/**
	 * 返回排序后的所有白名单menu
	 * @return 排序后的白名单menu列表
	 */
	public List<RemoteMenu> getWhiteMenuList() {
		return mWhiteMenuList;
	}
	
	/**
	 * 根据menuId list 获取 menu list
	 * @param menuIds
	 * @return menu list
	 */
	public ArrayList<RemoteMenu> getMenuList(List<String> menuIds) {
		// Keeps the order of the ids, skips ids that are not found, and repeats a menu whose id is
		// repeated; each lookup goes through getMenu, so nested menus are found too.
		ArrayList<RemoteMenu> mList = new ArrayList<RemoteMenu>();
		if (menuIds != null) {
			for (String id : menuIds) {
				RemoteMenu menu = getMenu(id);
				if (menu != null) {
					mList.add(menu);
				}
			}
		}
		
		return mList;
	}
	
	/**
	 * 获取属于parentId的所有子菜单，parentId不允许为null{@see TextUtils.isEmpty}否则返回null
	 * @param parentId 父菜单id
	 * @return 所有的子菜单
	 */
	public List<RemoteMenu> getChildMenuList(String parentId){
		// Reads the flat sorted list, so the result holds only direct children, in menuSort order.
		if (TextUtils.isEmpty(parentId)){
			return null;
		}
		
		List<RemoteMenu> menus = new ArrayList<RemoteMenu>();
		if (mMenuList != null && mMenuList.size() > 0){
			for (RemoteMenu menu : mMenuList){
				if (parentId.equals(menu.getMenuParent())){
					menus.add(menu);
				}
			}
		}
		
		return menus;
	}

	/**
	 * 根据menugroup id 获取 menugroup list
	 * @param menuGroupIdMaps
	 * @return menugroup list
	 */
	public HashMap<String, List<RemoteMenu>> getMenuGroupMap(
			HashMap<String, List<String>> menuGroupIdMaps) {
		// Group keys that are empty are dropped; a null id list for a key yields an empty list for
		// that key.
		HashMap<String, List<RemoteMenu>> result = new HashMap<String, List<RemoteMenu>>();

		if (menuGroupIdMaps != null) {
			Iterator<Map.Entry<String, List<String>>> iter = menuGroupIdMaps
					.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, List<String>> entry = iter.next();
				String key = entry.getKey();
				if (!TextUtils.isEmpty(key)) {
					result.put(key, getMenuList(entry.getValue()));
				}
			}
		}

		return result;
	}

	/**
	 * 根据bannerId list 获取 banner list
	 * @param bannerIds
	 * @return banner list
	 */
	public ArrayList<RemoteBanner> getBannerList(List<String> bannerIds) {
		ArrayList<RemoteBanner> result = new ArrayList<RemoteBanner>();
		if (bannerIds != null) {
			for (String id : bannerIds) {
				// Unknown ids are skipped, and the result follows the order of the requested ids.
				if (mBannerMap.containsKey(id)) {
					result.add(mBannerMap.get(id));
				}
			}
		}

		return result;
	}
	
	/**
	 * 切换language(已有数据范围内的切换，不会新增菜单或banner等)
	 * @param language 语言
	 */
	public void switchLanguage(String language){
		// An empty language falls back to the app language. Only the objects already in memory
		// change; nothing is reloaded.
		if(TextUtils.isEmpty(language)) {
			this.mLanguage = AppManager.getInstance(mContext).getLanguage();
		} else {
			this.mLanguage = language;
		}
		
		for(RemoteTab tab : mTabList) {
			tab.switchLanguage(mLanguage);
		}
		
		// Only the values of the map are visited, so for menus these are the roots; the white-list
		// menus are not touched here.
		switchLanguageInMap(mMenuMap, mLanguage);
		
		switchLanguageInMap(mBannerMap, mLanguage);
		
		// Listeners get one update after all the languages have been switched.
		onUpdate();
	}

	@SuppressWarnings("unchecked")
	private void switchLanguageInMap(@SuppressWarnings("rawtypes") HashMap maps, String language){
		if(maps == null || TextUtils.isEmpty(language)){
			return;
		}
		
		// Raw types let one loop serve both the menu map and the banner map, which holds only if
		// every value is a RemoteUi.
		for(Iterator iter = maps.entrySet().iterator(); iter.hasNext(); ){
			Map.Entry<String, RemoteUi> entry = (Map.Entry<String, RemoteUi>) iter.next();
			RemoteUi item = entry.getValue();
			item.switchLanguage(language);
		}
	}
	
	/**
	 * 获取私有menu，在触发时调用，使用默认url
	 *
	 * @param transId 接口名
	 *
	 */
	public void getPrivateMenus(String transId){
		getPrivateMenus(null, transId, null);
	}
	
	/**
	 * 获取私有menu，在触发时调用
	 * @param serverUrl
	 * @param transId 接口名
	 * 
	 */
	public void getPrivateMenus(String serverUrl, String transId){
		getPrivateMenus(serverUrl, transId, null);
	}
	/**
	 * 获取私有menu，在触发时调用
	 *
	 * @param serverUrl
	 * @param transId 接口名
	 * @param params 其它参数
	 *
	 */
	public void getPrivateMenus(String serverUrl, String transId, String params){
		if(TextUtils.isEmpty(serverUrl)){
			serverUrl = this.mServerUrl;
		}
		
		// Registering again is needed because a finished load has unregistered the listener. If a
		// load is already running, onStart stores this Bundle and runs it later.
		if (mContext != null) {
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_GET_MENUS_TYPE, GET_MENUS_TYPE_PRIVATE);
			bundle.putString(BUNDLE_TRANSID, transId);
			bundle.putString(BUNDLE_PARAMS, params);
			bundle.putString(BUNDLE_SERVER_URL, serverUrl);
			
			WorkManager.getInstance(mContext).registerWorkListener(WORKER_LOAD_REMOTE_UI, mWorkerListener);
			WorkManager.getInstance(mContext).startWorker(WORKER_LOAD_REMOTE_UI, bundle);
		}
	}

	/**
	 * 设置tab更新类型，默认为增量更新
	 * @param isIncrement 增量更新开关（true：增量更新/false：全量更新）
	 */
	public void setTabUpdateType(boolean isIncrement){
		// Only stored here and returned by getTabUpdateType; this class itself does not read it.
		this.mIsTabIncrement = isIncrement;
	}
	
	/**
	 * 获取tab更新类型
	 * @return 增量更新开关（true：增量更新/false：全量更新）
	 */
	public boolean getTabUpdateType() {
	    return this.mIsTabIncrement;
	}

	/**
	 * 设置当前客户号
	 * @param custId 客户号id
	 */
	@Deprecated
	public void setCustId(String custId) {
		this.mCustId = custId;
	}

	/**
	 * 得到当前客户号
	 * @return 当前客户号
	 */
	@Deprecated
	public String getCustId() {
		return mCustId;
	}
	
	public void setRemoteUiInterface(RemoteUiInterface remoteUiInterface) {
		this.mRemoteUiInterface = remoteUiInterface;
	}
	
	public RemoteUiInterface getRemoteUiInterface() {
		return this.mRemoteUiInterface;
	}
	
	public Map<String, Object> getExtraParams() {
		// Null when no interface has been set; otherwise the interface builds a new map on each
		// call.
		if (this.mRemoteUiInterface != null) {
			return this.mRemoteUiInterface.genExtraParams();
		}
		
		return null;
	}
	
	public List<WidgetData> getWidgets(){
		return this.mWidgetList;
	}
	
	/**
	 * Only stored; clear resets it to 0.
	 */
	public void setWidgetNewCount(int newCount) {
		this.mWidgetNewCount = newCount;
	}
	
	public int getWidgetNewCount() {
		return mWidgetNewCount;
	}
	
	public  void removeMenu(String menuId){
		// Removes every entry with this id from the flat list only; the tree in mMenuMap is
		// unchanged, so getMenu can still return the menu.
		try{
			if(mMenuList!=null && menuId!=null){	
				Iterator<RemoteMenu> iterator = mMenuList.iterator();
				
				while (iterator.hasNext()) {
					RemoteMenu remoteMenu = iterator.next();
					if(menuId.equals(remoteMenu.getMenuId())){
						iterator.remove();
					}
				}
			}
		}catch(Exception e){
			CMBCLog.e(TAG,e.getMessage(),e);
		}
	}
	
	/**
	 * 重载
	 * @see #removeMenu(String)
	 * @param menu RemoteMenu实例
	 */ 
	public  void removeMenu(RemoteMenu menu) {
		// Matching uses RemoteMenu.equals, and as with the id version only the flat list changes.
		try {
			if (mMenuList != null && menu != null) {
				Iterator<RemoteMenu> iterator = mMenuList.iterator();

				while (iterator.hasNext()) {
					RemoteMenu tmpMenu = iterator.next();
					if (menu.equals(tmpMenu)) {
						iterator.remove();
					}
				}
			}
		} catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 清除功能记录
	 */
	public void clear() {
		// Database rows for tabs, menus and banners are deleted through handlers built with the
		// current language; widget rows are deleted without one.
		RemoteTabDbHandler remoteTabDbHandler = new RemoteTabDbHandler(mContext, mLanguage);
		remoteTabDbHandler.deleteAll();

		RemoteMenuDbHandler remoteMenuDbHandler = new RemoteMenuDbHandler(mContext, mLanguage);
		remoteMenuDbHandler.deleteAll();

		RemoteBannerDbHandler remoteBannerDbHandler = new RemoteBannerDbHandler(mContext, mLanguage);
		remoteBannerDbHandler.deleteAll();

		WidgetDbHandler handler = new WidgetDbHandler(mContext);
		handler.deleteAll();

		if (this.mMenuList != null) {
			this.mMenuList.clear();
		}
		
		if (this.mMenuMap != null) {
			this.mMenuMap.clear();
		}
		
		// Dropping the thread reference lets the next onStart create a new load thread at once
		// instead of queuing the request.
		this.mLoadThread = null;
		
		if (this.mTabList != null) {
			this.mTabList.clear();
		}

		if (this.mBannerMap != null) {
			this.mBannerMap.clear();
		}
		
		if (this.mWhiteMenuList != null) {
			this.mWhiteMenuList.clear();
		}
		
		if (this.mWidgetList != null) {
			this.mWidgetList.clear();
		}
		mWidgetNewCount = 0;
	    // Removing the stored timestamp, version and widget time keys leaves no record of earlier
	    // loads in GlobalConfig for the next one.
	    GlobalConfig.getInstance(mContext).remove(SP_REMOTE_UI_TIME_STAMP);
		GlobalConfig.getInstance(mContext).remove(SP_WIDGET_UPDATE_TIME);
		GlobalConfig.getInstance(mContext).remove(SP_REMOTE_UI_VERSION);
	}
	
	/**
	 * 把菜单ID列表放入每个component中
	 * 
	 * @param component
	 * @param menus
	 */
	public static void putMenusByComponentId(String component, List<String> menus) {
		// Stores the caller's list itself, and a second call with the same component replaces the
		// earlier list.
		if (!TextUtils.isEmpty(component) && menus != null) {
			sLayoutMenuMap.put(component, menus);
		}
	}
	
	/**
	 * 根据每个component中获取菜单ID列表
	 * 
	 * @param ComponentId
	 * @return
	 */
	public static List<String> getMenusByComponentId(String ComponentId) {
		// An empty id or an unknown component returns null.
		if (!TextUtils.isEmpty(ComponentId)) {
			return sLayoutMenuMap.get(ComponentId);
		}
		return null;
	}
	
	/**
	 * 远程界面加载监听
	 */
	public interface RemoteUiListener{
		/**
		 * 资源数据更新
		 */
		void update();
		/**
		 * 远程资源加载完成
		 */
		void onFinish();
		/**
		 * 远程加载失败
		 * @param errCode 错误码
		 * @param desc 错误描述(预留)
		 */
		void error(int errCode, String desc);
		/**
		 * 本地资源加载完成
		 */
		void onLoadLocalSuc();
		/**
		 * 本地资源加载失败
		 * @param errorcode 错误码
		 */
		void onLoadLocalErr(int errorcode);
		/**
		 * 本地加载完成(可能会去请求远程更新)
		 */
		void onLoadLocalFinish();
	}
}
