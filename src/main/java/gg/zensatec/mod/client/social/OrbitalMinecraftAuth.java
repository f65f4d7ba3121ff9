package gg.zensatec.mod.client.social;

import com.mojang.authlib.exceptions.AuthenticationException;

import net.minecraft.client.Minecraft;

/**
 * Answers an Orbital auth challenge the way the game joins an online-mode server: the current
 * account joins the Minecraft session server with the challenge's server id, so the Orbital
 * server can confirm the account. Runs on the socket reader thread and never throws; every
 * failure becomes a Result whose message is shown as the connection status.
 */
final class OrbitalMinecraftAuth {
    record Result(boolean success, String message) {}

    private OrbitalMinecraftAuth() {}

    static Result joinChallenge(String serverId) {
        Minecraft client = Minecraft.getInstance();
        // Guards against a missing client or user before any token is read.
        String token = client == null || client.getUser() == null ? null : client.getUser().getAccessToken();
        // Same rule as the skin service: a missing, blank or "0" token means signed out, and no
        // join is attempted.
        if (token == null || token.isBlank() || token.equals("0")) return new Result(false, "Sign in to Minecraft first.");
        try {
            // This is a blocking network call to the session server, made on the reader thread.
            client.services().sessionService().joinServer(client.getGameProfile().id(), token, serverId);
            return new Result(true, "Signed in with Minecraft");
        } catch (AuthenticationException e) {
            // The exception's message is passed on, so the status line shows the session server's
            // reason.
            return new Result(false, "Minecraft sign-in failed: " + e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime failure gets a generic message, so the method still never throws.
            return new Result(false, "Minecraft sign-in failed.");
        }
    }
}
