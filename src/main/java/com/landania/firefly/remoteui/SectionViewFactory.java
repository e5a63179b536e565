/*
 * Maps a section type to its view: only "default" yields DefaultSectionView; null or any other
 * type throws IllegalArgumentException.
 */
package com.landania.firefly.remoteui;

public class SectionViewFactory {

    public static SectionView create(String type) {
        if (type == null) {
            throw new IllegalArgumentException("id is null!");
        }
        if ("default".equals(type)) {
            return new DefaultSectionView();
        } else {
            throw new IllegalArgumentException("Unknown id = " + type);
        }
    }

}
