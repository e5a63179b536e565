/*
 * Pairs a load type string with lists of marketing beans keyed by string; both fields are public
 * and can be set directly.
 */
package com.landania.firefly.paas.marketing;

import java.util.List;
import java.util.Map;

public class MarketingDataSet {
    public String loadType;
    public Map<String, List<MarketingDataBean>> dataMap;

    public MarketingDataSet() {
    }

    public MarketingDataSet(String loadType, Map<String, List<MarketingDataBean>> dataMap) {
        this.loadType = loadType;
        this.dataMap = dataMap;
    }
}
