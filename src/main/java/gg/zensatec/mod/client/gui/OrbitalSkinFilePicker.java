/*
 * Lets the player pick a skin PNG through the operating system's own file dialog, run as a child
 * process, and returns the chosen path or null on cancel. Windows runs a PowerShell script that
 * reports back through a temporary result file, while macOS and other systems run osascript or
 * zenity and read the chosen path from standard output. Every returned path is passed through
 * requirePng, so callers get either an existing file ending in .png, null, or an IOException.
 */
package gg.zensatec.mod.client.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;

/** Opens the platform's native file dialog to choose a skin PNG. */
final class OrbitalSkinFilePicker {
    /**
     * PowerShell script that reports to the file named by ORBITAL_SKIN_PICKER_RESULT_FILE with one
     * of three payloads: "C" for cancel, "P:" plus the Base64 UTF-8 path, or "E:" plus the Base64
     * UTF-8 error message. The zero-opacity, 1x1 TopMost form is the dialog's owner so the dialog
     * opens in front of the game window.
     */
    private static final String WINDOWS_DIALOG = """
            $ErrorActionPreference = 'Stop'
            $resultFile = $env:ORBITAL_SKIN_PICKER_RESULT_FILE
            $dialog = $null
            $owner = $null
            try {
                Add-Type -AssemblyName System.Windows.Forms
                $dialog = New-Object System.Windows.Forms.OpenFileDialog
                $owner = New-Object System.Windows.Forms.Form
                $downloads = Join-Path ([Environment]::GetFolderPath('UserProfile')) 'Downloads'
                if (-not [System.IO.Directory]::Exists($downloads)) {
                    $downloads = [Environment]::GetFolderPath('UserProfile')
                }
                $dialog.Title = 'Choose a Minecraft skin PNG'
                $dialog.InitialDirectory = $downloads
                $dialog.Filter = 'Minecraft skins (*.png)|*.png'
                $dialog.CheckFileExists = $true
                $dialog.Multiselect = $false
                $dialog.RestoreDirectory = $true
                $owner.TopMost = $true
                $owner.ShowInTaskbar = $false
                $owner.FormBorderStyle = [System.Windows.Forms.FormBorderStyle]::None
                $owner.Width = 1
                $owner.Height = 1
                $owner.Opacity = 0
                $owner.Show()
                $owner.Activate()
                $answer = $dialog.ShowDialog($owner)
                if ($answer -eq [System.Windows.Forms.DialogResult]::OK) {
                    # Write BEFORE disposing the dialog or its owner: cleanup must not
                    # lose the chosen path. Base64 handles spaces and non-ASCII names.
                    $bytes = [System.Text.Encoding]::UTF8.GetBytes($dialog.FileName)
                    $payload = 'P:' + [Convert]::ToBase64String($bytes)
                } else {
                    $payload = 'C'
                }
                [System.IO.File]::WriteAllText($resultFile, $payload,
                    [System.Text.UTF8Encoding]::new($false))
            } catch {
                try {
                    $bytes = [System.Text.Encoding]::UTF8.GetBytes($_.Exception.Message)
                    [System.IO.File]::WriteAllText($resultFile,
                        'E:' + [Convert]::ToBase64String($bytes),
                        [System.Text.UTF8Encoding]::new($false))
                } catch { }
            } finally {
                if ($dialog -ne $null) { try { $dialog.Dispose() } catch { } }
                if ($owner -ne $null) {
                    try { $owner.Close() } catch { }
                    try { $owner.Dispose() } catch { }
                }
            }
            """;

    private OrbitalSkinFilePicker() {
    }

