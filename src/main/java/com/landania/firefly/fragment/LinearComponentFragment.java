/*
 * Builds a vertical stack of section views from the current tab's sections inside a LinearLayout.
 * initView inflates the layout and calls addViewToLayout, which walks mTab.sections, gets a view
 * per enabled section from getSectionView, sets the activity and section on it and attaches what
 * setup returns. getSectionView tries a configured package's SectionViewFactory by reflection and
 * falls back to the built-in one. No refresh operator is given to the sections, and updateAdapter
 * rebuilds the whole stack.
 */
package com.landania.firefly.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landania.firefly.R;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.remoteui.RemoteSection;
import com.landania.firefly.remoteui.RemoteUiManager;
import com.landania.firefly.remoteui.SectionView;
import com.landania.firefly.remoteui.SectionViewFactory;
import com.landania.firefly.utils.CMBCLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LinearComponentFragment extends FwRemoteUiBaseFragment {
    private static final String TAG = "LinearComponentFragment";
    /**
     * Section views from the latest build; cleared at the start of each rebuild.
     */
    protected LinkedList<SectionView> mSectionViews = new LinkedList<SectionView>();
    protected ViewGroup mContainer;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fw_fragment_linear_component, container, false);
        mContainer = (LinearLayout) mRootView.findViewById(R.id.ll_layout);
        addViewToLayout(mContainer);
        return mRootView;
    }

    protected void addViewToLayout(ViewGroup parentView) {
        // With no container, tab or sections, nothing is cleared or added.
        if(parentView != null && mTab != null && mTab.sections != null){
            //主要用于Sections Refresh
            mSectionViews.clear();

            for(RemoteSection section:mTab.sections){

                // Sections with status false get no view.
                if(section == null || section.status == false){
                    continue;
                }
                SectionView sectionView = getSectionView(section);

                if(sectionView != null){

                    // A repeated instance from the factory is listed once but still set up for
                    // this section.
                    if(!mSectionViews.contains(sectionView)){
                        mSectionViews.add(sectionView);
                    }
                    // Only the activity and section are passed on; no operator is set here.
                    View view = sectionView.setActivity(mAct)
                        .setRemoteSection(section)
                        .setup(parentView);
                    if(view != null){
                        // setup may hand back the container itself; it is not added to itself.
                        if(parentView != view){
                            parentView.addView(view);
                        }
                    }
                }
            }
        }
    }

    public SectionView getSectionView(RemoteSection section) {
        if(section != null && mContext != null){

            SectionView sectionView = null;
            String factoryPkg = RemoteUiManager.getInstance(mContext).getComponentViewFactoryPkg();
            // Empty or null package skips straight to the built-in factory.
            if(!TextUtils.isEmpty(factoryPkg)){
                try{
                    Class<?> clazz = Class.forName(factoryPkg+".SectionViewFactory");
                    Method method = clazz.getMethod("create", String.class);
                    // The receiver is ignored for a static create, and "default" is always the
                    // type requested. A missing class is ignored silently; only the listed checked
                    // exceptions are caught, so other failures leave this method.
                    sectionView = (SectionView)method.invoke(clazz, "default");
                }catch(ClassNotFoundException e){
                }catch (NoSuchMethodException e){
                    CMBCLog.e(TAG,e.getMessage(),e);
                }catch (IllegalAccessException e){
                }catch (InvocationTargetException e){
                    CMBCLog.e(TAG,e.getMessage(),e);
                }
            }

            if(sectionView == null){
                try{
                    // Only IllegalArgumentException is caught here; other exceptions from create
                    // propagate to the caller.
                    sectionView = SectionViewFactory.create("default");
                }catch (IllegalArgumentException e){
                    CMBCLog.e(TAG,e.getMessage(),e);
                }
            }

            if(sectionView != null){
                return sectionView;
            }
        }
        // Null when the section or context is null or no factory gave a view.
        return null;
    }

    @Override
    protected void initData() {

    }

    @Override
    public void updateAdapter() {
        // Removing first keeps the rebuild from adding a second copy of every section.
        mContainer.removeAllViews();
        addViewToLayout(mContainer);
        mContainer.invalidate();
    }

    @Override
    public void updateMenus(List<RemoteMenu> menus) {

    }
    @Override
    public void updateMenus(Map<String, List<RemoteMenu>> menuGroup) {

    }
}
