// Stand-in for Minecraft's ClientPacketListener: the connection to the joined world and its tab list.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfos = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfos.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfos.values();
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfos.put(info.getProfile().id(), info);
    }
}
