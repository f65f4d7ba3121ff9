// Stand-in for Minecraft's ServerAddress: a host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String address) {
        String text = address.trim();
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            try {
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            } catch (NumberFormatException e) {
                // A non-numeric port keeps the whole text on port 25565 here; Minecraft's parser
                // returns its invalid address instead.
                return new ServerAddress(text, 25565);
            }
        }
        return new ServerAddress(text, 25565);
    }

    public static boolean isValidAddress(String address) {
        String text = address.trim();
        if (text.isEmpty() || text.chars().anyMatch(Character::isWhitespace)) return false;
        int colon = text.lastIndexOf(':');
        if (colon < 0) return true;
        if (colon == 0 || text.indexOf(':') != colon) return false;
        try {
            int port = Integer.parseInt(text.substring(colon + 1));
            return port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return port == 25565 ? host : host + ":" + port;
    }
}
