/*
 * Signs in a second account over a plain socket to the loopback backend and records every packet
 * the backend sends it. A virtual reader thread parses each line as a JSON packet. It answers an
 * auth_challenge at once, then adds the packet to the shared received list and wakes any waiter.
 * The constructor sends hello and blocks until hello_ok arrives. After that, tests call send and
 * await. Both the reader and the test thread write through the same locked writer.
 */
package gg.zensatec.mod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

/**
 * A second account spoken for by a test over a raw socket to the backend replacement: signs in like a client
 * (hello, then the proof for the challenge) and keeps every packet it receives.
 */
public final class Peer implements AutoCloseable {
    public final String name;
    public final UUID uuid;
    private final Socket socket;
    private final PrintWriter out;
    private final List<JsonObject> received = new ArrayList<>();

    public Peer(String name) throws IOException {
        this.name = name;
        this.uuid = Minecraft.offlineId(name);
        socket = new Socket("127.0.0.1", TestGame.backend().port());
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // The reader thread ends quietly once the socket closes and readLine throws.
        Thread.ofVirtual().start(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    JsonObject packet = JsonParser.parseString(line).getAsJsonObject();
                    // The proof goes out on the reader thread before the challenge is stored, so
                    // no test call is needed to finish signing in.
                    if ("auth_challenge".equals(packet.get("type").getAsString()))
                        send("auth_proof", "server_id", packet.get("server_id").getAsString());
                    synchronized (received) {
                        received.add(packet);
                        received.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Fields come in name/value pairs. The protocol 4 is a Number, so it goes out as a JSON
        // number rather than a string.
        send("hello", "username", name, "uuid", uuid.toString(), "device_id", "peer-device-" + name, "protocol", 4);
        // Any hello_ok will do. If none arrives within TIMEOUT_MILLIS, the constructor fails with
        // an AssertionError.
        await("hello_ok", packet -> true);
    }

    /** Sends a packet built from name/value pairs (strings, numbers, booleans or JSON values). */
    public void send(String type, Object... fields) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", type);
        // The fields must alternate between a String name and a value: an odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            if (value instanceof Number number) packet.addProperty((String) fields[i], number);
            else if (value instanceof Boolean bool) packet.addProperty((String) fields[i], bool);
            else if (value instanceof com.google.gson.JsonElement element) packet.add((String) fields[i], element);
            else packet.addProperty((String) fields[i], String.valueOf(value));
        }
        // Locked because the reader thread's auth_proof and test-thread sends may write at once.
        // The auto-flushing println sends each packet as one line.
        synchronized (out) {
            out.println(packet);
        }
    }

    /** Waits up to TestGame.TIMEOUT_MILLIS for a received packet of this type that matches, and returns it. */
    public JsonObject await(String type, Predicate<JsonObject> matches) {
        long deadline = System.currentTimeMillis() + TestGame.TIMEOUT_MILLIS;
        synchronized (received) {
            while (true) {
                // Packets are never removed, so every call rescans from the first one. A packet
                // that matched before matches again unless the predicate tells them apart.
                for (JsonObject packet : received)
                    if (type.equals(packet.get("type").getAsString()) && matches.test(packet)) return packet;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError(name + " got no " + type + " packet; got " + received);
                try {
                    // wait releases the lock so the reader can add packets; it sleeps at most the
                    // time left until the deadline.
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also stops the reader thread.
        socket.close();
    }
}
