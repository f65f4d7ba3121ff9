package gg.zensatec.mod.client.gui;

import static gg.zensatec.mod.TestGame.drawn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.zensatec.mod.TestGame;
import gg.zensatec.mod.client.gui.widget.OrbitalPlayerSkinWidget;
import gg.zensatec.mod.client.mixin.PlayerSkinWidgetAccessor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.game.Game;
import standin.web.MojangServices;
import standin.web.Tls;

/**
 * The Skin Studio (J45) as a player reaches it from the Vault's Skins entry, against the Mojang services stand-in
 * (on 127.0.0.3:443, where the test JVM's hosts file points Mojang's names) and the zenity stand-in, whose answer
 * file (STANDIN_ZENITY_ANSWER_FILE, set by the surefire config) is made a named pipe so a picker stays open until
 * the test answers it.
 */
class OrbitalSkinStudioTest {
    /**
     * The name of the thread the picker runs on; pickerOpen() looks for a live thread with this
     * name.
     */
    private static final String PICKER_THREAD = "Orbital-Skin-Studio-File-Picker";
    /**
     * JUnit gives each test a new temporary folder for the image files it writes.
     */
    @TempDir
    Path files;
    private Minecraft mc;
    private User user;
    private MojangServices services;
    /**
     * Stays null until usePicker() runs, so stop() only touches the FIFO in tests that made one.
     */
    private Path answer;

