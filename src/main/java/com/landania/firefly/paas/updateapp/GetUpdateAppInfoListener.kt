/*
 * Callback through which UpdateAppManager.init reports a parsed update answer.
 */
package com.landania.firefly.paas.updateapp

interface GetUpdateAppInfoListener {
    fun onSuccess(updateType: String, newAppVersion: String, desc: String)
}
