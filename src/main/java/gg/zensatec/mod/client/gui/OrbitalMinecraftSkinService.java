/*
 * Reads the signed-in player's active Minecraft skin and uploads a new one through the Minecraft
 * services web API, with each call doing its network work on a CompletableFuture. Both methods
 * first check the client's user and access token on the calling thread. When sign-in is missing
 * they return an already-completed future holding a message. captureCurrent fetches the profile
 * JSON, picks the skin marked ACTIVE and downloads its PNG from the texture host, while apply
 * sends a saved PNG as multipart form data. Exceptions thrown inside the async work are caught and
 * reported as text, either in a Snapshot or as the returned status string.
 */
package gg.zensatec.mod.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

public final class OrbitalMinecraftSkinService {
	private static final URI SKIN_ENDPOINT = URI.create("https://api.minecraftservices.com/minecraft/profile/skins");

	private OrbitalMinecraftSkinService() {
	}

	/**
	 * Result of captureCurrent: on success png holds the texture bytes and error is empty; on
	 * failure png is null, slim is false and error holds a message for the user.
	 */
	public record Snapshot(byte[] png, boolean slim, String error) {
	}

	public static CompletableFuture<Snapshot> captureCurrent(Minecraft client) {
		if (client.getUser() == null) {
			return CompletableFuture.completedFuture(new Snapshot(null, false, "Sign in to Minecraft first."));
		}
		String token = client.getUser().getAccessToken();
		// A null or blank token, or the literal "0", is treated as no session, so no request is
		// sent.
		if (token == null || token.isBlank() || token.equals("0")) {
			return CompletableFuture.completedFuture(new Snapshot(null, false, "Sign in to Minecraft first."));
		}

		return CompletableFuture.supplyAsync(() -> {
			// One client per call, closed by try-with-resources; redirects are not followed, so
			// any 3xx reply counts as a non-200 failure below.
			try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
					.followRedirects(HttpClient.Redirect.NEVER).build()) {
				HttpRequest req = HttpRequest.newBuilder(URI.create("https://api.minecraftservices.com/minecraft/profile"))
						.timeout(Duration.ofSeconds(12)).header("Authorization", "Bearer " + token).GET().build();
				HttpResponse<String> response = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (response.statusCode() != 200) return new Snapshot(null, false, "Minecraft profile could not be read (HTTP " + response.statusCode() + ").");
				JsonObject profile = JsonParser.parseString(response.body()).getAsJsonObject();
				JsonArray skins = profile.getAsJsonArray("skins");
				if (skins == null) return new Snapshot(null, false, "Your Minecraft profile has no accessible skin.");
				JsonObject active = null;
				// Takes the first object in skins whose state equals ACTIVE, ignoring case;
				// entries without a state field are skipped.
				for (JsonElement value : skins) if (value.isJsonObject() && value.getAsJsonObject().has("state") && "ACTIVE".equalsIgnoreCase(value.getAsJsonObject().get("state").getAsString())) { active = value.getAsJsonObject(); break; }
				if (active == null) return new Snapshot(null, false, "No active Minecraft skin was found.");
				// A missing url field makes get return null and this line throw, which the catch
				// below turns into the generic retrieval message.
				URI remote = URI.create(active.get("url").getAsString());
				// Only download from Mojang's texture host, rebuilt over HTTPS
				if (!"textures.minecraft.net".equalsIgnoreCase(remote.getHost()) || !remote.getPath().matches("/texture/[a-zA-Z0-9]+")) return new Snapshot(null, false, "Minecraft returned an unexpected skin texture URL.");
				// The texture request is rebuilt from a fixed https origin plus the checked path,
				// so any scheme, port, query or fragment in the returned URL is dropped.
				URI safe = URI.create("https://textures.minecraft.net" + remote.getRawPath());
				HttpResponse<InputStream> textureResponse = http.send(HttpRequest.newBuilder(safe).timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
				// The unread body stream is closed on a failed status so its connection is
				// released.
				if (textureResponse.statusCode() != 200) { textureResponse.body().close(); return new Snapshot(null, false, "Minecraft skin texture was unavailable."); }
				byte[] bytes;
				// Read one byte past the limit to detect oversized textures
				try (InputStream stream = textureResponse.body()) { bytes = stream.readNBytes(1024 * 1024 + 1); }
				// Example: a texture of exactly 1048576 bytes passes; reading 1048577 bytes means
				// the body was larger than the limit.
				if (bytes.length > 1024 * 1024) return new Snapshot(null, false, "Current skin texture is too large to save.");
				// A missing variant, or any value other than SLIM, gives the classic model.
				boolean slim = active.has("variant") && "SLIM".equalsIgnoreCase(active.get("variant").getAsString());
				return new Snapshot(bytes, slim, "");
			} catch (Exception e) {
				return new Snapshot(null, false, "Could not retrieve your current Minecraft skin.");
			}
		});
	}