    @BeforeEach
    void start() throws Exception {
        mc = TestGame.start();
        user = mc.getUser();
        clearLibrary();
        // Tls.ensure is given the folder of the trust store named by javax.net.ssl.trustStore.
        Tls tls = Tls.ensure(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent());
        // Another build running this suite at the same time may hold the address for a while.
        for (int attempt = 0; services == null; attempt++) {
            try {
                services = new MojangServices(tls, "127.0.0.3", 443, user.getAccessToken(), mc.getGameProfile().name(), null);
            } catch (BindException e) {
                if (attempt == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterEach
    void stop() throws Exception {
        // A picker left open is answered with an empty line (Cancel), so its thread ends before
        // the next test.
        if (answer != null && pickerOpen()) answer("");
        if (answer != null) Files.deleteIfExists(answer);
        // Some tests replace the user with an empty one, and this puts the real one back.
        mc.setUser(user);
        if (services != null) services.close();
        mc.gui.setScreen(new TitleScreen());
        clearLibrary();
    }

    private void clearLibrary() throws IOException {
        // Each account has its own folder, named by its profile id.
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("orbital/skin-studio/" + mc.getGameProfile().id());
        if (!Files.exists(folder)) return;
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order deletes files before the folders that hold them, since a folder must
            // be empty to be deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    private OrbitalSkinStudioScreen openStudio() throws InterruptedException {
        mc.gui.setScreen(new TitleScreen());
        Game.click("Vault");
        // Clicks land where the opening animations have settled.
        Thread.sleep(250);
        Game.click("Skins");
        OrbitalSkinStudioScreen studio = assertInstanceOf(OrbitalSkinStudioScreen.class, Game.screen());
        Thread.sleep(250);
        return studio;
    }

    private static void shows(String text) {
        // Renders one frame first, so the check sees the current state; on failure it prints all
        // the screen text.
        Game.renderFrame();
        assertTrue(drawn(text), text + " is not shown:\n" + Game.screenText());
    }

    private static void until(String text) {
        TestGame.until(() -> drawn(text));
    }

    private Path png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Fills every pixel with the given colour at full alpha.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xFF000000 | rgb);
        Path file = files.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private Path bytes(String name, byte[] content) throws IOException {
        return Files.write(files.resolve(name), content);
    }

    private List<OrbitalSkinLibrary.SavedSkin> saved() throws IOException {
        // Opens the library from disk on each call, so it shows what was saved.
        return OrbitalSkinLibrary.open(mc).all();
    }

    private List<String> names() throws IOException {
        return saved().stream().map(skin -> skin.name).toList();
    }

    /** The skin names the list (the left column, where the preview stage is not) draws, top row first. */
    private List<String> rows() throws IOException {
        List<String> names = names();
        Game.renderFrame();
        // x below 250 keeps the list column, and the name filter drops other text; the order is
        // the frame's draw order, top row first.
        return Game.frameTexts().stream().filter(t -> t.x() < 250).map(GuiGraphicsExtractor.DrawnText::text).filter(names::contains).toList();
    }

    private void usePicker() throws Exception {
        String file = System.getenv("STANDIN_ZENITY_ANSWER_FILE");
        assertNotNull(file, "pom.xml's surefire environmentVariables must set STANDIN_ZENITY_ANSWER_FILE");
        answer = Path.of(file);
        // Any old file is deleted first, because mkfifo fails if the path exists; mkfifo must exit
        // with 0.
        Files.deleteIfExists(answer);
        Files.createDirectories(answer.toAbsolutePath().getParent());
        assertEquals(0, new ProcessBuilder("mkfifo", answer.toString()).start().waitFor());
    }

    /** Hands the open picker its answer: a path, or "" for Cancel. */
    private void answer(Object choice) throws Exception {
        // Writing to a FIFO blocks until the picker reads it, so the write runs on another thread
        // and fails after 10 s instead of hanging the test. A Path prints as its path string.
        CompletableFuture.runAsync(() -> {
            try {
                Files.writeString(answer, choice + "\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).get(10, TimeUnit.SECONDS);
    }

    private static boolean pickerOpen() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(PICKER_THREAD) && t.isAlive());
    }

    private void pick(Object choice, String result) throws Exception {
        // Waits until the previous picker thread has ended, since a click opens no picker while
        // one is still open.
        TestGame.until(() -> !pickerOpen());
        Game.click("+ Import skin PNG");
        answer(choice);
        until(result);
    }

    /** The player doll the studio's preview submits in a fresh frame. */
    private static GuiSkinRenderState doll() {
        // Extracts the current screen's render state into a fresh 960x540 image; the first
        // picture-in-picture entry is the doll.
        GuiRenderState state = new GuiRenderState();
        Game.screen().extractRenderState(new GuiGraphicsExtractor(new BufferedImage(960, 540, BufferedImage.TYPE_INT_ARGB), state), 0, 0, 1);
        return state.picturesInPicture().getFirst();
    }

    @Test
    void importsThroughThePickerOneAtATimeAndByDroppingAFile() throws Exception {
        Path red = png("red.png", 64, 64, 0xC81E1E), green = png("Green Skin.PNG", 64, 64, 0x1EC81E), blue = png("blue.png", 64, 64, 0x1E1EC8);
        usePicker();
        openStudio();
        Game.click("+ Import skin PNG");
        // The picker is open and waiting, so the studio shows this message, and More options has
        // no skin to act on yet.
        shows("Opening Downloads...");
        Game.click("More options");
        shows("Choose or import a skin first.");
        // The first picker is still open: a second click opens none.
        Game.click("+ Import skin PNG");
        shows("Choose or import a skin first.");
        answer(red);
        until("Imported red. Apply for Vault preview or Apply to Minecraft for your account.");
        // An empty answer cancels the picker.
        pick("", "No skin selected.");
        pick(green, "Imported Green Skin. Apply for Vault preview or Apply to Minecraft for your account.");
        // A drop imports the first file only.
        Game.drop(List.of(blue, red));
        shows("Imported blue. Apply for Vault preview or Apply to Minecraft for your account.");
        // Newest import first, and a name is the file name without its extension, with case and
        // spaces kept.
        assertEquals(List.of("blue", "Green Skin", "red"), names());
        OrbitalSkinLibrary library = OrbitalSkinLibrary.open(mc);
        // The stored file is byte for byte the dropped file.
        assertArrayEquals(Files.readAllBytes(blue), Files.readAllBytes(library.file(library.all().getFirst())));
        assertEquals(List.of("blue", "Green Skin", "red"), rows());
    }

    @Test
    void importRefusesWhatIsNoSkinAndAFullLibrary() throws Exception {
        // One byte over 1 MiB, starting with the first eight bytes of a real PNG file, so only its
        // size is wrong.
        byte[] big = new byte[1024 * 1024 + 1];
        System.arraycopy(Files.readAllBytes(png("big.png", 64, 64, 0)), 0, big, 0, 8);
        Map<Path, String> refused = new LinkedHashMap<>();
        refused.put(png("legacy.png", 64, 32, 0x808080), "A skin must be 64x64 pixels.");
        refused.put(png("hd.png", 128, 128, 0x808080), "A skin must be 64x64 pixels.");
        // A GIF header padded with zeros to 200 bytes under a .png name is refused for its
        // content.
        refused.put(bytes("gif.png", Arrays.copyOf("GIF89a".getBytes(StandardCharsets.US_ASCII), 200)), "Only PNG Minecraft skins are supported.");
        refused.put(bytes("big.png", big), "PNG must be smaller than 1 MB.");
        // This file is never written, so it does not exist.
        refused.put(files.resolve("gone.png"), "Choose a PNG file first.");
        usePicker();
        openStudio();
        // LinkedHashMap keeps each file next to its expected message, and the files are dropped in
        // order.
        for (Map.Entry<Path, String> file : refused.entrySet()) {
            Game.drop(List.of(file.getKey()));
            shows("Import failed: " + file.getValue());
        }
        // The picker takes only an existing file named .png.
        pick(png("skin.jpg", 64, 64, 0x808080), "Import picker failed: Please select a Minecraft skin PNG.");
        pick(files.resolve("gone.png"), "Import picker failed: The selected file could not be accessed.");
        // No refused file was saved.
        assertTrue(names().isEmpty());

        OrbitalSkinLibrary library = OrbitalSkinLibrary.open(mc);
        byte[] skin = Files.readAllBytes(png("skin.png", 64, 64, 0x808080));
        // Fills the library to 100 skins directly, so the next import through the screen hits the
        // limit.
        for (int i = 0; i < 100; i++) library.importBytes(skin, "Skin " + i, false);
        openStudio();
        Game.drop(List.of(files.resolve("skin.png")));
        shows("Import failed: Skin library is full (100 skins).");
        assertEquals(100, saved().size());
    }

    @Test
    void libraryListsFavouritesFirstFiltersScrollsAndKeepsItsEdits() throws Exception {
        openStudio();
        List<String> added = List.of("a1", "b2", "c3", "d4", "e5", "f6", "g7", "h8");
        // Each colour comes from the name's hash, masked to 24 bits, so the skins differ.
        for (String name : added) Game.drop(List.of(png(name + ".png", 64, 64, name.hashCode() & 0xFFFFFF)));
        // Six rows fit in the list, newest first, and "1–6 / 8" gives the range shown out of the
        // total.
        assertEquals(List.of("h8", "g7", "f6", "e5", "d4", "c3"), rows());
        shows("1\u20136 / 8");
        Game.click("c3");
        Game.click("More options");
        Game.click("\u2605 Favourite");
        shows("Favourite updated.");
        Game.click("Preview");
        // A favourite is listed first.
        assertEquals(List.of("c3", "h8", "g7", "f6", "e5", "d4"), rows());
        Game.click("Stars");
        assertEquals(List.of("c3"), rows());
        Game.click("All");
        // One wheel step down moves one row; five more steps stop at the last range, 3–8, not
        // beyond it.
        Game.scroll(60, 200, -1);
        shows("2\u20137 / 8");
        assertEquals(List.of("h8", "g7", "f6", "e5", "d4", "b2"), rows());
        Game.scroll(60, 200, -5);
        shows("3\u20138 / 8");

        Game.click("d4");
        Game.click("Slim");
        shows("Slim selected. Apply for Vault preview, or Apply to Minecraft for your account.");
        Game.click("More options");
        // The name box shows from the next frame on.
        Game.renderFrame();
        Game.click("Skin name");
        // Two backspaces clear "d4" from the name box before the new name is typed.
        Game.press(GLFW.GLFW_KEY_BACKSPACE);
        Game.press(GLFW.GLFW_KEY_BACKSPACE);
        Game.type("Dusk");
        Game.click("Save name");
        shows("Skin name saved.");
        Game.click("Orbital");
        shows("Previewing your Orbital cape.");
        Game.click("a1");
        Game.click("More options");
        Game.click("Delete saved");
        // The first click only asks; nothing is deleted until Confirm delete.
        shows("Click Confirm delete again. This will not change your Minecraft account.");
        assertEquals(8, saved().size());
        Game.click("Confirm delete");
        shows("Skin deleted locally; Minecraft account unchanged.");

        // Saved in the account's folder and read back by a new studio.
        OrbitalSkinLibrary.SavedSkin dusk = saved().stream().filter(skin -> skin.name.equals("Dusk")).findFirst().orElseThrow();
        assertTrue(dusk.slim && dusk.orbitalCape && !dusk.favourite);
        // Renaming keeps a skin's place, and the deleted skin a1 is gone from the saved list.
        assertEquals(List.of("h8", "g7", "f6", "e5", "Dusk", "c3", "b2"), names());
        assertEquals(List.of("c3"), saved().stream().filter(skin -> skin.favourite).map(skin -> skin.name).toList());
        try (Stream<Path> pngs = Files.list(OrbitalSkinLibrary.open(mc).file(dusk).getParent())) {
            // Seven PNG files remain in the account's folder after the delete.
            assertEquals(7, pngs.filter(path -> path.toString().endsWith(".png")).count());
        }
        openStudio();
        // A new studio reads the saved state back: the favourite first, then the newest.
        assertEquals(List.of("c3", "h8", "g7", "f6", "e5", "Dusk"), rows());
    }

    @Test
    void previewTurnsAndZoomsAndApplyDressesTheVaultDoll() throws Exception {
        openStudio();
        Game.drop(List.of(png("red.png", 64, 64, 0xC81E1E)));
        OrbitalSkinLibrary.SavedSkin skin = saved().getFirst();
        String texture = "orbital:skin_studio/" + skin.id;
        OrbitalPlayerSkinWidget model = (OrbitalPlayerSkinWidget) Game.screen().children().stream()
                .filter(OrbitalPlayerSkinWidget.class::isInstance).findFirst().orElseThrow();
        // The cast through Object reaches the widget's models through the mixin accessor
        // interface.
        PlayerSkinWidgetAccessor models = (PlayerSkinWidgetAccessor) (Object) model;
        // The swap animation of a new selection settles in 0.32 s.
        Thread.sleep(400);
        // The expected starting scale comes from the widget height. For example, a height of 200
        // gives 0.97 × 200 / 2.125 ≈ 91.3.
        float scale = 0.97F * model.getHeight() / 2.125F;
        GuiSkinRenderState doll = doll();
        assertEquals(texture, doll.texture().toString());
        assertSame(models.orbital$getWideModel(), doll.playerModel());
        assertEquals(scale, doll.scale(), 0.01);
        double cx = model.getX() + model.getWidth() / 2.0, cy = model.getY() + model.getHeight() / 2.0;
        // Drags from the centre 40 pixels right and 100 pixels down.
        Game.move(cx, cy);
        Game.mouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        Game.move(cx + 40, cy + 100);
        Game.mouseUp(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        doll = doll();
        // Yaw starts at 26 and gains 40 from the 40-pixel drag.
        assertEquals(26 + 40, doll.rotationY(), 0.01);
        assertEquals(30, doll.rotationX(), 0.01, "pitch stops at 30");
        // Ten steps in reach the largest zoom, 1.65 times the starting scale; twenty steps out
        // reach the smallest, 0.45 times.
        for (int i = 0; i < 10; i++) Game.scroll(cx, cy, 1);
        assertEquals(scale * 1.65F, doll().scale(), 0.01);
        for (int i = 0; i < 20; i++) Game.scroll(cx, cy, -1);
        assertEquals(scale * 0.45F, doll().scale(), 0.01);
        Game.click("Slim");
        assertSame(models.orbital$getSlimModel(), doll().playerModel());

        Game.click("Apply");
        shows("Applied to your Orbital Vault preview. Your Minecraft account has not changed.");
        // Apply records the skin as the local preview only.
        assertEquals(skin.id, OrbitalSkinLibrary.open(mc).applied().id);
        Game.click("Back");
        assertInstanceOf(OrbitalVaultScreen.class, Game.screen());
        Game.renderFrame();
        // Back on the Vault screen, the doll is drawn with the studio's texture.
        assertTrue(Game.skinSubmissions().stream().anyMatch(s -> texture.equals(s.texture())), Game.skinSubmissions().toString());
    }

    @Test
    void savesTheCurrentMinecraftSkinOrSaysWhyNot() throws Exception {
        openStudio();
        Game.click("Save my current skin");
        until("Current skin saved to your local library.");
        OrbitalSkinLibrary.SavedSkin skin = saved().getFirst();
        assertEquals("My Minecraft Skin", skin.name);
        assertFalse(skin.slim);
        // The saved skin is the server's active skin, byte for byte.
        assertArrayEquals(services.activeSkinPng(), Files.readAllBytes(OrbitalSkinLibrary.open(mc).file(skin)));

        services.setRateLimited(true);
        Game.click("Save my current skin");
        until("Minecraft profile could not be read (HTTP 429).");
        services.setRateLimited(false);
        services.setAccessToken("expired-token");
        Game.click("Save my current skin");
        until("Minecraft profile could not be read (HTTP 401).");
        // An empty user counts as not signed in.
        mc.setUser(new User(""));
        Game.click("Save my current skin");
        until("Sign in to Minecraft first.");
        // Failed saves add nothing; only the first save is stored.
        assertEquals(1, saved().size());
    }

    @Test
    void applyToMinecraftUploadsOnTheSecondClickAndTheProfileReturnsIt() throws Exception {
        Path green = png("green.png", 64, 64, 0x1EC81E);
        byte[] before = services.activeSkinPng();
        openStudio();
        Game.drop(List.of(green));
        Game.click("Slim");
        Game.click("Apply to Minecraft");
        // The first click only asks for confirmation and leaves the account skin unchanged.
        shows("This changes your real Minecraft account skin. Click Confirm Minecraft change to continue.");
        assertArrayEquals(before, services.activeSkinPng());
        services.setRateLimited(true);
        Game.click("Confirm Minecraft change");
        until("Minecraft is rate-limiting skin changes. Wait before trying again.");
        // A rate-limited upload does not mark the skin as applied locally.
        assertNull(OrbitalSkinLibrary.open(mc).applied(), "only a confirmed change is applied locally");
        services.setRateLimited(false);
        Game.click("Apply to Minecraft");
        Game.click("Confirm Minecraft change");
        until("Skin applied to your Minecraft account! Rejoin to refresh other players' caches.");
        assertArrayEquals(Files.readAllBytes(green), services.activeSkinPng());
        // The Slim choice is sent as the SLIM model.
        assertEquals("SLIM", services.activeVariant());
        assertEquals("green", OrbitalSkinLibrary.open(mc).applied().name);
        // The next profile read returns the uploaded skin and its model.
        Game.click("Save my current skin");
        until("Current skin saved to your local library.");
        OrbitalSkinLibrary.SavedSkin current = saved().getFirst();
        assertTrue(current.slim);
        assertArrayEquals(Files.readAllBytes(green), Files.readAllBytes(OrbitalSkinLibrary.open(mc).file(current)));
    }

    @Test
    void uploadAnswersEachFailureWithItsMessage() throws Exception {
        Path skin = png("skin.png", 64, 64, 0x1E1EC8);
        byte[] big = new byte[1024 * 1024 + 1];
        // One byte over 1 MiB, starting with the first eight bytes of a real PNG file.
        System.arraycopy(Files.readAllBytes(skin), 0, big, 0, 8);
        byte[] before = services.activeSkinPng();
        assertEquals("The saved skin file is missing.", upload(files.resolve("gone.png")));
        assertEquals("Skin exceeds the 1 MB limit.", upload(bytes("big.png", big)));
        assertEquals("Minecraft skin service returned HTTP 400. Your skin was not confirmed changed.",
                upload(bytes("broken.png", "\u0089PNG broken".getBytes(StandardCharsets.ISO_8859_1))));
        services.setRateLimited(true);
        assertEquals("Minecraft is rate-limiting skin changes. Wait before trying again.", upload(skin));
        services.setRateLimited(false);
        services.setAccessToken("expired-token");
        assertEquals("Minecraft rejected the session (HTTP 401). Sign in again in your launcher.", upload(skin));
        // Each failure case is undone before the next, so each message comes from one cause.
        services.setAccessToken(user.getAccessToken());
        mc.setUser(new User(""));
        assertEquals("A signed-in Minecraft Java session is required.", upload(skin));
        mc.setUser(user);
        // No failed upload changed the account skin.
        assertArrayEquals(before, services.activeSkinPng());
        // Closing the server makes the next upload fail to connect; setting the field to null
        // keeps stop() from closing it again.
        services.close();
        services = null;
        assertEquals("Couldn't reach Minecraft's skin service. Check your connection and try again.", upload(skin));
    }

    private String upload(Path png) throws Exception {
        // Runs the studio's upload path directly and returns its message, waiting up to 30 s.
        return OrbitalMinecraftSkinService.apply(mc, png, false).get(30, TimeUnit.SECONDS);
    }
}
