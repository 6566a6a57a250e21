/*
 * Closes a channel as soon as an IdleStateEvent reaches this handler; any other user event is
 * passed on to the next handler unchanged.
 */
package com.jalnelix.vcommand.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 连接空闲（IdleStateHandler触发IdleStateEvent）时关闭该连接
 *
 */
public class ConnectManageHandler extends ChannelDuplexHandler {

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            ctx.channel().close();
            // Returning here stops the idle event from being forwarded after the channel is
            // closed.
            return;
        }
        super.userEventTriggered(ctx, evt);
    }
}
