/*
 * Runs a singleton Netty TCP server on port 4890 that starts listening as soon as it is created,
 * so the first getInstance call blocks until the bind finishes. Every accepted connection gets a
 * pipeline of idle detection, connection management and a core handler. Command handlers are added
 * through registerHandler, and shutdown stops both event loop groups.
 */
package com.jalnelix.vcommand.server;

import com.jalnelix.vcommand.handler.CommandHandler;
import com.jalnelix.vcommand.handler.ConnectManageHandler;
import com.jalnelix.vcommand.handler.CoreHandler;
import com.jalnelix.vcommand.handler.HttpMessageHandler;
import com.jalnelix.vcommand.handler.PlainMessageHandler;
import com.jalnelix.vcommand.handler.ShareHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

public class CommandServer implements RemotingServer {
    private final HttpMessageHandler httpMessageHandler;

    private EventLoopGroup selectorBossGroup = new NioEventLoopGroup(1,
            new DefaultThreadFactory("Remoting-Selector-Boss"));
    /**
     * A thread count of 0 makes Netty choose its default worker count.
     */
    private EventLoopGroup selectorWorkerGroup = new NioEventLoopGroup(0,
            new DefaultThreadFactory("Remoting-Selector-Worker"));
    //读空闲（0：不检测）超过readIdleSeconds时，触发READER_IDLE
    private int readIdleSeconds = 0;
    //写空闲（0：不检测）超过writeIdleSeconds时，触发WRITER_IDLE
    private int writeIdleSeconds = 0;
    //读写均空闲（0：不检测）超过allIdleSeconds时，触发ALL_IDLE
    private int allIdleSeconds = 60;
    private final int port = 4890;

    private ShareHandler shareHandler;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile CommandServer instance = null;

    /**
     * If the bind fails, the exception propagates from here and instance stays null, so a later
     * call tries again.
     */
    public static CommandServer getInstance() {
        if (instance == null) {
            synchronized (CommandServer.class) {
                if (instance == null) {
                    instance = new CommandServer();
                }
            }
        }
        return instance;
    }

    private CommandServer() {
        // Both handlers are set up before listen because the channel initializer reads
        // httpMessageHandler for each accepted connection.
        this.shareHandler = new ShareHandler();

        //create handle;
        this.httpMessageHandler = new HttpMessageHandler(ShareHandler.commandHandlerContext);
        //start listen
        this.listen();
    }

    @Override
    public void listen() {
        final ServerBootstrap serverBootstrap = new ServerBootstrap();

        serverBootstrap.group(this.selectorBossGroup, this.selectorWorkerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // With read and write checks off, an idle event fires only after 60
                        // seconds without reads or writes.
                        pipeline.addLast(new IdleStateHandler(readIdleSeconds,
                                writeIdleSeconds,
                                allIdleSeconds));
                        pipeline.addLast(new ConnectManageHandler());
                        // All connections share one HTTP handler, but each gets its own
                        // PlainMessageHandler.
                        pipeline.addLast(new CoreHandler(httpMessageHandler,
                                new PlainMessageHandler(ShareHandler.commandHandlerContext)));
                    }
                });

        try {
            // sync waits for the bind and rethrows its failure, for example when port 4890 is
            // taken.
            serverBootstrap.bind(new InetSocketAddress("0.0.0.0", port)).sync();

        } catch (Exception e) {
            // Releases the event loop threads before the failure reaches the caller.
            shutdown();
            throw new RuntimeException("bind port failed", e);
        }
    }

    @Override
    public void shutdown() {
        this.selectorBossGroup.shutdownGracefully();
        this.selectorWorkerGroup.shutdownGracefully();
    }

    /**
     * Delegates to the ShareHandler created in the constructor.
     */
    public void registerHandler(String type, CommandHandler commandHandler) {
        this.shareHandler.registerHandler(type, commandHandler);
    }


}
