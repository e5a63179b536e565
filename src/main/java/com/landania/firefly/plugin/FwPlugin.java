/*
 * Data model for one plugin. parse fills it from a server JSON object, and it travels between
 * components as a Parcelable; FwPluginDeleteState, for instance, puts it in a Bundle under
 * "plugins". updateType decides whether getUsedDownloadUrl and getUsedMd5 return the full-package
 * or the patch values. handleState turns the current status into a state object whose handle
 * method does the work, downgrading an incremental or patch update to a full one once
 * downloadCount reaches the limit. The static finders return the first plugin in a list with a
 * given id or name.
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * FwPlugin为插件数据模型，由服务端返回的数据解析生成
 */
public class FwPlugin implements Parcelable {

    /**
     * JSON keys read by parse. status, fwPluginType, downloadCount and state are never read from
     * JSON.
     */
    protected static final String JSON_PLUGINID = "pluginId";
    protected static final String JSON_NAME = "name";
    protected static final String JSON_DOWNLOAD_URL = "downloadUrl";
    protected static final String JSON_MD5 = "md5";
    protected static final String JSON_TIMESTAMP = "timestamp";
    private static final String JSON_UPDATE_TYPE = "updateType";
    protected static final String JSON_SIZE = "size";
    public static final String JSON_VERSION = "pluginVersion";
    protected static final String JSON_INSTANT_DOWNLOAD = "instantDownload";
    protected static final String JSON_FULL_DOWNLOAD_URL = "fullDownloadUrl";
    protected static final String JSON_FULL_MD5 = "fullMd5";
    protected static final String JSON_PATCH_DOWNLOAD_URL = "patchDownloadUrl";
    protected static final String JSON_PATCH_MD5 = "patchMd5";
    protected static final String JSON_URL_PREFIX = "urlPrefix";

    /**
     * 0代表全量更新
     */
    public static final int UPDATE_TYPE_FULL = 0;

    /**
     * 1代表增量更新
     */
    public static final int UPDATE_TYPE_INCREMENT = 1;

    /**
     * 2代表删除插件
     */
    public static final int UPDATE_TYPE_DELETE = 2;

    /**
     * 3代表补丁更新
     */
    public static final int UPDATE_TYPE_PATCH = 3;

    /**
     * 插件ID
     */
    public String pluginId;

    /**
     * FwPlugin名字
     */
    public String name;

    /**
     * FwPlugin在服务端的请求路径
     */
    @Deprecated
    public String downloadUrl;

    /**
     * 下载的压缩文件的md5值
     */
    @Deprecated
    public String md5;

    /**
     * FwPlugin更新时间
     */
    public String timestamp;

    /**
     * FwPlugin更新的类型：0，1，2，3，分别代表全量更新，增量更新，删除和补丁更新
     */
    public int updateType;

    /**
     * FwPlugin的状态
     */
    public FwPluginStatus status;

    /**
     * 插件的大小
     */
    public String size;

    /**
     * 插件的版本号
     */
    public String version;

    /**
     * FwPlugin的类型
     */
    public FwPluginType fwPluginType;

    /**
     * 下载尝试次数，达到MAX_DOWNLOAD_COUNT时增量或补丁更新降级为全量更新
     */
    public int downloadCount;

    //************************增量更新辅助字段********************************/
    /**
     * 最大下载尝试次数
     */
    private static final int MAX_DOWNLOAD_COUNT = 3;

    /**
     * 是否立即下载
     */
    public boolean instantDownload;

    /**
     * 全量包下载地址
     */
    public String fullDownloadUrl;

    /**
     * 全量包md5值，防篡改校验
     */
    public String fullMd5;

    /**
     * 增量更新的补丁包地址
     */
    public String patchDownloadUrl;

    /**
     * 补丁包md5值，防篡改校验
     */
    public String patchMd5;

    /**
     * 资源地址前缀
     */
    public String urlPrefix;
    //************************************************************************/

    /**
     * 当前webPlugin状态
     */
    FwPluginParentState state;

