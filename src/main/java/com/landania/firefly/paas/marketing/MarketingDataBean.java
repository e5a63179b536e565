/*
 * Holds one marketing entry, both as Gson parses it from JSON and as MarketingDBHandler stores it,
 * adding display, image, timing and placement fields to the jump fields it inherits. Three fields
 * take their JSON names from SerializedName: urlType becomes jumpType, mkUrl becomes jumpData and
 * titleName becomes title. Equality and hashing depend on mkId alone.
 */
package com.landania.firefly.paas.marketing;

import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;
import com.google.gson.annotations.SerializedName;

public class MarketingDataBean extends JumpData {
    /**
     * Pattern for 14-digit timestamps with no separators, running from year down to seconds.
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";
    /**
     * 名称
     */
    protected String mkName;
    /**
     * 跳转类型
     */
    @SerializedName("urlType")
    protected String jumpType;
    /**
     * 跳转URL
     */
    @SerializedName("mkUrl")
    protected String jumpData;
    /**
     * 展示排序
     */
    protected String mkSort;

    /**
     * 图片名称
     */
    protected String imgName;
    /**
     * 图片尺寸大小
     */
    protected String imgSize;

    /**
     * 图片URL
     */
    protected String imgUrl;
    /**
     * 标题名称
     */
    @SerializedName("titleName")
    protected String title;
    /**
     * APP内展示的区域
     */
    public String mkArea;
    /**
     * 签名
     */
    protected String sign;
    /**
     * 生效到期时间
     */
    protected String endTime;
    /**
     * 生效开始时间
     */
    protected String startTime;

    /**
     * Has no SerializedName, so Gson matches it by field name; MarketingDBHandler's batch insert
     * overwrites it, and it is one of the three values that identify a stored row.
     */
    protected String funcType;

    protected static final String TAG = MarketingDataBean.class.getSimpleName();

    @Override
    public String toString() {
        // Produces mkId@mkName imgUrl; for mkId A1, mkName Loan and no imgUrl, the result is
        // A1@Loan null.
        StringBuilder sb = new StringBuilder();
        sb.append(mkId);
        sb.append("@");
        sb.append(mkName);
        sb.append(" ");
        sb.append(imgUrl);
        return sb.toString();
    }

    public String getMkName() {
        return mkName;
    }

    public void setMkName(String mkName) {
        this.mkName = mkName;
    }

    @Override
    public String getJumpType() {
        return jumpType;
    }

    @Override
    public void setJumpType(String jumpType) {
        this.jumpType = jumpType;
    }

    @Override
    public String getJumpData() {
        return jumpData;
    }

    @Override
    public void setJumpData(String jumpData) {
        this.jumpData = jumpData;
    }

    public String getMkSort() {
        return mkSort;
    }

    public void setMkSort(String mkSort) {
        this.mkSort = mkSort;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getImgSize() {
        return imgSize;
    }

    public void setImgSize(String imgSize) {
        this.imgSize = imgSize;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public String getMkArea() {
        return mkArea;
    }

    public void setMkArea(String mkArea) {
        this.mkArea = mkArea;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFuncType() {
        return funcType;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    /**
     * Compares mkId only. An object that is not a MarketingDataBean raises ClassCastException,
     * which is logged and returned as false; a null mkId on the argument likewise ends in a caught
     * exception and false.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        try {
            MarketingDataBean marketingDataBean = (MarketingDataBean)obj;
            return marketingDataBean.mkId.equals(this.mkId);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }
    @Override
    public int hashCode() {
        // Uses mkId's hash when mkId is non-empty, so beans that are equal by mkId hash alike;
        // otherwise falls back to the inherited hashCode.
        if(!TextUtils.isEmpty(mkId)) {
            return mkId.hashCode();
        }
        return super.hashCode();
    }
}
