/*
 * Named group of WorkPlatformBean entries; the list stays null until it is assigned.
 */
package com.obnoza.client.bean.workPlatform;

import java.util.List;

public class WorkPlatformCategory {

    public String name;
    public List<WorkPlatformBean> workPlatformBeanList;
}
