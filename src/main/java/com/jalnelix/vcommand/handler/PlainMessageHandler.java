/*
 * Treats each inbound String message as one command, runs it through the shared handle logic, and
 * writes back the result or the error text with CRLF appended, leaving the connection open.
 */
package com.jalnelix.vcommand.handler;

import com.jalnelix.vcommand.common.VCommandException;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理纯文本（telnet方式）的命令，每行一个命令，连接保持打开
 *
 */
public class PlainMessageHandler extends BaseHandler {

    public PlainMessageHandler(Map<String, CommandHandler> commandHandlerContext) {
        super(commandHandlerContext);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
            throws Exception {
        // Any trailing CR and LF characters are removed, so "use t\r\n" reaches handle as "use t";
        // trailing spaces are kept.
        String command = StringUtils.stripEnd((String) msg, "\r\n");
        String result;
        try {
            result = handle(command);
        } catch (VCommandException e) {
            // A command error becomes the reply text. Other exceptions are not caught here.
            result = errorMessage(e);
        }
        ctx.writeAndFlush(result + "\r\n");
    }
}
