package com.landania.firefly.paas.marketing;

/**
 * 可跳转数据：跳转类型、跳转地址、标题由子类给出，其余跳转参数在此
 */
public abstract class JumpData {
    /** 编号 */
    protected String mkId;
    /** 跳转地址参数 */
    protected String urlParam;
    /** 参数列表 */
    protected String paramList;
    /** 是否需要登录 */
    protected String loginFlag;
    /** 是否显示标题 */
    protected String titleFlag;
    /** 是否需要先请求 */
    protected String needReq;
    /** 请求地址 */
    protected String reqUrl;
    /** 请求参数 */
    protected String reqParam;
    /** 原参数 */
    protected String oldParam;

    /**
     * Subclasses keep the jump type, jump data and title in their own fields, and these accessors
     * give them one common shape.
     */
    public abstract String getJumpType();

    public abstract void setJumpType(String jumpType);

    public abstract String getJumpData();

    public abstract void setJumpData(String jumpData);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    /**
     * Every field here is a plain string, flags included, and stays null until set; nothing in
     * this class parses or checks the values.
     */
    public String getMkId() {
        return mkId;
    }

    public void setMkId(String mkId) {
        this.mkId = mkId;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public void setUrlParam(String urlParam) {
        this.urlParam = urlParam;
    }

    public String getParamList() {
        return paramList;
    }

    public void setParamList(String paramList) {
        this.paramList = paramList;
    }

    public String getLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(String loginFlag) {
        this.loginFlag = loginFlag;
    }

    public String getTitleFlag() {
        return titleFlag;
    }

    public void setTitleFlag(String titleFlag) {
        this.titleFlag = titleFlag;
    }

    public String getNeedReq() {
        return needReq;
    }

    public void setNeedReq(String needReq) {
        this.needReq = needReq;
    }

    public String getReqUrl() {
        return reqUrl;
    }

    public void setReqUrl(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    public String getReqParam() {
        return reqParam;
    }

    public void setReqParam(String reqParam) {
        this.reqParam = reqParam;
    }

    public String getOldParam() {
        return oldParam;
    }

    public void setOldParam(String oldParam) {
        this.oldParam = oldParam;
    }
}
