package com.obnoza.client.work.main.tabHome.view;

/**
 * 首页通告条目
 */
public class NewNoticeListBean {

    /**
     * The id is only written. Nothing here reads it back.
     */
    private String id;
    private String title;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
