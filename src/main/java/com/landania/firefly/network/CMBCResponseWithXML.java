package com.landania.firefly.network;

/**
 * 文本（XML）响应结果
 */
public class CMBCResponseWithXML extends CMBCResponseBase {
    /**
     * Body held as a plain string; whether the request succeeded comes from the inherited
     * errorCode.
     */
    private String xmlStr;

    public String getXmlStr() {
        return xmlStr;
    }

    public void setXmlStr(String xmlStr) {
        this.xmlStr = xmlStr;
    }
}
