/*
 * Exercises JsonContentServer and JsonContentClient over loopback. It covers text exchange with
 * and without a length header, the raw two-byte length prefix, clock-driven auto-connect, per-key
 * routing in JsonSocketFactory, and client bookkeeping under many connections. Every server a test
 * starts is recorded so stopServers can shut it down afterwards. Each server's received-event
 * handler feeds the shared lists and byte buffer, which the tests poll through waitFor because
 * delivery happens on network threads.
 */
package com.brameto.net;

import com.brameto.business.ServerTimeTickManager;
import com.brameto.net.base.NetChannel;
import com.brameto.net.client.tools.JsonContentClient;
import com.brameto.net.client.tools.JsonContentTools;
import com.brameto.net.client.tools.JsonSocketFactory;
import com.brameto.net.server.tools.JsonContentServer;
import com.brameto.net.server.tools.JsonServerClient;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.junit.After;
import org.junit.Test;

import static com.brameto.net.NetTestSupport.freePort;
import static com.brameto.net.NetTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class NetLinkTest {

    /**
     * JUnit creates a new instance for each test, so this list and the collectors below start
     * empty every time.
     */
    private final List<JsonContentServer> servers = new ArrayList<>();
    /**
     * Synchronized wrappers, because the handler appends from network threads while the test
     * thread reads.
     */
    private final List<String> serverTexts = Collections.synchronizedList(new ArrayList<>());
    private final List<Channel> serverChannels = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written under its own monitor, the same lock its size and toByteArray use, so reads see
     * whole writes.
     */
    private final ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();

    /**
     * Runs after every test, failing ones included, so no listener outlives its test.
     */
    @After
    public void stopServers() {
        for (JsonContentServer server : servers) {
            server.shutDown();
        }
    }

    private JsonContentServer startServer(int port, int headerSize) throws InterruptedException {
        JsonContentServer server = new JsonContentServer(port, headerSize);
        // Recorded before the wait, so the server is still shut down if it never starts listening.
        servers.add(server);
        server.addReceivedEvent((sender, channel, message, content) -> {
            // The cast assumes payloads are delivered as byte arrays.
            byte[] bytes = (byte[]) content;
            synchronized (serverBytes) {
                serverBytes.write(bytes, 0, bytes.length);
            }
            serverChannels.add(channel);
            serverTexts.add(new String(bytes, StandardCharsets.UTF_8));
        });
        waitFor("server listens", server::isConnected);
        return server;
    }

    /** Connects plain socket peers in batches that stay within the listen backlog, until the server lists them all. */
    private static List<Socket> listedPeers(JsonContentServer server, int port, int count) throws Exception {
        List<Socket> peers = new ArrayList<>();
        while (peers.size() < count) {
            peers.add(new Socket("127.0.0.1", port));
            // Pausing every 40 connects keeps unaccepted connections within the listen backlog.
            // For 1000 peers that means 25 waits, at 40, 80 and so on up to 1000; for 20 peers,
            // one wait at 20.
            if (peers.size() % 40 == 0 || peers.size() == count) {
                waitFor("the peers are listed", () -> server.getClients().size() == peers.size());
            }
        }
        return peers;
    }

    private static NetChannel onlyClient(JsonContentServer server) {
        // Assumes exactly one client is listed; with none, next() throws.
        return server.getClients().values().iterator().next();
    }

    /**
     * One round trip with the same header size on both ends: client to server, then back from the
     * server's side of the link.
     */
    private void exchange(int headerSize) throws Exception {
        int port = freePort();
        JsonContentServer server = startServer(port, headerSize);
        JsonContentClient client = new JsonContentClient("127.0.0.1", port, false, headerSize);
        List<String> clientTexts = Collections.synchronizedList(new ArrayList<>());
        client.addReceiveEvent((sender, channel, message, content) -> clientTexts.add(new String((byte[]) content, StandardCharsets.UTF_8)));
        // Waiting until the server lists the client as well makes onlyClient pick the right
        // channel.
        waitFor("client connects", () -> client.isConnected() && server.getClients().size() == 1);

        client.sendJsonContent("hello server");
        waitFor("server gets the text", () -> serverTexts.contains("hello server"));
        onlyClient(server).sendJsonContent("hello client");
        waitFor("client gets the text", () -> clientTexts.contains("hello client"));
        client.close();
    }

    @Test
    public void textTravelsBothWaysWithoutHeader() throws Exception {
        exchange(0);
    }

    @Test
    public void fourByteHeaderDeliversWholeFramesWithoutTheHeader() throws Exception {
        exchange(4);
        // A single, exact element proves the server got one whole message with its header removed,
        // not fragments or header bytes.
        assertEquals(Collections.singletonList("hello server"), serverTexts);
    }

    @Test
    public void sendWithLengthPutsTwoByteHeaderOnRawLink() throws Exception {
        int port = freePort();
        startServer(port, 0);
        JsonContentClient client = new JsonContentClient("127.0.0.1", port, false, 0);
        waitFor("client connects", client::isConnected);

        // On a headerless link the 2 asks for a two-byte length prefix, written high byte first,
        // so "abc" goes out as 0, 3, a, b, c.
        client.sendContentWithLength("abc".getBytes(StandardCharsets.UTF_8), 2);
        // Waiting for at least five bytes, then comparing the exact array, also rejects any extra
        // byte already received.
        waitFor("five bytes arrive", () -> serverBytes.size() >= 5);
        assertArrayEquals(new byte[]{0, 3, 'a', 'b', 'c'}, serverBytes.toByteArray());
        client.close();
    }

    @Test
    public void onlyAutoConnectClientsConnectOnceTheServerIsUp() throws Exception {
        // Reconnects are driven by the shared clock, so it must run; init does nothing if another
        // test already started it.
        ServerTimeTickManager.getInstance().init();
        int port = freePort();
        // Nothing listens on the port yet. The first client auto-connects, the second does not,
        // and the third auto-connects but is shut down before the server starts.
        JsonContentClient always = new JsonContentClient("127.0.0.1", port, true, 0);
        JsonContentClient once = new JsonContentClient("127.0.0.1", port, false, 0);
        JsonContentClient shutDownWhileDown = new JsonContentClient("127.0.0.1", port, true, 0);
        Thread.sleep(300);
        assertFalse(always.isConnected());
        shutDownWhileDown.shutDown();

        startServer(port, 0);
        waitFor("auto-connect client reconnects on a tick", always::isConnected);
        // More than two ticks pass after the server appears, and in that time neither the non-auto
        // client nor the shut-down one may connect.
        Thread.sleep(2200);
        assertFalse(once.isConnected());
        assertFalse(shutDownWhileDown.isConnected());
        always.setAutoConnect(false);
        always.close();
        once.close();
        shutDownWhileDown.close();
    }

    @Test
    public void factoryRoutesHandlersAndMessagesByKey() throws Exception {
        int port = freePort();
        JsonContentServer server = startServer(port, 0);
        JsonSocketFactory factory = new JsonSocketFactory();
        factory.createClient("a", "127.0.0.1", port, false, 0);
        waitFor("a connects", () -> server.getClients().size() == 1);
        // Taken while only a is listed, so this channel is certainly a's.
        NetChannel serverSideOfA = onlyClient(server);
        factory.createClient("b", "127.0.0.1", port, false, 0);
        waitFor("b connects", () -> server.getClients().size() == 2);

        List<String> got = Collections.synchronizedList(new ArrayList<>());
        factory.addHandler("a", "onA", (sender, channel, message, content) -> got.add("a:" + new String((byte[]) content, StandardCharsets.UTF_8)));
        factory.addHandler("b", "onB", (sender, channel, message, content) -> got.add("b:" + new String((byte[]) content, StandardCharsets.UTF_8)));
        serverSideOfA.sendJsonContent("to-a");
        waitFor("a's handler gets it", () -> got.contains("a:to-a"));

        JsonContentTools.getInstance().sendMessage(factory, "b", "from-b");
        waitFor("server gets b's message", () -> serverTexts.contains("from-b"));
        int fromB = serverTexts.indexOf("from-b");
        // The channel that carried from-b must not be a's, which shows b's message used b's own
        // link.
        assertNotEquals(((JsonServerClient) serverSideOfA).getId(), String.valueOf(serverChannels.get(fromB).getId()));

        JsonContentTools.getInstance().sendMessage(factory, "all");
        // A count of 2 means both a and b sent the text.
        waitFor("every client sends", () -> Collections.frequency(serverTexts, "all") == 2);
        // Only a's handler fired, and only once.
        assertEquals(Collections.singletonList("a:to-a"), got);
        factory.shutDown();
    }

    @Test
    public void manyClientsAreEachListedUnderTheirOwnId() throws Exception {
        int port = freePort();
        JsonContentServer server = startServer(port, 0);
        List<Socket> peers = listedPeers(server, port, 1000);
        for (NetChannel client : server.getClients().values()) {
            assertEquals(client, server.getClients().get(((JsonServerClient) client).getId()));
        }
        for (Socket peer : peers) {
            peer.close();
        }
    }

    @Test
    public void shutDownWithClientsConnectedStopsListening() throws Exception {
        int port = freePort();
        JsonContentServer server = startServer(port, 0);
        List<Socket> peers = listedPeers(server, port, 20);
        server.shutDown();
        waitFor("server stops", () -> !server.isConnected());
        for (Socket peer : peers) {
            peer.close();
        }
    }
}
