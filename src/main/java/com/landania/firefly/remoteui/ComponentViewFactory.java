/*
 * Maps a component name to a new ComponentView; only "GridViewComponent" is recognised, and a null
 * or unknown name throws IllegalArgumentException.
 */
package com.landania.firefly.remoteui;

/**
 * 构建组件视图体工厂
 */
public class ComponentViewFactory {

    public static ComponentView create(String name) {
        if (null == name) {
            throw new IllegalArgumentException("id is null!");
        }
        if ("GridViewComponent".equals(name)) {
            return new GridViewComponent();
        } else {
            throw new IllegalArgumentException("Unknown id = "+name);
        }
    }
}
