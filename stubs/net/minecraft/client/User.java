// Stand-in for Minecraft's User: the signed-in account's session token.
package net.minecraft.client;

public class User {
    private final String accessToken;

    public User(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
