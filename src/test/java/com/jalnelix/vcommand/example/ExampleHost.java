package com.jalnelix.vcommand.example;

import com.jalnelix.vcommand.server.CommandServer;

/**
 * Example host program: starts the server on port 4890 and registers KeyValueHandler as type "kv".
 */
public class ExampleHost {

    public static void main(String[] args) throws InterruptedException {
        // The type must be registered before clients send "use kv".
        CommandServer.getInstance().registerHandler("kv", new KeyValueHandler());
        System.out.println("vcommand listening on port 4890, handler type: kv");
        // Joining its own thread never returns, which keeps this process running.
        Thread.currentThread().join();
    }
}
