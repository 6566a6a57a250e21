/*
 * Keeps one static concurrent map from handler type to CommandHandler; registerHandler adds or
 * replaces an entry that every instance then sees.
 */
package com.jalnelix.vcommand.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShareHandler {


    public  static Map<String, CommandHandler> commandHandlerContext = new ConcurrentHashMap<String, CommandHandler>();

    public void registerHandler(String type,CommandHandler commandHandler){
        commandHandlerContext.put(type,commandHandler);
    }

}
