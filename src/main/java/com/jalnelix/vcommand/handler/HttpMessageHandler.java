/*
 * Serves commands over HTTP: a request to /execute carries a "command" parameter in its query
 * string or, for POST, in its form body, and BaseHandler.handle runs it. Each request is processed
 * on a two-thread pool instead of the event loop. One Response object collects a code and text,
 * and writeResponse sends it from the finally block and then closes the connection. Code 200 is
 * sent as OK with a JSON content type, the 400 code as 404, and anything else as 500. Sharable, so
 * one instance and its selected handler type serve every channel.
 */
package com.jalnelix.vcommand.handler;

import com.jalnelix.vcommand.common.NamedThreadFactory;
import com.jalnelix.vcommand.common.VCommandException;
import com.jalnelix.vcommand.http.Response;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.ReferenceCountUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class HttpMessageHandler extends BaseHandler {

    static Logger logger = LoggerFactory.getLogger(HttpMessageHandler.class);

    // HTTP related constants

    static String CONTENT_TYPE = "Content-Type";
    static String CONTENT_LENGTH = "Content-Length";
    static String CONNECTION = "Connection";
    static String CONTENT_JSON = "application/json; charset=UTF-8";
    static String KEEP_ALIVE = "Keep-Alive";
    static String X_COMMAND = "X-Command";
    static String X_CONTEXT = "X-Context";
    static final String METHOD = "/execute";

    /**
     * Fixed at two threads, so at most two requests run commands at once and the rest queue; the
     * factory names the pool threads.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(2,
            new NamedThreadFactory(
                    "Http-Request-Process-Thread-Pool"));

    public HttpMessageHandler(Map<String, CommandHandler> commandHandlerContext) {
        super(commandHandlerContext);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
            throws Exception {
        // Only HttpRequest messages are handled; with CoreHandler's aggregator in front, this is
        // the full aggregated request.
        if (msg instanceof HttpRequest) {
            final HttpRequest httpRequest = (HttpRequest) msg;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Response response = new Response();
                    String uri = httpRequest.getUri();
                    String parameterStr = null;
                    // i > 0, so a "?" at index 0 does not start a query;
                    // "/execute?command=use%20x" gives uri "/execute" and parameterStr
                    // "command=use%20x".
                    int i = uri.indexOf("?");
                    if (i > 0) {
                        parameterStr = uri.substring(i + 1, uri.length());
                        uri = uri.substring(0, i);
                    }
                    // 去掉末尾的斜线
                    if (uri.endsWith("/")) {
                        // Only one trailing slash is removed, so "/execute/" matches but
                        // "/execute//" does not.
                        uri = uri.substring(0, uri.length() - 1);
                    }
                    try {
                        // Compared ignoring case, so "/EXECUTE" is accepted; the early return
                        // still reaches finally, which writes the 400 response.
                        if (!METHOD.equalsIgnoreCase(uri)) {
                            response.setMessage(HttpResponseStatus.BAD_REQUEST.reasonPhrase() + "\r\n");
                            response.setCode(HttpResponseStatus.BAD_REQUEST.code());
                            return;
                        }

                        Map<String, String> parameterMap = new HashMap<String, String>();
                        if (parameterStr != null) {
                            String[] parameterPairs = parameterStr.split("&");
                            for (String parameterPair : parameterPairs) {
                                // Pairs without exactly one "=" are dropped, for example "a", "a="
                                // and "a=b=c"; keys are lower-cased, so "Command" and "command"
                                // collide.
                                String[] parameterPart = parameterPair.split("=");
                                if (parameterPart.length == 2) {
                                    parameterMap.put(
                                            URLDecoder.decode(parameterPart[0], "UTF-8").toLowerCase(),
                                            URLDecoder.decode(parameterPart[1], "UTF-8"));
                                }
                            }
                        }
                        if (HttpMethod.POST.equals(httpRequest.getMethod())) {
                            // Decodes the form body of the request; with false,
                            // DefaultHttpDataFactory keeps the data in memory, and non-Attribute
                            // parts such as file uploads are skipped below.
                            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(
                                    new DefaultHttpDataFactory(false),
                                    httpRequest);
                            List<InterfaceHttpData> postDatas = decoder.getBodyHttpDatas();
                            for (InterfaceHttpData postData : postDatas) {
                                if (postData.getHttpDataType() != InterfaceHttpData.HttpDataType.Attribute)
                                    continue;
                                Attribute attribute = (Attribute) postData;
                                // Body values are put after query values, so a body field replaces
                                // a query field with the same lower-cased name.
                                parameterMap.put(attribute.getName().toLowerCase(), attribute.getValue());
                            }
                            // destroy frees the decoder's stored data once the attributes have
                            // been read.
                            decoder.destroy();
                            if (parameterStr != null && !parameterStr.isEmpty())
                                parameterStr += "&" + parameterMap.toString();
                            else
                                parameterStr = parameterMap.toString();
                        }

                        String command = getCommand(parameterMap);
                        if (StringUtils.isNotEmpty(command)) {
                            try {
                                // A trailing CRLF is removed so that it is not glued to the last
                                // argument after the split in handle.
                                if (command.endsWith("\r\n")) {
                                    command = command.substring(0, command.length() - 2);
                                }
                                // A newline is appended to every successful reply.
                                String result = handle(command) + "\n";
                                response.setCode(HttpResponseStatus.OK.code());
                                response.setMessage(result);
                            } catch (VCommandException e) {
                                logger.error("vcommand exception .uri:{}", uri, e);
                                response.setCode(HttpResponseStatus.INTERNAL_SERVER_ERROR.code());
                                response.setMessage(errorMessage(e) + "\n");
                                return;
                            }
                        } else {
                            // A missing or empty command parameter sets the 400 code, which
                            // writeResponse sends as 404.
                            response.setMessage(HttpResponseStatus.BAD_REQUEST.reasonPhrase() + "\r\n");
                            response.setCode(HttpResponseStatus.BAD_REQUEST.code());
                        }
                    } catch (Throwable e) {
                        // Any other failure, including a URL-decoding error, becomes 500 with the
                        // exception message, or with the standard reason phrase when the message
                        // is null.
                        logger.error("vcommand throwable.uri:{}", uri, e);
                        response.setCode(HttpResponseStatus.INTERNAL_SERVER_ERROR.code());
                        response.setMessage((e.getMessage() == null ?
                                HttpResponseStatus.INTERNAL_SERVER_ERROR.reasonPhrase() : e.getMessage()) + "\n");
                    } finally {
                        writeResponse(httpRequest, response, ctx);
                        // Released after the reply is written, because this handler consumes the
                        // request and does not pass it down the pipeline.
                        ReferenceCountUtil.release(httpRequest);
                    }
                }
            });
        }
    }


    private void writeResponse(HttpRequest httpRequest, Response response, ChannelHandlerContext ctx) {
        DefaultFullHttpResponse httpResponse;
        // Only a 200 reply gets a Content-Type header; each body is encoded by getBytes() in the
        // platform default charset.
        if (response.getCode() == HttpResponseStatus.OK.code()) {
            ByteBuf byteBuf = Unpooled.copiedBuffer(response.getMessage().getBytes());
            httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, byteBuf);
            HttpHeaders.addHeader(httpResponse,CONTENT_TYPE, CONTENT_JSON);
        } else if (response.getCode() == HttpResponseStatus.BAD_REQUEST.code()) {
            ByteBuf byteBuf = Unpooled.copiedBuffer(response.getMessage().getBytes());
            httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND, byteBuf);
        } else {
            ByteBuf byteBuf = Unpooled.copiedBuffer(response.getMessage().getBytes());
            httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR, byteBuf);
        }
        if (httpRequest != null) {
            ChannelFuture future = ctx.writeAndFlush(httpResponse);
            // The CLOSE listener closes the channel once the write completes, so each connection
            // serves one request.
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private String getCommand(Map<String, String> parameterMap) {
        // The key is lower-case because query and body names were both lower-cased when stored.
        return parameterMap.get("command");
    }

}
