package com.landania.firefly.webview.plugin;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.landania.firefly.utils.CMBCLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取 res/xml/&lt;name&gt;.xml 中的插件：
 * &lt;feature name="服务名"&gt;&lt;param name="android-package" value="类名"/&gt;&lt;param name="onload" value="true"/&gt;&lt;/feature&gt;
 */
public class WebPluginConfigXmlParser {
    private static final String TAG = WebPluginConfigXmlParser.class.getSimpleName();
    private final List<WebPluginEntry> mEntries = new ArrayList<WebPluginEntry>();

    public void parse(Context context, String xmlName) {
        mEntries.clear();
        int id = context.getResources().getIdentifier(xmlName, "xml", context.getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String service = null;
            String pluginClass = null;
            boolean onload = false;
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("feature".equals(xml.getName())) {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                        onload = false;
                    } else if ("param".equals(xml.getName()) && service != null) {
                        String name = xml.getAttributeValue(null, "name");
                        String value = xml.getAttributeValue(null, "value");
                        if ("android-package".equals(name)) {
                            pluginClass = value;
                        } else if ("onload".equals(name)) {
                            onload = "true".equals(value);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    if (service != null && pluginClass != null) {
                        mEntries.add(new WebPluginEntry(service, pluginClass, onload));
                    }
                    service = null;
                }
                event = xml.next();
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            xml.close();
        }
    }

    public List<WebPluginEntry> getWebPluginEntries() {
        return mEntries;
    }
}
