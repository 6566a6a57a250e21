/*
 * Posts a form-encoded "use t" to a handler with no registered types. It checks for a 500 reply
 * and that the request body's heap buffer is released afterwards.
 */
package com.jalnelix.vcommand.handler;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

public class HttpMessageHandlerTest {

    @Test
    public void postReleasesItsBuffers() throws Exception {
        // An unpooled allocator exposes metrics, so the test can read how much heap memory the
        // request body still holds.
        UnpooledByteBufAllocator allocator = new UnpooledByteBufAllocator(false);
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/execute",
                allocator.heapBuffer().writeBytes("command=use+t".getBytes(StandardCharsets.UTF_8)));
        request.headers().set("Content-Type", "application/x-www-form-urlencoded");
        EmbeddedChannel channel = new EmbeddedChannel(new HttpMessageHandler(new HashMap<String, CommandHandler>()));
        channel.writeInbound(request);

        FullHttpResponse response = null;
        // The reply and the release can happen after writeInbound returns. The loop polls up to
        // 100 times, 20 ms apart (about 2 seconds), until a response exists and usedHeapMemory
        // reaches 0.
        for (int i = 0; i < 100 && (response == null || allocator.metric().usedHeapMemory() > 0); i++) {
            Thread.sleep(20);
            channel.runPendingTasks();
            // Only the first outbound message is kept; later passes just wait for the release.
            response = response == null ? channel.readOutbound() : response;
        }
        // No type "t" is registered, so the command fails and the reply status is 500.
        assertEquals(500, response.status().code());
        assertEquals(0, allocator.metric().usedHeapMemory());
        // The test releases the response itself so that its own buffer is not leaked.
        response.release();
    }
}
