/*
 * Checks that a native library beside the running jar matches a fixed SHA-256 digest, loads it,
 * gives its native side three paths, then starts the Fabric Knot client with the same arguments.
 * The check in prepareConnection must pass before either native method can be bound. Both static
 * synchronized methods share the class lock.
 */
package bond.rustdm;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.swing.JOptionPane;

public final class KatyaGuardModule {
    /**
     * Must stay lowercase hex, because HexFormat.of() formats lowercase and equals is
     * case-sensitive.
     */
    private static final String KGM_SHA256 = "1985ca7dddd13ee1190e3abaf572216d7b328bc38a0e51c8793b9ef93a4a3044";
    private static native void begin(String directory, String jar, String mods) throws IOException;
    /**
     * Calling this before prepareConnection has loaded the library fails with
     * UnsatisfiedLinkError.
     */
    public static synchronized native String respond(String challenge, String protocol, String fallback, String activation) throws IOException;

    public static synchronized void prepareConnection() throws Exception {
        // The folder is the parent of this class's code source, so a jar in /x/y.jar gives /x.
        Path folder = Path.of(KatyaGuardModule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path library = folder.resolve("KGM.dll");
        // The native library next to this jar must be a plain file of bounded size with the expected SHA-256 digest
        if (!Files.isRegularFile(library, LinkOption.NOFOLLOW_LINKS) || Files.size(library) > 16_000_000L
                || !KGM_SHA256.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(library)))))
            throw new IOException("KGM.dll");
        System.load(library.toString());
        // Locate the Fabric Loader jar through the class file of its Knot client entry point
        URL fabric = ClassLoader.getSystemResource("net/fabricmc/loader/impl/launch/knot/KnotClient.class");
        // A KnotClient loaded from a directory, or not found at all, fails here.
        if (fabric == null || !(fabric.openConnection() instanceof JarURLConnection jar)) throw new IOException("Fabric Loader");
        // "mods" resolves against the working directory, not the jar folder.
        begin(folder.toString(), Path.of(jar.getJarFileURL().toURI()).toString(), Path.of("mods").toAbsolutePath().toString());
    }

    public static void main(String[] arguments) throws Exception {
        // "--kgm-check" alone only verifies the setup, without dialogs and without launching the game
        boolean check = Arrays.equals(arguments, new String[] {"--kgm-check"});
        try {
            prepareConnection();
        } catch (Exception | LinkageError failed) {
            if (!check) JOptionPane.showMessageDialog(null, "KGM • Проверка сборки не пройдена\n" + failed.getMessage(), "RustDM", JOptionPane.ERROR_MESSAGE);
            throw failed;
        }
        System.out.println("[KGM] KatyaGuardModule verified");
        // The cast to Object passes the array as one argument instead of spreading it as varargs.
        if (!check) Class.forName("net.fabricmc.loader.impl.launch.knot.KnotClient").getMethod("main", String[].class).invoke(null, (Object) arguments);
    }
}
