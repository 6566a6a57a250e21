/*
 * Fires an all-idle event into an embedded channel and checks that ConnectManageHandler has closed
 * it.
 */
package com.jalnelix.vcommand.handler;

import static org.junit.Assert.assertFalse;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import org.junit.Test;

public class ConnectManageHandlerTest {

    @Test
    public void idleConnectionIsClosed() {
        EmbeddedChannel channel = new EmbeddedChannel(new ConnectManageHandler());
        // The event runs on the calling thread, so the channel state can be checked right away.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());
    }
}
