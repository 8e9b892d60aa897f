package com.brameto.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Shared helpers for tests that open loopback links.
 */
public class NetTestSupport {

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls the condition every 20 ms for up to ten seconds and fails with the message if it never
     * holds.
     */
    public static void waitFor(String message, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(message, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