	/**
	 * Uploads the PNG at png as the account skin and resolves to a message for the user; the
	 * file's existence is checked before the async step and its size after reading.
	 */
	public static CompletableFuture<String> apply(Minecraft client, Path png, boolean slim) {
		if (client.getUser() == null || client.getGameProfile() == null) {
			return CompletableFuture.completedFuture("Sign in to Minecraft to apply a skin.");
		}
		String token = client.getUser().getAccessToken();
		if (token == null || token.isBlank() || token.equals("0")) {
			return CompletableFuture.completedFuture("A signed-in Minecraft Java session is required.");
		}
		if (!Files.isRegularFile(png)) return CompletableFuture.completedFuture("The saved skin file is missing.");
		return CompletableFuture.supplyAsync(() -> {
			try {
				byte[] skin = Files.readAllBytes(png);
				// Same 1 MB cap as captureCurrent, so a file of exactly 1048576 bytes is accepted.
				if (skin.length > 1048576) return "Skin exceeds the 1 MB limit.";
				// A fresh boundary per request; UUID hex with dashes removed is letters and digits
				// only, so it encodes cleanly as ASCII.
				String boundary = "OrbitalSkin" + UUID.randomUUID().toString().replace("-", "");
				// Multipart layout: a variant part holding slim or classic, then the header of the
				// file part; the PNG bytes sit between this prefix and the suffix, whose leading
				// CRLF ends the file part.
				byte[] prefix = ("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"variant\"\r\n\r\n" + (slim ? "slim" : "classic") + "\r\n" + "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n" + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
				HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofByteArray(prefix), HttpRequest.BodyPublishers.ofByteArray(skin), HttpRequest.BodyPublishers.ofByteArray(suffix));
				HttpRequest request = HttpRequest.newBuilder(SKIN_ENDPOINT).timeout(Duration.ofSeconds(25)).header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + boundary).header("Accept", "application/json").POST(body).build();
				try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build()) {
					HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
					int code = response.statusCode();
					// Any 2xx counts as success; 401 and 403, 429, and every other code each get
					// their own message.
					if (code >= 200 && code < 300) return "Skin applied to your Minecraft account! Rejoin to refresh other players' caches.";
					if (code == 401 || code == 403) return "Minecraft rejected the session (HTTP " + code + "). Sign in again in your launcher.";
					if (code == 429) return "Minecraft is rate-limiting skin changes. Wait before trying again.";
					return "Minecraft skin service returned HTTP " + code + ". Your skin was not confirmed changed.";
				}
			} catch (IOException e) {
				return "Couldn't reach Minecraft's skin service. Check your connection and try again.";
			} catch (InterruptedException e) {
				// Restores the interrupt flag that send cleared when it threw.
				Thread.currentThread().interrupt();
				return "Skin upload was interrupted.";
			} catch (RuntimeException e) {
				return "Skin upload could not be completed.";
			}
		});
	}
}
