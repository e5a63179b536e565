/*
 * Holds the server's update answer as parsed by Gson in UpdateAppManager.init; every value is a
 * string, so the type and flags are compared as text.
 */
package com.landania.firefly.paas.updateapp

class UpdateAppInfo (
        var newVersion: String,    // 最新版本号
        var updateType: String,    // 更新类型,1-无需更新；2-推荐更新；3-强制更新
        var desc: String,   // 更新说明
        var appMD5: String,     // 完整的apk文件的md5
        var url: String,    // 完整的apk文件存储的url
        var deltaUpdateUrl: String, // 增量更新的补丁文件存储url
        var deltaUpdateMD5: String, // 增量更新的补丁文件存储的md5
        var deltaUpdateFlag: String // 是否启用增量更新，1-启用；0-不启用
){
    override fun toString(): String {
        return "更新类型：$updateType , 新版本号： $newVersion"
    }
}
