/*
 * Contract for a server that can start listening and shut down.
 */
package com.jalnelix.vcommand.server;

public interface RemotingServer {
    public void listen();
    public void shutdown();
}
