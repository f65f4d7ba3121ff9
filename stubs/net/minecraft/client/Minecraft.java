// Stand-in for Minecraft's client singleton: settings from system properties, the open screen, the joined world, tasks.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.blaze3d.platform.Window;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;
import net.minecraft.world.phys.HitResult;

/**
 * Settings: {@code standin.username} (default "Player"), {@code standin.uuid} (default: the offline UUID of the
 * name), {@code standin.accessToken} (default "standin-token"), {@code standin.gameDir} (default "run").
 */
public class Minecraft {
    private static volatile Minecraft instance;
    public final Path gameDirectory = Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath().normalize();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile User user;
    private final GameProfile gameProfile;
    private final Window window = new Window();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver(modelManager);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
    /** There is no session server here: a join is accepted for this account's own token only. */
    private final Services services = new Services((profileId, token, serverId) -> {
        // The server id is ignored in this stub, so a join passes for any server as long as the
        // token and profile id are this client's own.
        if (!token.equals(getUser().getAccessToken()) || !profileId.equals(getGameProfile().id())) throw new AuthenticationException("Invalid session");
    });
    private ClientPacketListener connection;
    private volatile boolean windowActive = true;

    public Minecraft() {
        String name = System.getProperty("standin.username", "Player");
        String uuid = System.getProperty("standin.uuid");
        UUID id = uuid != null ? UUID.fromString(uuid) : offlineId(name);
        user = new User(System.getProperty("standin.accessToken", "standin-token"));
        gameProfile = new GameProfile(id, name);
        instance = this;
        gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The id an offline-mode account gets for a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One game tick: the tasks queued before it, the open screen's tick and the entities' age. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        // Only players' tickCount advances in this stub, while Minecraft's client tick runs full
        // entity ticking for every entity in the level.
        if (level != null) for (AbstractClientPlayer entity : level.players()) entity.tickCount++;
    }

    public void setLevel(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.hitResult = null;
    }

    /**
     * keepResourcePacks is ignored in this stub: only the world, player and connection are cleared
     * before the next screen opens, unlike Minecraft's disconnect, which also tears down the
     * session.
     */
    public void disconnect(Screen nextScreen, boolean keepResourcePacks) {
        setLevel(null, null, null);
        gui.setScreen(nextScreen);
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public User getUser() {
        return user;
    }

    /** Stand-in only (a test's own call): signs the account out (blank token) or in again. */
    public void setUser(User user) {
        this.user = user;
    }

    public Services services() {
        return services;
    }

    public Window getWindow() {
        return window;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return playerSkinRenderCache;
    }
}
