/*
 * Abstract base for a remote UI component view. A host wires in the activity, component
 * descriptor, operator, tab layout and section view through setters that each return this, so they
 * can be chained, then calls setup to build the view and refresh to update it from a Bundle.
 * Subclasses read the protected fields inside those two methods, and onDestroy drops the operator
 * reference.
 */
package com.landania.firefly.remoteui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ui组件的视图基类，需要继承此类，implement 方法即可
 */
public abstract class ComponentView {
    //容器
    protected ViewGroup mContainer;
    // 分组信息组件
    protected RemoteComponent mRemoteGroup;
    // 当前Activity
    protected Activity mActivity;
    // 操作类
    protected RemoteUiOperator mOperator;
    // 是否被移除
    public boolean isRemove;
    // tab布局名称
    protected String mTabLayout;
    // 当前组件关联的SectionView视图
    protected SectionView mSectionView;

    /**
     * Returns this so calls chain, as in setActivity(a).setRemoteComponent(c).setup(parent);
     * GridViewComponent skips filling its grid when this is unset.
     */
    public ComponentView setRemoteComponent(RemoteComponent component) {
        mRemoteGroup = component;
        return this;
    }

    public ComponentView setTabLayout(String tabLayout) {
        mTabLayout = tabLayout;
        return this;
    }

    public ComponentView setActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public ComponentView setOperator(RemoteUiOperator operator) {
        mOperator = operator;
        return this;
    }

    public void destroyOperator(){
        mOperator = null;
    }

    public ComponentView setSectionView(SectionView view) {
        mSectionView = view;
        return this;
    }

    public RemoteComponent getRemoteComponent() {
        return mRemoteGroup;
    }

    /**
     * 获得本身的视图
     */
    public ViewGroup getContainer() {
        return this.mContainer;
    }

    /**
     * 设置视图，返回这个view
     */
    public abstract View setup(ViewGroup viewGroup);

    /**
     * 刷新这个view
     */
    public abstract void refresh(Bundle message);

    /**
     * 销毁组件回调
     */
    public void onDestroy(){
        destroyOperator();
    }

}
