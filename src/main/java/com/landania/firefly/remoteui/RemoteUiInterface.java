package com.landania.firefly.remoteui;

import java.util.Map;

/**
 * Obtain extra params from other modules
 *
 */
public interface RemoteUiInterface {

    /**
     * Obtain extra params from other modules
     */
    Map<String, Object> genExtraParams();

}
