package com.jalnelix.vcommand.example;

import com.jalnelix.vcommand.handler.CommandHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example handler: an in-memory key/value store. Each public method is a command.
 */
public class KeyValueHandler implements CommandHandler {
    /**
     * Commands may come from several connections at once; ConcurrentHashMap rejects null keys and
     * values.
     */
    private final Map<String, String> store = new ConcurrentHashMap<String, String>();

    public String set(String key, String value) {
        store.put(key, value);
        return "OK";
    }

    public String get(String key) {
        // An unknown key returns null, which is answered as success with no response.
        return store.get(key);
    }

    public String size() {
        return String.valueOf(store.size());
    }
}
