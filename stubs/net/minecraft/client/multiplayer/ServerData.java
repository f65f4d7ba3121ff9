// Stand-in for Minecraft's ServerData: a saved server entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    public final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        OTHER
    }
}