    public FwPlugin() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together.
     */
    protected FwPlugin(Parcel in) {
        pluginId = in.readString();
        name = in.readString();
        downloadUrl = in.readString();
        md5 = in.readString();
        timestamp = in.readString();
        updateType = in.readInt();
        int tmpStatus = in.readInt();
        // Enums travel as their ordinal, with -1 for null, so the enum constant order must be the
        // same when writing and reading.
        status = tmpStatus == -1 ? null : FwPluginStatus.values()[tmpStatus];
        size = in.readString();
        version = in.readString();
        int tmpFwPluginType = in.readInt();
        fwPluginType = tmpFwPluginType == -1 ? null : FwPluginType.values()[tmpFwPluginType];
        downloadCount = in.readInt();
        instantDownload = in.readByte() != 0;
        fullDownloadUrl = in.readString();
        fullMd5 = in.readString();
        patchDownloadUrl = in.readString();
        patchMd5 = in.readString();
        // state is not parcelled, so a rebuilt plugin has no state object until handleState runs.
        urlPrefix = in.readString();

    }

    public static final Creator<FwPlugin> CREATOR = new Creator<FwPlugin>() {
        @Override
        public FwPlugin createFromParcel(Parcel source) {
            return new FwPlugin(source);
        }

        @Override
        public FwPlugin[] newArray(int size) {
            return new FwPlugin[size];
        }
    };

    private static final String TAG = "FwPlugin";

    /**
     * 根据插件Id获取FwPlugin
     * @param plugins 当前插件数据对象
     * @param pluginId 当前插件Id
     * @return 对应的插件，找不到时为null
     */
    public static FwPlugin getPluginByPath(ArrayList<FwPlugin> plugins, String pluginId) {
        // Matches on pluginId, not on a path, exactly like getPluginById. It returns the first
        // match, and null for a null list or an empty id.
        if (null != plugins && !TextUtils.isEmpty(pluginId)) {
            for (FwPlugin plugin : plugins) {
                if (pluginId.equals(plugin.pluginId)) {
                    return plugin;
                }
            }
        }
        return null;
    }


    /**
     * 根据插件的名字获取FwPlugin
     * @param plugins 当前插件数据对象
     * @param name 插件的名字
     * @return 对应的插件，找不到时为null
     */
    public static FwPlugin getPluginByName(List<? extends FwPlugin> plugins, String name) {
        // Returns the first plugin whose name equals the given one; null for a null list, an empty
        // name or no match.
        if (null != plugins && !TextUtils.isEmpty(name)) {
            for (FwPlugin plugin : plugins) {
                if (name.equals(plugin.name)) {
                    return plugin;
                }
            }
        }
        return null;
    }

    /**
     * 根据Plugin的id返回本地读取的plugin对象
     * @param plugins 当前插件数据对象
     * @param pluginId 插件Id
     * @return 当前对应的插件信息
     */
    public static FwPlugin getPluginById(List<? extends FwPlugin> plugins, String pluginId) {
        if (null != plugins && !TextUtils.isEmpty(pluginId)) {
            for (FwPlugin plugin : plugins) {
                if (pluginId.equals(plugin.pluginId)) {
                    return plugin;
                }
            }
        }
        return null;
    }

    /**
     * 解析json串的数据，生成webPlugin对象
     * @param json json原始串
     */
    protected void parse(JSONObject json) {
        if (null != json) {
            // optString yields an empty string for any missing key.
            pluginId = json.optString(JSON_PLUGINID);
            name = json.optString(JSON_NAME);
            downloadUrl = json.optString(JSON_DOWNLOAD_URL);
            md5 = json.optString(JSON_MD5);
            timestamp = json.optString(JSON_TIMESTAMP);
            // optInt yields 0 for a missing or non-numeric value, so such a plugin is treated as a
            // full update.
            updateType = json.optInt(JSON_UPDATE_TYPE);
            size = json.optString(JSON_SIZE);
            version = json.optString(JSON_VERSION);
            // True only when the value reads as "1", either the string or the number 1. Anything
            // else, including a missing key, is false.
            instantDownload = "1".equals(json.optString(JSON_INSTANT_DOWNLOAD));
            fullDownloadUrl = json.optString(JSON_FULL_DOWNLOAD_URL);
            fullMd5 = json.optString(JSON_FULL_MD5);
            patchDownloadUrl = json.optString(JSON_PATCH_DOWNLOAD_URL);
            patchMd5 = json.optString(JSON_PATCH_MD5);
            urlPrefix = json.optString(JSON_URL_PREFIX);

        }
    }

