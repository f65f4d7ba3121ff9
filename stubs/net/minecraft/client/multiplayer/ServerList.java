// Stand-in for Minecraft's ServerList: the saved servers, kept in <gameDir>/servers.json.
package net.minecraft.client.multiplayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        // Minecraft keeps this list as NBT in servers.dat; this stub reads and writes JSON in
        // servers.json.
        this.file = minecraft.gameDirectory.resolve("servers.json");
    }

    public void load() {
        servers.clear();
        if (!Files.exists(file)) return;
        try {
            List<Entry> entries = GSON.fromJson(Files.readString(file), new TypeToken<List<Entry>>() { }.getType());
            if (entries != null) for (Entry entry : entries) servers.add(new ServerData(entry.name, entry.ip, ServerData.Type.OTHER));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        List<Entry> entries = new ArrayList<>();
        for (ServerData server : servers) entries.add(new Entry(server.name, server.ip));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(entries));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerData get(String ip) {
        for (ServerData server : servers) if (server.ip.equals(ip)) return server;
        return null;
    }

    /**
     * The hidden flag is ignored, unlike Minecraft, which keeps hidden servers in a separate list.
     */
    public void add(ServerData server, boolean hidden) {
        servers.add(server);
    }

    private record Entry(String name, String ip) {
    }
}
