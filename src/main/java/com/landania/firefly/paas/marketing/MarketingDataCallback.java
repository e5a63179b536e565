/*
 * Receives the marketing beans for a function type, or the failure.
 */
package com.landania.firefly.paas.marketing;

import java.util.List;

public interface MarketingDataCallback {

    public void onSuccess(String functType, List<MarketingDataBean> data);

    public void onError(Throwable e);

}
