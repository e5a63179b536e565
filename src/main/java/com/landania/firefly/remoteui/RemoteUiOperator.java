package com.landania.firefly.remoteui;

import android.os.Bundle;

/**
 * 刷新接口
 */
public interface RemoteUiOperator {
    /**
     * 定向刷新某个组件
     * @param floorContentId 对应远程下发的floorContentId
     */
    void refresh(String floorContentId, Bundle param);
    /**
     * 全局刷新
     */
    void refreshAll();
}
