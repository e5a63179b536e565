/*
 * WidgetData holds one widget's settings as plain strings and moves them between JSON, Android
 * parcels and the widget database table. parse(JSONObject) fills every field except isChecked from
 * a server object, and parse(JSONArray) applies it to each element of an array. The nested objects
 * widgetViewData and widgetExt are kept as their JSON text, not as objects. writeToParcel and the
 * Parcel constructor must handle the twelve fields in the same order. equals looks only at
 * widgetId, and WidgetComparator orders widgets by the numeric value of widgetSort.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 封装widget相关数据
 *
 */
public class WidgetData implements android.os.Parcelable {

    private static final String TAG = WidgetData.class.getSimpleName();

    private static final String JSON_WIDGET_ID = "widgetId";

    private static final String JSON_WIDGET_NAME = "widgetName";

    private static final String JSON_WIDGET_ICON = "widgetIcon";

    private static final String JSON_WIDGET_DESCRIPTION = "widgetDescription";

    private static final String JSON_WIDGET_SORT = "widgetSort";

    private static final String JSON_WIDGET_VIEW_DATA = "widgetViewData";

    private static final String JSON_WIDGET_DEFAULT_SHOW_FLAG = "widgetDefaultShowFlag";

    private static final String JSON_WIDGET_GET_DATA_FLAG = "widgetGetDataFlag";

    private static final String JSON_WIDGET_EXT = "widgetExt";

    private static final String JSON_PRE_LOGIN_ENCRYPT = "preLoginEncrypt";

    private static final String JSON_AFT_LOGIN_ENCRYPT = "aftLoginEncrypt";

    public static final String CHECKED = "1";

    public static final String UNCHECKED = "0";

    public static final String MB_SERVER_DATA = "MB";

    public static final String NET_SERVER_DTATA = "NET";

    public String widgetId;

    public String widgetName;

    public String widgetIcon;

    public String widgetDescription;

    public String widgetSort;

    // 0\1 用来标记卡片是否显示,0表示隐藏，1表示显示
    public String widgetDefaultShowFlag;

    public String widgetViewData;

    // 0\1 用来标记是否需要调用后台接口获取数据,0表示不需要调用，1表示需要调用
    public String widgetGetDataFlag;

    public String widgetExt;

    /**
     * Starts as null and is set by neither JSON parser nor WidgetDbHandler.cursorToItem, so only
     * parcels and direct assignment carry a value.
     */
    public String isChecked = null;

    public String preLoginEncrypt;

    public String aftLoginEncrypt;

    public WidgetData() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; if one list changes without
     * the other, every later field receives its neighbour's value.
     */
    protected WidgetData(Parcel in) {
        widgetId = in.readString();
        widgetName = in.readString();
        widgetIcon = in.readString();
        widgetDescription = in.readString();
        widgetSort = in.readString();
        widgetDefaultShowFlag = in.readString();
        widgetViewData = in.readString();
        widgetGetDataFlag = in.readString();
        widgetExt = in.readString();
        isChecked = in.readString();
        preLoginEncrypt = in.readString();
        aftLoginEncrypt = in.readString();
    }

    /**
     * Returns null only for a null object or a thrown exception. Missing string keys become ""
     * through optString, not null.
     */
    public static WidgetData parse(JSONObject json) {
        if (json != null) {
            try {
                WidgetData widget = new WidgetData();
                widget.widgetId = json.optString(JSON_WIDGET_ID);
                widget.widgetName = json.optString(JSON_WIDGET_NAME);
                widget.widgetIcon = json.optString(JSON_WIDGET_ICON);
                widget.widgetDescription = json.optString(JSON_WIDGET_DESCRIPTION);
                widget.widgetSort = json.optString(JSON_WIDGET_SORT);

                // A nested object such as {"a":1} is stored as the text {"a":1}; if the key is
                // missing or holds a non-object value, the field stays null.
                JSONObject widgetViewDataJson = json.optJSONObject(JSON_WIDGET_VIEW_DATA);
                if (widgetViewDataJson != null) {
                    widget.widgetViewData = widgetViewDataJson.toString();
                }

                widget.widgetDefaultShowFlag = json.optString(JSON_WIDGET_DEFAULT_SHOW_FLAG);
                widget.widgetGetDataFlag = json.optString(JSON_WIDGET_GET_DATA_FLAG);
                widget.preLoginEncrypt = json.optString(JSON_PRE_LOGIN_ENCRYPT);
                widget.aftLoginEncrypt = json.optString(JSON_AFT_LOGIN_ENCRYPT);
                // Same rule as widgetViewData: only a JSON object value is kept, as text.
                JSONObject tmpExtJson = json.optJSONObject(JSON_WIDGET_EXT);
                if (tmpExtJson != null) {
                    widget.widgetExt = tmpExtJson.toString();
                }
                return widget;
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Never returns null: a null array gives an empty list. Non-object elements are skipped,
     * because optJSONObject returns null for them and parse(null) returns null.
     */
    static ArrayList<WidgetData> parse(JSONArray jsonArray) {
        ArrayList<WidgetData> result = new ArrayList<WidgetData>();
        if (jsonArray != null) {
            JSONObject json;
            for (int i = 0; i < jsonArray.length(); i++) {
                json = jsonArray.optJSONObject(i);
                WidgetData tmpWidget = WidgetData.parse(json);
                if (tmpWidget != null) {
                    result.add(tmpWidget);
                }
            }
        }
        return result;
    }

    /**
     * Two widgets are equal when their widgetId strings match, whatever their other fields hold;
     * two null ids also count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof WidgetData) {
            WidgetData tmp = (WidgetData) obj;
            if (tmp.widgetId == null) {
                if (this.widgetId == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return tmp.widgetId.equals(this.widgetId);
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the bare id, which may be null.
     */
    @Override
    public String toString() {
        return this.widgetId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(widgetId);
        dest.writeString(widgetName);
        dest.writeString(widgetIcon);
        dest.writeString(widgetDescription);
        dest.writeString(widgetSort);
        dest.writeString(widgetDefaultShowFlag);
        dest.writeString(widgetViewData);
        dest.writeString(widgetGetDataFlag);
        dest.writeString(widgetExt);
        dest.writeString(isChecked);
        dest.writeString(preLoginEncrypt);
        dest.writeString(aftLoginEncrypt);
    }

    public static final Parcelable.Creator<WidgetData> CREATOR = new Parcelable.Creator<WidgetData>() {
        @Override
        public WidgetData createFromParcel(Parcel source) {
            return new WidgetData(source);
        }

        @Override
        public WidgetData[] newArray(int size) {
            return new WidgetData[size];
        }
    };


    /**
     * Sorts ascending by widgetSort read as an int, so "2" comes before "10", the reverse of plain
     * string order.
     */
    public static class WidgetComparator implements Comparator<WidgetData> {

        @Override
        public int compare(WidgetData o1, WidgetData o2) {
            // If exactly one side is null, neither branch runs and 0 is returned, so the two count
            // as equal.
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 != null && o2 != null) {
                try {
                    int sort1 = Integer.parseInt(o1.widgetSort);
                    int sort2 = Integer.parseInt(o2.widgetSort);
                    if (sort1 > sort2) {
                        return 1;
                    } else if (sort1 < sort2) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
            return 0;
        }
    }
}
