/*
 * Generic wrapper for every server reply: a success flag, a result code, a text for the user and a
 * typed record. T is chosen by the caller when parsing, for example Response<User>.
 */
package com.torvator.offlinegambling.net;

/**
 * 服务器接口的返回结果: {"success":true,"result":"结果码","resultCode":"提示文字","record":数据}
 */
public class Response<T> {
    private boolean success;
    /** 结果码, 如 "10001" */
    private String result;
    /** 给用户看的提示文字 */
    private String resultCode;
    private T record;

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public T getRecord() {
        return record;
    }

    /**
     * Only checks for null; an empty list or an empty object still counts as a record.
     */
    public boolean hasRecord() {
        return record != null;
    }
}
