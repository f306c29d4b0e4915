package bond.rustdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Every test starts behind the digest check: the KGM.dll here never matches, so each shows a refusal.
class KatyaGuardModuleTest {
    private Path library;

    @BeforeEach
    void placeMismatchingLibrary() throws Exception {
        // The same folder that prepareConnection looks in: target/ under Maven
        library = Path.of(KatyaGuardModule.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("KGM.dll");
        Files.writeString(library, "not the library");
    }

    @AfterEach
    void removeLibrary() throws IOException {
        Files.deleteIfExists(library);
    }

    @Test
    void setupCheckRefusesWithoutDialogOrVerifiedLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Under headless mode a dialog would have ended in HeadlessException instead
            IOException refused = assertThrows(IOException.class, () -> KatyaGuardModule.main(new String[] {"--kgm-check"}));
            assertEquals("KGM.dll", refused.getMessage());
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("verified"));
    }

    @Test
    void launchShowsErrorDialogInsteadOfLaunching() {
        assertThrows(HeadlessException.class, () -> KatyaGuardModule.main(new String[] {"--username", "tester"}));
    }

    @Test
    void respondIsUnboundAfterRefusedCheck() {
        assertThrows(IOException.class, KatyaGuardModule::prepareConnection);
        assertThrows(UnsatisfiedLinkError.class, () -> KatyaGuardModule.respond("challenge", "protocol", "fallback", "activation"));
    }
}
