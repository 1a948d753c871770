/*
 * Static helpers shared by the pages: the data folder with its settings file and question banks,
 * .qbnk archives (zip files whose meta.cfg entry is a properties file), Swing building blocks,
 * image and QR code tools, and calls to the online service. loadSettings fills
 * Globals.programSettings from settings.properties, and saveSettings writes it back. Both find
 * that file through getAppDataDir, which creates the folders on every call. sendDataAndWait needs
 * Globals.currentSocket set and completes on the Swing thread, while uploadImage and downloadImage
 * block the calling thread on HTTP.
 */
package app.sej;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class Utils {
    /**
     * The program's data folder under the user's home, created on first use with its qbanks/ folder.
     */
    public static Path getAppDataDir() {
        // user.home is read on each call, so a changed property takes effect on the next call, as
        // the tests rely on when they set it.
        Path appDataDir = Path.of(System.getProperty("user.home"), ".sej");
        try {
            // createDirectories also creates .sej and does nothing when both folders exist, so
            // every caller can count on qbanks/ being there.
            Files.createDirectories(appDataDir.resolve("qbanks"));
        } catch (IOException e) {
            // The failure becomes unchecked, so callers such as loadSettings and saveSettings,
            // which catch only IOException, let it propagate.
            throw new RuntimeException("Cannot create the data folder " + appDataDir + ": " + e.getMessage());
        }
        return appDataDir;
    }

    private static Path getSettingsFile() {
        return getAppDataDir().resolve("settings.properties");
    }

    public static void loadSettings() {
        Path settingsFile = getSettingsFile();
        // With no file yet, as on a first run, programSettings stays as it was.
        if (!Files.exists(settingsFile)) return;
        try (InputStream in = Files.newInputStream(settingsFile)) {
            // load adds to the properties already held rather than replacing them.
            Globals.programSettings.load(in);
        } catch (IOException e) {
            // A read error is only reported, so start-up goes on with whatever keys were read
            // before it.
            System.err.println("Could not read settings: " + e.getMessage());
        }
    }

    public static void saveSettings() {
        // newOutputStream truncates an existing file, so the stored properties fully replace the
        // old contents.
        try (OutputStream out = Files.newOutputStream(getSettingsFile())) {
            Globals.programSettings.store(out, "Sej's Exam Jenerator settings");
        } catch (IOException e) {
            System.err.println("Could not write settings: " + e.getMessage());
        }
    }

    /**
     * The names (meta.cfg "name") of the question banks in the qbanks folder; files that are not
     * question banks are skipped.
     */
    public static ArrayList<String> getAvailableQuestionBanks() {
        ArrayList<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(getAppDataDir().resolve("qbanks"))) {
            // Only names ending in .qbnk are read, sorted by path, so the returned names follow
            // file order (a.qbnk before b.qbnk), not the order of the names inside.
            for (Path file : files.filter(f -> f.toString().endsWith(".qbnk")).sorted().toList()) {
                try {
                    // A file that is not a zip or has no meta.cfg throws IOException and is
                    // skipped, as is one whose name is missing or blank.
                    String name = readQBankMetadata(file).getProperty("name");
                    if (name != null && !name.isBlank()) names.add(name);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return names;
    }

    private static Properties readQBankMetadata(Path qBankFile) throws IOException {
        // The properties are fully read before try-with-resources closes the zip, so returning
        // them afterwards is fine.
        try (ZipFile zipFile = new ZipFile(qBankFile.toFile())) {
            ZipEntry entry = zipFile.getEntry("meta.cfg");
            if (entry == null) throw new IOException("Not a valid QBank file");
            Properties metadata = new Properties();
            metadata.load(zipFile.getInputStream(entry));
            return metadata;
        }
    }

    /**
     * Rewrites one property of the meta.cfg inside a .qbnk file.
     */
    public static void modifyQBankMetadata(Path qBankFile, String key, String value) throws IOException {
        // Read, change, write: every other key in meta.cfg is kept, and an existing key is
        // overwritten.
        Properties metadata = readQBankMetadata(qBankFile);
        metadata.setProperty(key, value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        metadata.store(out, null);
        // Only meta.cfg is replaced. readQBankMetadata has already thrown if the entry was
        // missing, so this line is reached only for archives that have one.
        ZipUtil.replaceEntry(qBankFile.toFile(), "meta.cfg", out.toByteArray());
    }

    public static JButton createButton(String text, String iconResource, ActionListener actionListener, boolean enabled) {
        JButton button = new JButton(text);
        button.setFont(Globals.buttonFont);
        // A resource name without a leading slash resolves inside the app/sej package folder, and
        // one with a slash resolves from the classpath root.
        button.setIcon(new ImageIcon(Utils.class.getResource(iconResource)));
        button.addActionListener(actionListener);
        button.setEnabled(enabled);
        return button;
    }

    /**
     * A modal dialog showing the message. setVisible(true) blocks until something disposes it.
     */
    public static JDialog createLoadingPopup(Window owner, String message) {
        // APPLICATION_MODAL blocks input to the program's other windows. Because setVisible(true)
        // does not return until the dialog is disposed, the work that disposes it must already be
        // running or queued.
        JDialog dialog = new JDialog(owner, "Please wait", JDialog.ModalityType.APPLICATION_MODAL);
        JLabel label = new JLabel(message);
        label.setFont(Globals.buttonFont);
        label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        dialog.add(label, BorderLayout.CENTER);
        // The user cannot close it; only code that disposes or hides it does.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // pack sizes the dialog to the label plus its 20-pixel top and bottom and 30-pixel side
        // padding.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }

    /**
     * Puts b under a, on a white image as wide as the wider of the two.
     */
    public static BufferedImage mergeImagesVertically(BufferedImage a, BufferedImage b) {
        // Example: a at 200x100 and b at 300x50 give a 300x150 image with b drawn from y=100; the
        // 100-pixel strip right of a stays white from the fill.
        BufferedImage merged = new BufferedImage(Math.max(a.getWidth(), b.getWidth()), a.getHeight() + b.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = merged.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, merged.getWidth(), merged.getHeight());
        g.drawImage(a, 0, 0, null);
        g.drawImage(b, 0, a.getHeight(), null);
        g.dispose();
        return merged;
    }

    public static boolean isAlphanumeric(String text) {
        // matches needs the whole string and + needs at least one character, so "" fails;
        // "alice01" passes and "alice-01" fails.
        return text.matches("[a-zA-Z0-9]+");
    }

    public static boolean isValidEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public static BufferedImage getQRCode(String text) throws WriterException {
        // The code is encoded at 300x300 pixels; encode throws WriterException when the text
        // cannot be encoded.
        return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300));
    }

    /**
     * Emits the event with its data (none when data is null) and completes with the first argument of
     * the server's acknowledgement, on the Swing event thread.
     */
    public static CompletableFuture<JSONObject> sendDataAndWait(String event, JSONObject data) {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        // With null data the event carries no arguments; otherwise the JSONObject is its only
        // argument.
        Object[] args = data == null ? new Object[0] : new Object[]{data};
        // The acknowledgement callback runs on the socket client's own thread when the server
        // answers this emit.
        Globals.currentSocket.emit(event, args, reply -> {
            // A reply with no arguments, or a first argument that is not a JSONObject, becomes an
            // empty JSONObject, so callers never get null.
            JSONObject response = reply.length > 0 && reply[0] instanceof JSONObject json ? json : new JSONObject();
            // Completing inside invokeLater makes dependent stages that were attached before the
            // reply run on the Swing thread, where they can touch components.
            SwingUtilities.invokeLater(() -> future.complete(response));
        });
        return future;
    }

    public static void uploadImage(BufferedImage image, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod("PUT");
        // setDoOutput is needed before getOutputStream can send a request body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = connection.getOutputStream()) {
            ImageIO.write(image, "PNG", out);
        }
        // getResponseCode waits for the server's answer. status / 100 keeps the hundreds digit:
        // 200 and 204 pass, while 403 gives 4 and -1 (no valid response) gives 0, and both throw.
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status / 100 != 2) throw new IOException("Image upload failed (HTTP " + status + ")");
    }

    public static BufferedImage downloadImage(String url) throws IOException {
        // ImageIO.read returns null when no reader recognises the data, such as an HTML page;
        // network errors throw IOException themselves.
        BufferedImage image = ImageIO.read(URI.create(url).toURL());
        if (image == null) throw new IOException("Downloaded file is not an image: " + url);
        return image;
    }
}