    /**
     * Returns null when the user cancels or the dialog prints nothing, and throws IOException for
     * any other non-zero exit or a file that fails requirePng.
     */
    static Path chooseSkinPng() throws IOException, InterruptedException {
        // Locale.ROOT keeps the lower-casing independent of the user's locale, so the "win" and
        // "mac" checks behave the same everywhere.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path downloads = Path.of(System.getProperty("user.home", ".")).resolve("Downloads");
        // Falls back to the home directory when there is no Downloads folder.
        if (!Files.isDirectory(downloads)) {
            downloads = downloads.getParent();
        }

        if (os.contains("win")) {
            return chooseWindowsSkinPng();
        }

        ProcessBuilder picker;
        if (os.contains("mac")) {
            // The first script line opens the dialog, and the second prints the chosen file as a
            // POSIX path, which becomes the process output read below.
            picker = new ProcessBuilder(
                    "osascript",
                    "-e",
                    "set selectedFile to choose file with prompt \"Choose a Minecraft skin PNG\" of type {\"public.png\"} default location (path to downloads folder)",
                    "-e",
                    "POSIX path of selectedFile");
        } else {
            // The trailing "/" on --filename makes zenity open inside that directory.
            picker = new ProcessBuilder(
                    "zenity",
                    "--file-selection",
                    "--title=Choose a Minecraft skin PNG",
                    "--file-filter=PNG skins | *.png",
                    "--filename=" + downloads.toAbsolutePath() + "/");
        }

        // Merging stderr means only one pipe has to be drained.
        picker.redirectErrorStream(true);
        Process process = picker.start();
        String result;
        // Output is read to the end before waitFor, so a child that writes more than the pipe
        // buffer holds cannot block while waiting to be read.
        try (InputStream output = process.getInputStream()) {
            // A leading byte-order mark is removed before trimming, so it cannot end up in the
            // path.
            result = new String(output.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\ufeff", "")
                    .trim();
        }

        int exit = process.waitFor();
        if (exit == 1 || exit == 2) { // Common cancellation exit codes.
            return null;
        }
        if (exit != 0) {
            throw new IOException("The system file dialog failed (exit " + exit + ").");
        }
        if (result.isBlank()) {
            return null;
        }

        return requirePng(Path.of(result));
    }

    /**
     * Runs WINDOWS_DIALOG in PowerShell and decodes the payload it writes. The temporary result
     * file is deleted on every exit path, including exceptions.
     */
    private static Path chooseWindowsSkinPng() throws IOException, InterruptedException {
        // Created empty, so a script that dies before writing leaves "", which falls through to
        // the "did not return a file" error.
        Path resultFile = Files.createTempFile("orbital-skin-picker-", ".result");
        try {
            // -EncodedCommand expects Base64 of UTF-16LE text, which lets the multi-line script
            // pass as one argument without quoting issues.
            String encoded = Base64.getEncoder().encodeToString(WINDOWS_DIALOG.getBytes(StandardCharsets.UTF_16LE));
            // -STA is required because Windows Forms dialogs run only on a single-threaded
            // apartment thread.
            ProcessBuilder picker = new ProcessBuilder(
                    "powershell.exe",
                    "-NoLogo",
                    "-NoProfile",
                    "-STA",
                    "-WindowStyle",
                    "Hidden",
                    "-EncodedCommand",
                    encoded);
            // The result path goes through the environment, so the script needs no arguments.
            picker.environment().put("ORBITAL_SKIN_PICKER_RESULT_FILE", resultFile.toAbsolutePath().toString());
            // Both streams are discarded because the answer comes only through the result file,
            // and an unread pipe could otherwise stall the child.
            picker.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            picker.redirectError(ProcessBuilder.Redirect.DISCARD);

            Process process = picker.start();
            int exit;
            try {
                exit = process.waitFor();
            } catch (InterruptedException e) {
                // The child and its dialog are killed before the interrupt is rethrown, so no
                // orphan dialog stays open. The finally block still deletes the result file.
                process.destroyForcibly();
                throw e;
            }
            String result = Files.readString(resultFile, StandardCharsets.UTF_8)
                    .replace("\ufeff", "")
                    .trim();
            if (result.equals("C")) {
                return null;
            }
            // Any payload other than "C", "P:" or "E:" is reported with the exit code, for example
            // an empty file after exit 1 gives "(exit 1)".
            if (!result.startsWith("P:")) {
                if (result.startsWith("E:")) {
                    String details = decodeMessage(result.substring(2));
                    throw new IOException("Windows picker error: " + details);
                }
                throw new IOException("Windows picker did not return a file (exit " + exit + ").");
            }
            return requirePng(decodePath(result.substring(2)));
        } finally {
            Files.deleteIfExists(resultFile);
        }
    }

    /**
     * InvalidPathException is a subclass of IllegalArgumentException, so both bad Base64 and an
     * unusable path become this IOException.
     */
    private static Path decodePath(String payload) throws IOException {
        try {
            return Path.of(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException("The file dialog returned an invalid file path.", e);
        }
    }

    /**
     * Line breaks become spaces and the text is cut to 145 characters, so a 200-character message
     * shows only its first 145. Undecodable Base64 yields a fixed fallback message.
     */
    private static String decodeMessage(String payload) {
        try {
            String message = new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8)
                    .replace('\r', ' ')
                    .replace('\n', ' ')
                    .trim();
            return message.length() > 145 ? message.substring(0, 145) : message;
        } catch (IllegalArgumentException e) {
            return "The Windows file dialog could not finish.";
        }
    }

    /**
     * The extension check is case-insensitive, so "Steve.PNG" passes, while a missing file or a
     * directory fails the first check.
     */
    private static Path requirePng(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("The selected file could not be accessed.");
        }
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")) {
            throw new IOException("Please select a Minecraft skin PNG.");
        }
        return path;
    }
}
