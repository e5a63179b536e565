/*
 * Base for one section of the remote UI, configured through chained setters and then built by a
 * subclass's setup and refresh. Subclasses register the component views they create in
 * mComponentMap under their component id; refresh(id, param) sends a targeted refresh to those
 * views, and onDestroy drops the operator and destroys each one. getComponentView resolves an id
 * first through a host-supplied factory and then through the built-in one.
 */
package com.landania.firefly.remoteui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.landania.firefly.utils.CMBCLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SectionView {

    private static final String TAG = "SectionView";

    protected Activity mActivity;
    protected RemoteSection mRemoteSection;
    protected String mTabLayout;

    /**
     * Maps a component id to every view built for it; one id can map to several views.
     */
    protected Map<String, List<ComponentView>> mComponentMap = new HashMap<String, List<ComponentView>>();
    protected RemoteUiOperator mOperator;

    /**
     * 设置组件所需要的数据
     * @param remoteSection 远程下发的该组件的数据
     * @return this
     */
    public SectionView setRemoteSection(RemoteSection remoteSection) {
        mRemoteSection = remoteSection;
        return this;
    }

    /**
     * 某些组件需要
     * @param activity Activity对象
     * @return this
     */
    public SectionView setActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public SectionView setOperator(RemoteUiOperator operator) {
        mOperator = operator;
        return this;
    }

    public SectionView setTabLayout(String tabLayout) {
        mTabLayout = tabLayout;
        return this;
    }

    public void destroyOperator() {
        mOperator = null;
    }

    public abstract View setup(ViewGroup parent);
    public abstract void refresh();

    /**
     * Needs setActivity first, since the host factory package is looked up through RemoteUiManager
     * with mActivity. With package p, it calls the static create(String) of p.ComponentViewFactory
     * by reflection; any failure there is swallowed, with only a missing method logged, and leaves
     * null. A null result falls back to the built-in factory, whose IllegalArgumentException for
     * an unknown id yields null.
     */
    public ComponentView getComponentView(String componentId) {
        if (TextUtils.isEmpty(componentId)) {
            return null;
        }

        ComponentView componentView = null;

        String packageName = RemoteUiManager.getInstance(mActivity).getComponentViewFactoryPkg();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                Class<?> clazz = Class.forName(packageName + ".ComponentViewFactory");
                Method method = clazz.getMethod("create", String.class);
                componentView = (ComponentView) method.invoke(clazz, componentId);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        if (componentView == null) {
            try {
                componentView = ComponentViewFactory.create(componentId);
            } catch (IllegalArgumentException e) {
                CMBCLog.e(TAG, "Unknown id = " + componentId);
            }
        }

        return componentView;
    }

    /**
     * Ids with no registered views are ignored.
     */
    public void refresh(String componentId, Bundle param) {
        List<ComponentView> componentViewList = mComponentMap.get(componentId);
        if (componentViewList != null && componentViewList.size() > 0) {
            for (ComponentView componentView : componentViewList) {
                componentView.refresh(param);
            }
        }
    }

    /**
     * The operator is released before any component is destroyed.
     */
    public void onDestroy() {
        destroyOperator();
        if (mComponentMap != null) {
            Set<Map.Entry<String, List<ComponentView>>> entries = mComponentMap.entrySet();
            Iterator<Map.Entry<String, List<ComponentView>>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ComponentView>> entry = iterator.next();
                List<ComponentView> componentViewList = entry.getValue();
                for (ComponentView componentView : componentViewList) {
                    componentView.onDestroy();
                }
            }
        }
    }

}
