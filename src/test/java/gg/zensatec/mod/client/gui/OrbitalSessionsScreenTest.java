package gg.zensatec.mod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

import standin.game.Game;

class OrbitalSessionsScreenTest {
    private static final Path IDENTITY = FabricLoader.getInstance().getConfigDir().resolve("orbital").resolve("social-identity.json");

    /** The local account on another device, over a raw socket to the backend replacement. */
    private static final class Device implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;
        String token = "";

        /** Says hello with this device id and session token. */
        Device(String deviceId, String sessionToken) throws IOException {
            socket = new Socket("127.0.0.1", TestGame.backend().port());
            // A read with no answer within the timeout throws instead of blocking the test. The
            // revocation check below turns that into a failure that shows the screen text.
            socket.setSoTimeout((int) TestGame.TIMEOUT_MILLIS);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush sends each println at once, so the hello goes out before any read.
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            var profile = Game.minecraft().getGameProfile();
            out.println("{\"type\":\"hello\",\"username\":\"" + profile.name() + "\",\"uuid\":\"" + profile.id() + "\",\"device_id\":\"" + deviceId
                    + "\",\"session_token\":\"" + sessionToken + "\",\"protocol\":4}");
        }

        /** Signs in afresh, answering the challenge as a client does. */
        static Device signIn(String deviceId) throws IOException {
            Device device = new Device(deviceId, "");
            for (JsonObject p = device.read(); ; p = device.read()) {
                // The challenge is answered with its own server_id. The loop ends only at
                // hello_ok, keeping the issued token.
                if (type(p).equals("auth_challenge")) device.out.println("{\"type\":\"auth_proof\",\"server_id\":\"" + p.get("server_id").getAsString() + "\"}");
                if (type(p).equals("hello_ok")) { device.token = p.get("session_token").getAsString(); return device; }
            }
        }

        JsonObject read() throws IOException {
            String line = in.readLine();
            // Null marks the end of the stream, after the server has closed the connection.
            return line == null ? null : JsonParser.parseString(line).getAsJsonObject();
        }

        /** The packets up to the server's error, then whether the server closed the connection after it. */
        String errorThenClosed() throws IOException {
            JsonObject p;
            // Skips every packet before the error. A following read returning null means the
            // server closed the socket, as in "This Orbital session was revoked. (closed)".
            while (!type(p = read()).equals("error")) { }
            return p.get("message").getAsString() + (read() == null ? " (closed)" : "");
        }

