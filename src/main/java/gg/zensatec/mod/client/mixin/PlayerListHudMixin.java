/*
 * Adds a badge after names in the tab player list for entries judged to belong to this mod's
 * users. The badge check first compares the entry against the local player and the client's game
 * profile, by UUID, by case-insensitive name, or by the username appearing as a whole word in the
 * shown text. If none of those match, it asks the social network. Only on a match is the returned
 * component replaced with the base text plus the badge.
 */
package gg.zensatec.mod.client.mixin;

import com.mojang.authlib.GameProfile;

import gg.zensatec.mod.client.social.OrbitalBadgeIcons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;
import gg.zensatec.mod.client.social.OrbitalUserMarker;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerListHudMixin {

    /**
     * Runs at RETURN so it can wrap the final display name with a badge after vanilla has
     * built it.
     */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void orbital$appendTabBadge(PlayerInfo entry, CallbackInfoReturnable<Component> cir) {
        // Entries without a profile keep vanilla's name, since the badge lookup needs the
        // profile's id and name.
        if (entry == null || entry.getProfile() == null) return;
        Component base = cir.getReturnValue();
        // A null display name is returned as vanilla built it.
        if (base == null || !orbital$isOrbital(entry, base)) return;
        cir.setReturnValue(OrbitalUserMarker.append(base, OrbitalBadgeIcons.tabBadge(entry.getProfile().id(), entry.getProfile().name())));
    }

    @Unique
    private static boolean orbital$isOrbital(PlayerInfo entry, Component visibleText) {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            GameProfile profile = entry.getProfile();
            if (client.player != null) {
                // Local identity checks return early, so the social network is only consulted for
                // entries that are not the local player.
                if (profile.id() != null && profile.id().equals(client.player.getUUID())) return true;
                String selfName = client.player.getName().getString();
                if (profile.name() != null && selfName != null && profile.name().equalsIgnoreCase(selfName)) return true;
            }
            if (client.getGameProfile() != null) {
                GameProfile self = client.getGameProfile();
                if (profile.id() != null && profile.id().equals(self.id())) return true;
                if (profile.name() != null && self.name() != null && profile.name().equalsIgnoreCase(self.name())) return true;
                // Matches display names that wrap the own username in other text. For example,
                // "Steve" is found in "[VIP] Steve" because the space and the text end bound it.
                if (visibleText != null && orbital$containsUsernameToken(visibleText.getString(), self.name())) return true;
            }
        }
        return OrbitalSocialNetwork.get().isRecognizedOrbitalUser(entry.getProfile().id(), entry.getProfile().name());
    }

    // Case-insensitive search for the username as a whole word, bounded by non-username characters.
    @Unique
    private static boolean orbital$containsUsernameToken(String text, String username) {
        if (text == null || username == null || username.isBlank()) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        String wanted = username.toLowerCase(Locale.ROOT);
        int idx;
        // After a rejected hit, the search resumes one character past it, and the bound stops once
        // the remaining text is shorter than the username. For example, "ab" in "xab ab" is first
        // found at 1, but "x" before it is a username character, so it is rejected. The next hit
        // at 4 has a space before it and the text end after it, so the check returns true.
        for (int from = 0; from <= lower.length() - wanted.length(); from = idx + 1) {
            idx = lower.indexOf(wanted, from);
            if (idx < 0) return false;
            int before = idx - 1;
            int after = idx + wanted.length();
            boolean leftOk = before < 0 || !orbital$isUsernameChar(lower.charAt(before));
            boolean rightOk = after >= lower.length() || !orbital$isUsernameChar(lower.charAt(after));
            if (leftOk && rightOk) return true;
        }
        return false;
    }

    @Unique
    private static boolean orbital$isUsernameChar(char c) {
        // Only lowercase letters are tested because both strings were lowered with Locale.ROOT.
        // Characters such as "-", "[" or spaces count as word boundaries.
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
    }
}
