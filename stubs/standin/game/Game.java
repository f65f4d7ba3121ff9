// Stand-in for the running game: boots the mod like Fabric, ticks, takes input, joins worlds and renders frames headless.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.render.pip.GuiSkinRenderer;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import standin.host.Launcher;

/**
 * Used by the console ({@link Main}) and by tests, always from one thread at a time. {@link #start()} boots once per
 * JVM; {@link #tick(int)} runs game ticks, each followed by a frame (the world pass when a world is joined, then the
 * open screen, or the HUD when no screen is open).
 */
public final class Game {
    private static final long DOUBLE_CLICK_MILLIS = 250;
    private static Minecraft minecraft;
    private static AvatarRenderer avatarRenderer;
    private static GuiSkinRenderer skinRenderer;
    private static List<GuiGraphicsExtractor.DrawnText> frameTexts = List.of();
    private static List<SubmitRecorder.Submission> skinSubmissions = List.of();
    private static List<SubmitRecorder.Submission> worldSubmissions = List.of();
    private static int heldButton = -1;
    private static int lastClickButton = -1;
    private static long lastClickMillis;

    private Game() {
    }

    /** Boots the loader, creates the client, runs the entry points, builds the player renderer and opens the title screen. */
    public static synchronized Minecraft start() {
        if (minecraft != null) return minecraft;
        Launcher.boot();
        minecraft = new Minecraft();
        Launcher.runEntrypoints("main");
        Launcher.runEntrypoints("client");
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.getEntityModels());
        avatarRenderer = new AvatarRenderer(context, false);
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerLayers(EntityType.PLAYER, avatarRenderer, new LivingEntityRenderLayerRegistrationCallback.RegistrationHelper() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends EntityRenderState> void register(RenderLayer<T, ? extends EntityModel<T>> layer) {
                avatarRenderer.addLayer((RenderLayer<AvatarRenderState, PlayerModel>) (RenderLayer<?, ?>) layer);
            }
        }, context);
        skinRenderer = new GuiSkinRenderer(new MultiBufferSource.BufferSource());
        minecraft.gui.setScreen(new TitleScreen());
        renderFrame();
        return minecraft;
    }

    public static Minecraft minecraft() {
        return minecraft;
    }

    public static AvatarRenderer avatarRenderer() {
        return avatarRenderer;
    }

    public static Screen screen() {
        return minecraft.gui.screen();
    }

    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            minecraft.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
            // Each game tick is followed by exactly one frame here, unlike Minecraft, where frames
            // are rendered on their own schedule, separate from the 20-per-second tick rate.
            renderFrame();
        }
    }

    // ---- input ----

    /** A key press: a click on every key mapping bound to it, then the open screen's keyPressed (Escape in a world opens the pause menu). */
    public static void press(int key) {
        KeyMapping.click(InputConstants.Type.KEYSYM, key);
        Screen screen = screen();
        if (screen != null) screen.keyPressed(new KeyEvent(key));
        else if (key == GLFW.GLFW_KEY_ESCAPE && minecraft.level != null) minecraft.gui.setScreen(new PauseScreen());
    }

    public static void type(String text) {
        text.codePoints().forEach(codepoint -> {
            Screen screen = screen();
            if (screen != null) screen.charTyped(new CharacterEvent(codepoint));
        });
    }

    public static void move(double x, double y) {
        double dx = x - mouseX();
        double dy = y - mouseY();
        minecraft.mouseHandler.setPosition(x, y);
        Screen screen = screen();
        if (heldButton >= 0 && screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, heldButton), dx, dy);
    }

    public static void mouseDown(int button) {
        minecraft.getWindow().setMouseButton(button, true);
        heldButton = button;
        KeyMapping.click(InputConstants.Type.MOUSE, button);
        long now = System.currentTimeMillis();
        boolean doubleClick = button == lastClickButton && now - lastClickMillis < DOUBLE_CLICK_MILLIS;
        lastClickButton = button;
        lastClickMillis = now;
        Screen screen = screen();
        if (screen != null) screen.mouseClicked(new MouseButtonEvent(mouseX(), mouseY(), button), doubleClick);
    }

    public static void mouseUp(int button) {
        minecraft.getWindow().setMouseButton(button, false);
        if (heldButton == button) heldButton = -1;
        Screen screen = screen();
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(mouseX(), mouseY(), button));
    }

    /** Moves to the point, then presses and releases the button there. */
    public static void mouse(int button, double x, double y) {
        move(x, y);
        mouseDown(button);
        mouseUp(button);
    }

    public static void click(double x, double y) {
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, x, y);
    }

    public static void doubleClick(double x, double y) {
        lastClickButton = -1;
        click(x, y);
        click(x, y);
    }

    /** Clicks the middle of the visible widget with this label, else of the text with this label drawn in a fresh frame. */
    public static void click(String label) {
        double[] point = find(label);
        click(point[0], point[1]);
    }

    public static void doubleClick(String label) {
        double[] point = find(label);
        doubleClick(point[0], point[1]);
    }

    /** The visible widget of the open screen with this label, or null. */
    public static AbstractWidget widget(String label) {
        Screen screen = screen();
        if (screen != null) {
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(label)) return widget;
            }
        }
        return null;
    }

    private static double[] find(String label) {
        AbstractWidget widget = widget(label);
        if (widget != null) return new double[]{widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0};
        renderFrame();
        for (GuiGraphicsExtractor.DrawnText text : frameTexts) {
            if (text.text().equals(label)) return new double[]{text.x() + label.length() * Font.ADVANCE / 2.0, text.y() + 4};
        }
        throw new IllegalArgumentException("Nothing labelled \"" + label + "\" on screen");
    }

    public static void scroll(double x, double y, double amount) {
        move(x, y);
        Screen screen = screen();
        if (screen != null) screen.mouseScrolled(x, y, 0.0, amount);
    }

    public static void drop(List<Path> paths) {
        Screen screen = screen();
        if (screen != null) screen.onFilesDrop(paths);
    }

    public static String clipboard() {
        return minecraft.keyboardHandler.getClipboard();
    }

    public static void setClipboard(String text) {
        minecraft.keyboardHandler.setClipboard(text);
    }

    public static void focus(boolean active) {
        minecraft.setWindowActive(active);
    }

    private static double mouseX() {
        return minecraft.mouseHandler.getScaledXPos(minecraft.getWindow());
    }

    private static double mouseY() {
        return minecraft.mouseHandler.getScaledYPos(minecraft.getWindow());
    }

    // ---- world ----

    /** Joins a new world as the local player (from the profile) with these other players (offline UUIDs from their names). */
    public static void joinWorld(String... others) {
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener();
        LocalPlayer local = new LocalPlayer(minecraft.getGameProfile());
        local.setPos(0.0, 64.0, 0.0);
        level.addEntity(local);
        connection.addPlayerInfo(new PlayerInfo(local.getGameProfile()));
        for (int i = 0; i < others.length; i++) {
            AbstractClientPlayer other = new AbstractClientPlayer(new GameProfile(Minecraft.offlineId(others[i]), others[i]));
            other.setPos(2.0 * i - (others.length - 1), 64.0, 4.0);
            other.setYRot(180.0F);
            level.addEntity(other);
            connection.addPlayerInfo(new PlayerInfo(other.getGameProfile()));
        }
        minecraft.setLevel(level, local, connection);
        minecraft.gui.setScreen(null);
    }

    public static void leaveWorld() {
        minecraft.disconnect(new TitleScreen(), false);
        worldSubmissions = List.of();
    }

    /** Puts the crosshair on the named player, or on nothing for null. */
    public static void target(String name) {
        minecraft.hitResult = name == null ? null : new EntityHitResult(player(name));
    }

    public static void spectator(boolean spectator) {
        minecraft.player.setSpectator(spectator);
    }

    /** Puts the named player at this point at once; pets and balloons see the step in the next frames. */
    public static void movePlayer(String name, double x, double y, double z) {
        player(name).setPos(x, y, z);
    }

    public static void invisible(String name, boolean invisible) {
        player(name).setInvisible(invisible);
    }

    public static void tabDisplayName(String name, String displayName) {
        PlayerInfo info = minecraft.getConnection().getPlayerInfo(player(name).getUUID());
        info.setTabListDisplayName(displayName == null ? null : Component.literal(displayName));
    }

    public static AbstractClientPlayer player(String name) {
        if (minecraft.level == null) throw new IllegalStateException("No world joined");
        for (AbstractClientPlayer player : minecraft.level.players())
            if (player.getName().getString().equals(name)) return player;
        throw new IllegalArgumentException("No player " + name);
    }

    /** The tab list names, as the tab overlay shows them. */
    public static List<String> tabList() {
        List<String> names = new ArrayList<>();
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null)
            for (PlayerInfo info : connection.getOnlinePlayers()) names.add(minecraft.gui.getTabList().getNameForDisplay(info).getString());
        return names;
    }

    // ---- rendering ----

    /** A world pass seen from the local player's eyes: every player is extracted and submitted, then the level event fires. */
    public static List<SubmitRecorder.Submission> renderWorld() {
        if (minecraft.level == null) return List.of();
        SubmitRecorder collector = new SubmitRecorder();
        PoseStack poseStack = new PoseStack();
        LevelRenderState levelState = new LevelRenderState();
        // The eye height is fixed at 1.62 above the feet, whereas Minecraft takes the camera
        // height from the player's current pose, which is lower while sneaking.
        Vec3 camera = new Vec3(minecraft.player.getX(), minecraft.player.getY() + 1.62, minecraft.player.getZ());
        levelState.cameraRenderState.pos = camera;
        for (AbstractClientPlayer player : List.copyOf(minecraft.level.players())) {
            AvatarRenderState state = avatarRenderer.createRenderState();
            // The partial tick is always 0 here, whereas Minecraft passes the fraction of the tick
            // that has elapsed at that frame.
            avatarRenderer.extractRenderState(player, state, 0.0F);
            poseStack.pushPose();
            poseStack.translate(player.getX() - camera.x, player.getY() - camera.y, player.getZ() - camera.z);
            avatarRenderer.submit(state, poseStack, collector, levelState.cameraRenderState);
            poseStack.popPose();
        }
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new WorldFrame(levelState, poseStack, collector));
        worldSubmissions = collector.submissions();
        return worldSubmissions;
    }

    /** Paints a frame: the world pass when in a world, then the open screen (or the HUD), items and skin pictures. */
    public static BufferedImage renderFrame() {
        Window window = minecraft.getWindow();
        BufferedImage image = new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D background = image.createGraphics();
        // A flat colour fills the whole image; unlike Minecraft, no level geometry and no title
        // panorama are drawn into it.
        background.setColor(new Color(minecraft.level == null ? 0xFF1E1E2E : 0xFF5B7A48, true));
        background.fillRect(0, 0, image.getWidth(), image.getHeight());
        background.dispose();
        if (minecraft.level != null) renderWorld();
        GuiRenderState state = new GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, state);
        Screen screen = screen();
        if (screen != null) screen.extractRenderState(graphics, (int) mouseX(), (int) mouseY(), 1.0F);
        else if (minecraft.level != null) HudElementRegistry.extractRenderState(graphics, DeltaTracker.ONE);
        for (GuiItemRenderState item : state.items()) {
            graphics.pose().set(item.pose());
            // Each GUI item becomes a translucent grey 16x16 square in this stub, where Minecraft
            // draws the item's model or icon.
            graphics.fill(item.x(), item.y(), item.x() + 16, item.y() + 16, 0x60C0C0C0);
        }
        SubmitRecorder skins = new SubmitRecorder();
        for (GuiSkinRenderState skin : state.picturesInPicture()) skinRenderer.renderToTexture(skin, new PoseStack(), skins);
        frameTexts = graphics.drawnTexts();
        skinSubmissions = skins.submissions();
        return image;
    }

    public static List<GuiGraphicsExtractor.DrawnText> frameTexts() {
        return frameTexts;
    }

    /** What was submitted into the skin pictures of the last frame (the models and the mod's cosmetics). */
    public static List<SubmitRecorder.Submission> skinSubmissions() {
        return skinSubmissions;
    }

    public static List<SubmitRecorder.Submission> worldSubmissions() {
        return worldSubmissions;
    }

    /** Renders a frame and saves it as a PNG. */
    public static void screenshot(Path file) {
        try {
            if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(renderFrame(), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The open screen, its widgets and the text drawn in the last frame. */
    public static String screenText() {
        StringBuilder out = new StringBuilder();
        Screen screen = screen();
        if (screen == null) {
            out.append("screen: none (").append(minecraft.level == null ? "no world" : "in world, HUD").append(")\n");
        } else {
            out.append("screen: ").append(screen.getClass().getSimpleName()).append(" \"").append(screen.getTitle().getString()).append("\"\n");
            out.append("widgets:\n");
            for (GuiEventListener child : screen.children()) {
                if (!(child instanceof AbstractWidget widget)) continue;
                out.append(String.format("  %s \"%s\" at %d,%d size %dx%d", widget.getClass().getSimpleName(), widget.getMessage().getString(),
                        widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
                if (widget instanceof EditBox box) out.append(" value=\"").append(box.getValue()).append('"');
                out.append(widget.visible ? "" : " hidden").append(widget.active ? "" : " inactive").append(widget.isFocused() ? " focused" : "").append('\n');
            }
        }
        out.append("text:\n");
        for (GuiGraphicsExtractor.DrawnText text : frameTexts)
            out.append(String.format("  \"%s\" at %d,%d%n", text.text(), text.x(), text.y()));
        return out.toString();
    }
}
