/*
 * Unchecked exception that carries an HTTP-like status, a numeric error code and a message, which
 * the handlers turn into client output. Constructors without a status use 503, and those without
 * an error code use 10000. The stored message field overrides getMessage, so that text wins over
 * the one held by the superclass.
 */
package com.jalnelix.vcommand.common;

public class VCommandException extends RuntimeException {
    private static final long serialVersionUID = -1354478101601864178L;
    private static final int CODE_503 = 503;
    private static final int DEFAULT_ERROR_CODE = 10000;

    /** 与http响应状态相对应的status */
    private final int status;
    /** 自定义的errorcode */
    private final int errorcode;
    private final String message;

    /**
     * 构造方法
     *
     * @param cause
     *            原因
     */
    public VCommandException(Throwable cause) {
        // With only a cause, super(cause) builds its message from the cause's toString, and
        // getMessage then returns that text.
        super(cause);
        this.status = CODE_503;
        this.errorcode = DEFAULT_ERROR_CODE;
        this.message = super.getMessage();
    }

    /**
     * 构造方法
     *
     * @param message
     *            错误信息
     */
    public VCommandException(String message) {
        super(message);
        this.status = CODE_503;
        this.errorcode = DEFAULT_ERROR_CODE;
        this.message = message;
    }

    /**
     * 构造方法
     *
     * @param message
     *            错误信息
     * @param cause
     *            原因
     */
    public VCommandException(String message, Throwable cause) {
        // Only the cause goes to the superclass, so its own message is derived from the cause, but
        // the override makes getMessage return the given message.
        super(cause);
        this.status = CODE_503;
        this.errorcode = DEFAULT_ERROR_CODE;
        this.message = message;
    }

    /**
     * 构造方法.
     *
     * @param errorcode
     *            错误码
     * @param message
     *            错误信息
     */
    public VCommandException(int errorcode, String message) {
        super(message);
        this.status = CODE_503;
        this.errorcode = errorcode;
        this.message = message;
    }
    
    /**
     * 构造方法.
     *
     * @param status 响应码
     * @param errorcode 错误码
     * @param message 错误信息
     */
    public VCommandException(int status, int errorcode, String message) {
        super(message);
        this.status = status;
        this.errorcode = errorcode;
        this.message = message;
    }
    
    /**
     * 构造方法.
     *
     * @param status 响应码
     * @param errorcode 错误码
     * @param message 错误信息
     * @param cause 原因
     */
    public VCommandException(int status, int errorcode, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.errorcode = errorcode;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorcode() {
        return errorcode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives for example "error_code: 20001 error_message: ..."; the status is not included.
        StringBuilder builder = new StringBuilder();
        builder.append("error_code: " + errorcode + " ");
        builder.append("error_message: " + message);
        return builder.toString();
    }
}
