/*
 * A pop-up panel for one friend with shortcuts to message, view their profile, gift, join their
 * favourite server, invite them to a group, or go back. Only the friend's username is kept, so
 * every click and every frame looks the friend up again through the social network. init lays the
 * buttons out in a fixed-height panel and then calls refreshButtons, which render also calls at
 * the start of each frame so the buttons follow connection, group and friend changes without a
 * listener. Rendering shows avatar, name, status and up to three equipped cosmetics, following the
 * friend's privacy flags.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.social.OrbitalSocialNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class OrbitalFriendQuickProfileScreen extends Screen {
    private final Screen parent;
    /**
     * Keeping the name rather than the Friend record means later lookups see fresh data; when a
     * lookup returns null, render shows "Friend no longer available" and the buttons that need a
     * friend go inactive.
     */
    private final String username;
    private final OrbitalSocialNetwork network = OrbitalSocialNetwork.get();
    private int x, y, w, h;
    private Button messageButton, profileButton, giftButton, joinButton, inviteButton, backButton;

    public OrbitalFriendQuickProfileScreen(Screen parent, OrbitalSocialNetwork.Friend friend) {
        super(Component.literal("Orbital Friend"));
        this.parent = parent;
        this.username = friend.username();
    }

    @Override
    protected void init() {
        // Width clamps width-24 into 200..332, so a 300-wide window gives 276; height is fixed at
        // 232, so on a window shorter than that y becomes negative.
        w = Math.min(332, Math.max(200, width - 24)); h = 232; x = (width - w) / 2; y = (height - h) / 2;
        int gap = 5;
        // Three equal buttons share the first row: w less 20 padding, 10 more and two gaps, split
        // three ways with a floor of 52, so w=332 gives 292/3 = 97 and w=200 gives 53.
        int buttonW = Math.max(52, (w - 20 - 10 - gap * 2) / 3);
        int left = x + 10;
        messageButton = addRenderableWidget(OrbitalButtons.create(left, y + 148, buttonW, 20, Component.literal("Message"), () -> { if (minecraft != null) minecraft.gui.setScreen(new OrbitalSocialScreen(this, username)); }));
        profileButton = addRenderableWidget(OrbitalButtons.create(left + buttonW + gap, y + 148, buttonW, 20, Component.literal("View Profile"), () -> {
            OrbitalSocialNetwork.Friend current = network.friend(username);
            if (minecraft != null && current != null) minecraft.gui.setScreen(OrbitalProfileScreen.friend(this, current));
        }));
        giftButton = addRenderableWidget(OrbitalButtons.create(left + (buttonW + gap) * 2, y + 148, buttonW, 20, Component.literal("Gift"), () -> { if (minecraft != null) minecraft.gui.setScreen(OrbitalCosmeticGiftScreen.forFriend(this, username)); }));
        // The second row splits w-25 into two halves 5 pixels apart; the handler re-reads the
        // friend and opens the server screen only when the shared address passes validServer.
        joinButton = addRenderableWidget(OrbitalButtons.create(left, y + 177, (w - 25) / 2, 20, Component.literal("Join Shared Server"), () -> {
            OrbitalSocialNetwork.Friend current = network.friend(username);
            String address = sharedServer(current);
            if (minecraft != null && OrbitalFavoriteServerScreen.validServer(address)) minecraft.gui.setScreen(new OrbitalFavoriteServerScreen(this, address));
        }));
        inviteButton = addRenderableWidget(OrbitalButtons.create(left + (w - 25) / 2 + 5, y + 177, (w - 25) / 2, 20, Component.literal("Invite to Group"), () -> { if (minecraft != null) minecraft.gui.setScreen(new OrbitalFriendGroupInviteScreen(this, username)); }));
        backButton = addRenderableWidget(OrbitalButtons.create(x + w - 65, y + 207, 55, 18, Component.literal("Back"), this::onClose));
        refreshButtons();
    }

    /**
     * Yields "" when the friend, profile or privacy map is missing, when show_favorite_server is
     * false, or when no server is set, so the join button stays inactive in all those cases.
     */
    private static String sharedServer(OrbitalSocialNetwork.Friend friend) {
        if (friend == null || friend.profile() == null || friend.profile().privacy() == null || !friend.profile().privacy().getOrDefault("show_favorite_server", true)) return "";
        return friend.profile().favoriteServer() == null ? "" : friend.profile().favoriteServer().trim();
    }

    /**
     * The null checks let this run safely before init has created the buttons. Gifting needs the
     * feature enabled, the friend accepting gifts, a known friendSince above 0, and a friendship
     * at least FRIEND_WAIT_MS old.
     */
    private void refreshButtons() {
        OrbitalSocialNetwork.Friend f = network.friend(username);
        if (messageButton != null) messageButton.active = f != null && network.isConnected();
        if (profileButton != null) profileButton.active = f != null;
        if (joinButton != null) joinButton.active = OrbitalFavoriteServerScreen.validServer(sharedServer(f));
        if (inviteButton != null) inviteButton.active = f != null && network.isConnected() && !network.groups().isEmpty();
        if (giftButton != null) giftButton.active = f != null && network.giftingEnabled() && f.acceptsGifts() && f.friendSince() > 0 && System.currentTimeMillis() - f.friendSince() >= OrbitalCosmeticGiftScreen.FRIEND_WAIT_MS;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        refreshButtons();
        context.fill(0,0,width,height,0xA9000000);
        OrbitalProfileStyle.panel(context, x, y, w, h);
        context.text(font, Component.literal("FRIEND PROFILE"), x + 13, y + 13, 0xFFD8B4FE);
        OrbitalSocialNetwork.Friend f = network.friend(username);
        if (f == null) context.centeredText(font, Component.literal("Friend no longer available"), x + w / 2, y + 70, 0xFFBCAEC8);
        else {
            // A missing profile or privacy map counts as visible here; only an explicit false
            // hides the online state, avatar dot included.
            boolean showOnline = f.profile() == null || f.profile().privacy() == null || f.profile().privacy().getOrDefault("show_online", true);
            OrbitalPlayerAvatar.draw(context, f.username(), f.uuid(), x+13, y+39,38,showOnline&&f.online(),false);
            context.text(font, Component.literal(f.username()), x+60, y+41, 0xFFF3E8FF);
            context.text(font, Component.literal(!showOnline ? "Status private" : f.online() ? f.presence() : "Offline"), x+60, y+56, showOnline&&f.online() ? 0xFF71EF9A : 0xFFB5A7C4);
            context.fill(x+12,y+85,x+w-12,y+86,0xFF3D2467);
            // Unlike online status, cosmetics need a profile and privacy map to be present; after
            // that, only an explicit false hides them.
            boolean showCosmetics = f.profile() != null && f.profile().privacy() != null && f.profile().privacy().getOrDefault("show_cosmetics", true);
            context.text(font, Component.literal("Equipped cosmetics"), x+14,y+94,0xFFD8B4FE);
            if (!showCosmetics) context.text(font, Component.literal("Hidden by this player's privacy settings"), x+14,y+108,0xFFBCAEC8);
            else {
                if (f.equipped() == null || f.equipped().isEmpty()) context.text(font,Component.literal("No shared cosmetics to display"),x+14,y+108,0xFFBCAEC8);
                else {
                int row=0;
                // At most three names are listed, in the map's iteration order. Ids the vault
                // cannot resolve are skipped without using a row, and names over 34 characters are
                // cut to 31 plus "...", so a 40-character name shows as 34.
                for(String cosmeticId:f.equipped().values()){if(row>=3)break;OrbitalVaultData.Cosmetic item=OrbitalVaultData.get().find(cosmeticId);if(item==null)continue;String label=item.name();if(label.length()>34)label=label.substring(0,31)+"...";context.text(font,Component.literal("• "+label),x+14,y+108+row*11,0xFFDFD7E5);row++;}
                // If no id resolved, the empty message still appears.
                if(row==0)context.text(font,Component.literal("No shared cosmetics to display"),x+14,y+108,0xFFBCAEC8);
                }
            }
        }
        // Widgets are drawn after the panel so they sit above it; the buttons are then painted in
        // the Orbital style and notifications go on top of everything.
        super.extractRenderState(context, mouseX, mouseY, delta);
        OrbitalButtons.paintButton(context, messageButton,null);OrbitalButtons.paintButton(context,profileButton,null);OrbitalButtons.paintButton(context, giftButton,null);OrbitalButtons.paintButton(context, joinButton,null);OrbitalButtons.paintButton(context,inviteButton,null);OrbitalButtons.paintButton(context, backButton,null);OrbitalNotifications.get().render(context);
    }

    /**
     * Returns to the screen that opened this one instead of closing the GUI.
     */
    @Override public void onClose(){if(minecraft!=null)minecraft.gui.setScreen(parent);}
    @Override public boolean isPauseScreen(){return false;}
}
