package com.obnoza.client.bean.bd;

/**
 * Generic wrapper where T is the payload type held in data, and status carries the result string.
 */
public class BdOcrResultBean<T> {

    /**
     * data : {"CRNM":"姓名"}
     * status : success
     */

    public T data;
    public String status;

}