        @Override public void close() throws IOException { socket.close(); }
    }

    private static String type(JsonObject packet) { return packet.get("type").getAsString(); }

    /** What the backend answers a hello offering this device's token: the first packet's message if it is an error. */
    private static String helloWithToken(String deviceId, String token) throws IOException {
        try (Device device = new Device(deviceId, token)) {
            JsonObject first = device.read();
            return type(first).equals("error") ? first.get("message").getAsString() : type(first);
        }
    }

    /** The saved session token, read again if the client is rewriting the file at that moment. */
    private static String savedToken() {
        // Attempts run from 0 to 20. A read that fails, or parses a half-written file, is retried
        // every 10 ms and gives up after 20 waits, about 200 ms.
        for (int attempt = 0; ; attempt++) {
            try {
                return JsonParser.parseString(Files.readString(IDENTITY)).getAsJsonObject().get("sessionToken").getAsString();
            } catch (IOException | RuntimeException e) {
                if (attempt == 20) throw new AssertionError(e);
                LockSupport.parkNanos(10_000_000);
            }
        }
    }

    private static List<GuiGraphicsExtractor.DrawnText> drawn(String text) {
        // Draws a fresh frame so the texts match the current state.
        Game.renderFrame();
        return Game.frameTexts().stream().filter(t -> t.text().equals(text)).toList();
    }

    /** Clicks the confirmation modal's "Revoke", drawn last, above the rows' own Revoke pills, once the modal is up. */
    private static void confirmRevoke(String title) {
        TestGame.until(() -> !drawn(title).isEmpty());
        TestGame.settled();
        // The modal's button is drawn after the rows' pills, so the last match is the one to
        // click.
        GuiGraphicsExtractor.DrawnText button = drawn("Revoke").getLast();
        Game.click(button.x() + 12, button.y() + 4);
    }

    @Test
    void sessionsAreListedRevokedRefreshedAndSignedInAgain() throws Exception {
        TestGame.start();
        OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
        TestGame.until(network::isConnected);
        // Confirmations is a shared setting. It is turned on so the revoke modals appear, and the
        // finally puts back the earlier value.
        boolean confirmations = OrbitalSettings.get().confirmations();
        OrbitalSettings.get().setConfirmations(true);
        try (Device laptop = Device.signIn("laptop-h5"); Device tablet = Device.signIn("tablet-h5")) {
            Game.minecraft().gui.setScreen(new OrbitalProfileEditScreen(new TitleScreen()));
            Game.click("Sessions");
            assertInstanceOf(OrbitalSessionsScreen.class, Game.screen());
            // There are at least the laptop and tablet rows. The client's own row shows This
            // device and no Revoke.
            TestGame.until(() -> drawn("Revoke").size() >= 2);
            assertEquals(1, drawn("This device").size());

            // Revoke all others: each other device is told, cut off, and its token no longer signs it in.
            Game.click("Revoke all others");
            confirmRevoke("Revoke all others?");
            String laptopAnswer;
            try {
                laptopAnswer = laptop.errorThenClosed();
            } catch (IOException e) {
                throw new AssertionError("No revocation reached the laptop; " + Game.screenText(), e);
            }
            assertEquals("This Orbital session was revoked. (closed)", laptopAnswer);
            assertEquals("This Orbital session was revoked. (closed)", tablet.errorThenClosed());
            // The old token no longer signs the laptop in, and the refusal mentions the session.
            assertTrue(helloWithToken("laptop-h5", laptop.token).contains("session"));
            TestGame.until(() -> drawn("Revoke").isEmpty() && drawn("This device").size() == 1);

            // One device, revoked from its row after reopening the list.
            try (Device phone = Device.signIn("phone-h5")) {
                Game.click("<");
                Game.click("Sessions");
                TestGame.until(() -> drawn("Revoke").size() == 1);
                TestGame.settled(); // the row's pill is clicked where it is drawn, past the screen's intro
                Game.click("Revoke");
                confirmRevoke("Revoke session?");
                assertEquals("This Orbital session was revoked. (closed)", phone.errorThenClosed());
                TestGame.until(() -> drawn("Revoke").isEmpty());
            }

            // Refresh token: a new one is saved and the old one stops working.
            String deviceId = JsonParser.parseString(Files.readString(IDENTITY)).getAsJsonObject().get("token").getAsString();
            String old = savedToken();
            Game.click("Refresh token");
            TestGame.until(() -> !old.equals(savedToken()));
            assertTrue(helloWithToken(deviceId, old).contains("session"));

            // Sign in again: the token is dropped, the challenge answered anew, and the device keeps one session.
            String refreshed = savedToken();
            Game.click("Sign in again");
            // Signing in again drops the saved token, so it can read blank for a while. The wait
            // lasts until the client is connected and a new, different token is saved.
            TestGame.until(() -> network.isConnected() && !savedToken().isBlank() && !refreshed.equals(savedToken()));
            assertNotEquals(refreshed, savedToken());
            TestGame.until(() -> drawn("This device").size() == 1 && drawn("Revoke").isEmpty());
            assertTrue(helloWithToken(deviceId, refreshed).contains("session"));
        } finally {
            OrbitalSettings.get().setConfirmations(confirmations);
            Game.minecraft().gui.setScreen(new TitleScreen());
        }
    }
}
