/*
 * Inspects the first bytes of a connection and installs either an HTTP pipeline or a plain-text
 * pipeline behind itself. If the first four bytes are "POST" or "GET ", it adds an HTTP request
 * decoder, an aggregator, a response encoder and the HTTP handler. Otherwise it adds string codecs
 * and the plain handler. The known flag makes this setup run once, until close resets it.
 */
package com.jalnelix.vcommand.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreHandler extends ChannelDuplexHandler {
    /**
     * Both patterns are four bytes, matching LEN; GET keeps its trailing space to reach that
     * length.
     */
    static final byte[] POST = "POST".getBytes();
    static final byte[] GET = "GET ".getBytes();
    static final int LEN = 4;
    private final AtomicBoolean known = new AtomicBoolean(false);
    private HttpMessageHandler httpMessageHandler;
    private PlainMessageHandler plainMessageHandler;

    public CoreHandler(HttpMessageHandler httpMessageHandler, PlainMessageHandler plainMessageHandler){
        this.httpMessageHandler = httpMessageHandler;
        this.plainMessageHandler = plainMessageHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
            throws Exception {

        if(!known.get()) {
            ByteBuf byteBuf =(ByteBuf) msg;
            if(byteBuf.readableBytes() > 0){
                byte[] bytes = new byte[LEN];
                // getBytes at the absolute index 0 only peeks and leaves the reader index alone,
                // so the message passes on intact to the codecs just added.
                byteBuf.getBytes(0, bytes);
                ChannelPipeline p = ctx.channel().pipeline();
                if (!Arrays.equals(POST, bytes) && !Arrays.equals(GET, bytes)) {
                    p.addLast("decoder", new StringDecoder());
                    // Each addAfter names the handler added just before it, so that name must
                    // already be in the pipeline.
                    p.addAfter("decoder", "encode",new StringEncoder());
                    p.addAfter("encode","plain",plainMessageHandler);
                } else {
                    p.addLast("decoder", new HttpRequestDecoder());
                    // Joins the parts of a request into one full message of at most 1048576 bytes
                    // (1 MiB).
                    p.addAfter("decoder", "aggregator", new HttpObjectAggregator(1048576));
                    p.addAfter("aggregator", "encoder", new HttpResponseEncoder());
                    p.addAfter("encoder","http",httpMessageHandler);
                }
                known.set(true);
            }
        }
        // The message is forwarded after the new handlers are in place, so this first message
        // already reaches them.
        super.channelRead(ctx, msg);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise future)
            throws Exception {
        super.close(ctx, future);
        known.set(false);
    }



}
