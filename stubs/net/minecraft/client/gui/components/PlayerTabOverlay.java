// Stand-in for Minecraft's PlayerTabOverlay: the names shown in the tab list.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    public Component getNameForDisplay(PlayerInfo info) {
        // No team colours or spectator styling, unlike Minecraft.
        return info.getTabListDisplayName() != null ? info.getTabListDisplayName() : Component.literal(info.getProfile().name());
    }
}
