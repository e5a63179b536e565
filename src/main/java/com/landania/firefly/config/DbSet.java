/*
 * Supplies the fixed set of handler class names, currently holding one entry.
 */
package com.landania.firefly.config;

import java.util.HashSet;

class DbSet {

    public static HashSet getDbSet(){
        HashSet<String> dbSet = new HashSet<>();
        dbSet.add("com.landania.firefly.remoteui.RemoteBannerDbHandler");

        return dbSet;
    }
}
