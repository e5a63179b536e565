/*
 * Default section container that walks its section's component descriptors, builds a ComponentView
 * for each enabled, named one, and appends the resulting views to the parent.
 */
package com.landania.firefly.remoteui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

/**
 * 部件容器的（分组）的默认实现
 */
public class DefaultSectionView extends SectionView {

    private ViewGroup mContainer;

    @Override
    public View setup(ViewGroup viewGroup) {
        if (viewGroup != null && mRemoteSection != null) {
            for (RemoteComponent remoteComponent : mRemoteSection.components) {
                if (remoteComponent != null
                        && !TextUtils.isEmpty(remoteComponent.name) && remoteComponent.status) {
                    ComponentView componentView = getComponentView(remoteComponent.name);
                    if (componentView != null && !componentView.isRemove) {
                        View view = componentView.setActivity(mActivity).setRemoteComponent(remoteComponent).setup(viewGroup);
                        // A component may hand back the parent itself; adding a view to itself
                        // would fail, so only a distinct, non-null view is appended.
                        if (view != null && viewGroup != view) {
                            viewGroup.addView(view);
                        }
                    }
                }
            }
        }
        return viewGroup;
    }

    @Override
    public void refresh() {

    }

}
