/*
 * A mutable holder that pairs an HTTP status code with the body text of one reply.
 */
package com.jalnelix.vcommand.http;

/**
 * 一次http应答的状态码和内容
 *
 */
public class Response {
    /**
     * This is 0 until setCode is called.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
