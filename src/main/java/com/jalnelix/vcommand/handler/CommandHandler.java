package com.jalnelix.vcommand.handler;

/**
 * vcommand的处理器都实现该接口
 *
 */

public interface CommandHandler {}
