/*
 * A fake second user for the tests: it opens a TCP connection to the local chat server and
 * exchanges JSON packets, each preceded by a 4-byte big-endian length. A daemon reader thread
 * decodes each incoming packet into a flat field map and puts it on the received queue. The test
 * thread drains that queue through next(), which waits for a packet with the wanted field values.
 * send() writes with the same framing, and registered() chains the two: it sends a registration,
 * then reads the server's reply to learn this peer's id.
 */
package com.lanrotro.trichat;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second app instance for the tests: a raw client of the chat-server stand-in with the app's framing.
 * Each received packet is a map of field name to text (arrays as their text).
 */
public class Peer implements AutoCloseable {

    final Socket socket;
    final DataOutputStream out;
    /**
     * Filled by the reader thread and drained only by next(). It has no size limit, and packets
     * that next() skips are dropped for good.
     */
    final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    /**
     * Stays 0 until registered(), or a caller such as the test's contact(), stores the user_id
     * from the server's reply.
     */
    int id;

    Peer(int port) throws IOException {
        socket = new Socket("localhost", port);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        // Reads packets until the stream fails: closing the socket, or the server closing it,
        // makes readInt throw an IOException, which ends the thread.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // The length prefix is read as a big-endian int, the same layout that
                        // send() writes with writeInt.
                        byte[] packet = new byte[in.readInt()];
                        in.readFully(packet);
                        received.add(parse(packet));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread, so a peer that is never closed does not keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Only top-level fields are read: the first nextToken consumes START_OBJECT, and the loop
     * stops at END_OBJECT. Numbers come back as their text, so 7 becomes "7". Each array item is
     * followed by a comma, so [3,5] becomes "3,5,".
     */
    static Map<String, String> parse(byte[] packet) throws IOException {
        Map<String, String> fields = new HashMap<>();
        JsonParser parser = new JsonFactory().createParser(packet);
        parser.nextToken();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.getCurrentName();
            if (parser.nextToken() == JsonToken.START_ARRAY) {
                StringBuilder items = new StringBuilder();
                while (parser.nextToken() != JsonToken.END_ARRAY) items.append(parser.getText()).append(',');
                fields.put(name, items.toString());
            } else {
                fields.put(name, parser.getText());
            }
        }
        return fields;
    }

    /**
     * Synchronized so that the length and body of two concurrent sends cannot interleave on the
     * stream.
     */
    synchronized void send(String json) throws IOException {
        byte[] packet = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(packet.length);
        out.write(packet);
        out.flush();
    }

    /** The next packet whose fields have these values (name, value, name, value ...), others skipped. */
    Map<String, String> next(String... fieldValues) throws InterruptedException {
        // One 10-second deadline covers all the polls, so a stream of packets that never match
        // still ends in failure.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Map<String, String> packet = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // poll returns null when the remaining time runs out with nothing queued.
            if (packet == null) break;
            boolean matches = true;
            // Arguments come in name/value pairs: next("command", "7", "user_id", "12") needs both
            // fields to match exactly. A field the packet lacks gives null, which never equals a
            // value.
            for (int i = 0; i < fieldValues.length; i += 2) {
                matches &= fieldValues[i + 1].equals(packet.get(fieldValues[i]));
            }
            if (matches) return packet;
        }
        throw new AssertionError("no packet with " + String.join(" ", fieldValues));
    }

    /** Registers a new user (registration command 1) and returns the id the server gave. */
    static Peer registered(int port, String login, String name, int age, int gender, String lang) throws Exception {
        Peer peer = new Peer(port);
        peer.send("{\"packet_type\":1,\"command\":1,\"myID\":0,\"login\":\"" + login + "\",\"gender\":" + gender
                + ",\"name\":\"" + name + "\",\"age\":" + age + ",\"lang\":\"" + lang + "\",\"appVersion\":1}");
        peer.id = Integer.parseInt(peer.next("command", "1").get("user_id"));
        return peer;
    }

    /**
     * Closing the socket is also what stops the reader thread.
     */
    public void close() throws IOException {
        socket.close();
    }
}
