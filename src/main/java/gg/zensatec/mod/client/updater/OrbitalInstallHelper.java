/*
 * Swaps an installed mod JAR for a staged update once the game process has exited, with an
 * optional small Swing progress window. main reads eight positional arguments: game PID, target
 * JAR, staged JAR, expected staged hash, expected current hash, backup path, log file and logo
 * image. It waits for the PID to exit, checks both SHA-256 hashes, moves the current JAR to the
 * backup path and then moves the staged JAR into place. It restores the backup if the swap throws
 * or if the final hash check fails. The outcome is written to the log file as a SUCCESS or FAILED
 * line. The window fields are null when no display is available, and showStatus then does nothing.
 */
package gg.zensatec.mod.client.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class OrbitalInstallHelper {


    private static JFrame window;
    private static JProgressBar bar;
    private static JLabel status;
    private static final Color BG = new Color(25, 16, 39);
    private static final Color PURPLE = new Color(168, 85, 247);

    private OrbitalInstallHelper() {}

    public static void main(String[] args) {
        // Any other argument count returns at once without writing the log, because the log path
        // itself comes from the arguments.
        if (args.length != 8) return;
        Path log = Path.of(args[6]);
        try {
            long gamePid = Long.parseLong(args[0]);
            Path target = Path.of(args[1]).toAbsolutePath().normalize();
            Path staged = Path.of(args[2]).toAbsolutePath().normalize();
            Path backup = Path.of(args[5]).toAbsolutePath().normalize();
            // The deadline is 300,000 ms, or five minutes, and the loop polls every 350 ms, so it
            // checks at most about 857 times before giving up.
            long cutoff = System.currentTimeMillis() + 300_000L;
            // An empty ProcessHandle for a PID that no longer exists counts as exited, just like a
            // process that is no longer alive.
            while (ProcessHandle.of(gamePid).map(ProcessHandle::isAlive).orElse(false)) {
                if (System.currentTimeMillis() > cutoff) throw new IllegalStateException("Game did not close within five minutes");
                Thread.sleep(350L);
            }
            initUi(Path.of(args[7]));
            showStatus("Verifying Orbital update...", 45);
            // Only replace a regular file inside the mods directory.
            if (!Files.isRegularFile(target) || !target.getParent().getFileName().toString().equalsIgnoreCase("mods")) throw new SecurityException("Target JAR is not in the mods directory");
            // The staged file must hash to args[3] and the installed file to args[4]; sha256 emits
            // lowercase hex, so the ignore-case comparison also accepts uppercase arguments.
            if (!Files.isRegularFile(staged) || !sha256(staged).equalsIgnoreCase(args[3])) throw new SecurityException("Staged update checksum mismatch");
            if (!sha256(target).equalsIgnoreCase(args[4])) throw new SecurityException("Installed JAR changed after approval; keeping existing version");
            Files.createDirectories(backup.getParent());
            // The backup is taken before the staged file is moved, so a copy of the previous
            // version exists at every step that can fail.
            Files.move(target, backup, StandardCopyOption.REPLACE_EXISTING);
            boolean moved = false;
            try { showStatus("Installing the latest Orbital...", 82); Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING); moved = true; }
            finally { if (!moved) Files.move(backup, target, StandardCopyOption.REPLACE_EXISTING); }
            // Re-hashing the file now at the target path confirms that the moved bytes are exactly
            // the staged bytes that were approved.
            if (!sha256(target).equalsIgnoreCase(args[3])) { Files.move(backup, target, StandardCopyOption.REPLACE_EXISTING); throw new SecurityException("Installed update failed final verification; restored previous version"); }
            Files.writeString(log, "SUCCESS: Update installed. The new version loads on next Minecraft launch.\n", StandardCharsets.UTF_8);
            showStatus("Update complete! Launch Minecraft normally.", 100);
            Thread.sleep(1800L);
        } catch (Exception ex) {
            // A failure to write the log is swallowed so that the failure status is still shown
            // and the window is still disposed.
            try { Files.writeString(log, "FAILED: " + ex.getClass().getSimpleName() + ": " + ex.getMessage() + "\n", StandardCharsets.UTF_8); } catch (Exception ignored) {}
            showStatus("Update failed. Previous Orbital kept if possible.", 0);
            try { Thread.sleep(3_500L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        } finally { if (window != null) SwingUtilities.invokeLater(window::dispose); }
    }

    private static void initUi(Path logo) {
        // On a headless system window stays null, which turns every later showStatus call into a
        // no-op.
        if (GraphicsEnvironment.isHeadless()) return;
        // invokeAndWait blocks until the frame and its fields exist, so the showStatus calls that
        // follow never see a half-built window.
        try { SwingUtilities.invokeAndWait(() -> {
            window = new JFrame("Orbital Updater");
            // Closing the window is disabled so the user cannot dismiss it in the middle of a file
            // move.
            window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            JPanel panel = new JPanel(new BorderLayout(12, 12)); panel.setBackground(BG); panel.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
            JLabel title = new JLabel("ORBITAL  •  UPDATING"); title.setForeground(new Color(233, 219, 255)); title.setFont(title.getFont().deriveFont(Font.BOLD, 17));
            // The logo is used only if it is a regular file that loads with a positive width, and
            // it is then scaled to 36×36 pixels.
            if (Files.isRegularFile(logo)) { ImageIcon icon = new ImageIcon(logo.toString()); if (icon.getIconWidth() > 0) { Image resized = icon.getImage().getScaledInstance(36, 36, Image.SCALE_SMOOTH); title.setIcon(new ImageIcon(resized)); title.setIconTextGap(12); } }
            panel.add(title, BorderLayout.NORTH);
            JPanel center = new JPanel(new BorderLayout(0, 8)); center.setBackground(BG);
            status = new JLabel("Preparing update...", SwingConstants.LEFT); status.setForeground(new Color(207, 181, 238)); center.add(status, BorderLayout.NORTH);
            bar = new JProgressBar(0, 100); bar.setForeground(PURPLE); bar.setBackground(new Color(65, 45, 87)); bar.setBorderPainted(false); bar.setPreferredSize(new Dimension(370, 9)); center.add(bar, BorderLayout.SOUTH);
            panel.add(center, BorderLayout.CENTER);
            window.setContentPane(panel); window.setSize(455, 155); window.setResizable(false); window.setLocationRelativeTo(null); window.setAlwaysOnTop(true); window.setVisible(true);
        }); } catch (Exception ignored) {}
    }

    private static void showStatus(String text, int percent) {
        if (window != null) SwingUtilities.invokeLater(() -> { status.setText(text); bar.setValue(percent); });
    }

    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The file is streamed in 64 KiB chunks, so large JARs are never held in memory all at
        // once.
        try (InputStream in = Files.newInputStream(path)) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) digest.update(b, 0, n); }
        return HexFormat.of().formatHex(digest.digest());
    }
}