    /**
     * 管理FwPlugin不同状态的转化
     * @param context 上下文
     */
    public void handleState(Context context) {
        if (status != null) {
            CMBCLog.d(TAG, "plugin is "+this.name+" status is "+this.status);
            // state is reset first, so a status that creates no state does not re-run the state
            // from a previous call.
            state = null;
            switch (status) {
                case DOWNLOAD:
                case INVALID:
                    //下载次数达到上限,并且是增量或补丁包更新时，改为全量更新
                    if (downloadCount < MAX_DOWNLOAD_COUNT) {
                        state = new FwPluginDownloadState(context);
                    }
                    else if (downloadCount == MAX_DOWNLOAD_COUNT && ( updateType == UPDATE_TYPE_INCREMENT
                            || updateType == UPDATE_TYPE_PATCH)) {
                        updateType = UPDATE_TYPE_FULL;
                        state = new FwPluginDownloadState(context);
                    }
                    else {
                        if(this instanceof WebPlugin){
                            FwPluginManager.getInstance(context).sendWebPluginUpdate();
                        }
                    }
                    break;
                case DELETING:
                    state = new FwPluginDeleteState(context);
                    break;
                case INSTALL_FROM_ASSET:
                case INSTALL_FROM_DOWNLOAD:
                    state = new FwPluginInstallState(context);
                    break;
                case UNINSTALL:
                    state = new FwPluginUninstallState(context);
                    break;
            }
            if (null != state) {
                // The state receives this object after updateType may have been switched to full
                // above, so it sees the full-package URL and MD5.
                state.handle(this);
            }
        }
    }

    /**
     * 获取web插件的md5值，
     * @return 网页插件的md5值
     */
    public String getUsedMd5(){
        // Type 0 gives fullMd5, types 1 and 3 give patchMd5, and type 2 (delete) or any unknown
        // type gives null.
        String md5=null;
        switch (updateType){
            case FwPlugin.UPDATE_TYPE_FULL:
                md5= fullMd5;
                break;
            case FwPlugin.UPDATE_TYPE_INCREMENT:
            case FwPlugin.UPDATE_TYPE_PATCH:
                md5= patchMd5;
                break;
        }
        return md5;
    }

    /**
     * 根据不同的更新方式获取webPlugin的下载地址
     * @return 获取webPlugin的下载地址
     */
    public String getUsedDownloadUrl(){
        // Makes the same choice as getUsedMd5: the full URL for type 0, the patch URL for types 1
        // and 3, and null otherwise.
        String downloadUrl=null;
        switch (updateType){
            case FwPlugin.UPDATE_TYPE_FULL:
                downloadUrl= fullDownloadUrl;
                break;
            case FwPlugin.UPDATE_TYPE_INCREMENT:
            case FwPlugin.UPDATE_TYPE_PATCH:
                downloadUrl= patchDownloadUrl;
                break;
        }
        return downloadUrl;
    }

    /**
     * 将增量更新或补丁包更新的插件降级为全量更新方式
     */
    public void downgrade(){
        // Only updateType changes; downloadCount is kept, so handleState still sees the same
        // count.
        updateType = UPDATE_TYPE_FULL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pluginId);
        dest.writeString(this.name);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.md5);
        dest.writeString(this.timestamp);
        dest.writeInt(this.updateType);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeString(this.size);
        dest.writeString(this.version);
        dest.writeInt(this.fwPluginType == null ? -1 : this.fwPluginType.ordinal());
        dest.writeInt(this.downloadCount);
        // The boolean is stored as one byte, and the Parcel constructor reads any non-zero byte as
        // true.
        dest.writeByte(this.instantDownload ? (byte) 1 : (byte) 0);
        dest.writeString(this.fullDownloadUrl);
        dest.writeString(this.fullMd5);
        dest.writeString(this.patchDownloadUrl);
        dest.writeString(this.patchMd5);
        dest.writeString(this.urlPrefix);
    }
}
