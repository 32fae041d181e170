/*
 * Tests how OsHome finds, writes, reads and removes the rendezvous file. The first test checks the
 * directory taken from SYNAPSE_HOME, then starts a fresh JVM running this class's main with a
 * changed environment and reads the path it prints. All tests work on the one file under that
 * directory, so each sets up the state it needs before asserting.
 */
package de.dn.synapse.protocol;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Runs with {@code SYNAPSE_HOME} set by Surefire to a folder under target/. */
class OsHomeTest {

    /** Prints the rendezvous file, for {@link #locations()} to run under another environment. */
    public static void main(String[] args) {
        System.out.print(OsHome.rendezvousFile());
    }

    @Test
    void locations() throws Exception {
        Path home = Path.of(System.getenv("SYNAPSE_HOME")).toAbsolutePath();
        assertEquals(home, OsHome.directory());
        assertEquals(home.resolve("viewer.json"), OsHome.rendezvousFile());
        // The child inherits SYNAPSE_HOME from this process, yet a set SYNAPSE_RENDEZVOUS wins,
        // and viewer.json is appended to that directory.
        assertEquals(Path.of("/srv/shared/viewer.json"), rendezvousFileWith(Map.of("SYNAPSE_RENDEZVOUS", "/srv/shared")));
        // A blank SYNAPSE_HOME and an empty SYNAPSE_RENDEZVOUS are both ignored, so the path falls
        // back to .synapse under the user.home the child was started with.
        assertEquals(Path.of("/users/ada/.synapse/viewer.json"),
                rendezvousFileWith(Map.of("SYNAPSE_HOME", " ", "SYNAPSE_RENDEZVOUS", "")));
    }

    @Test
    void publishReplacesAndReadFindsIt() throws Exception {
        Files.deleteIfExists(OsHome.rendezvousFile());
        // Removing the folder as well means publish must create it itself.
        Files.deleteIfExists(OsHome.directory());
        OsHome.publish(new OsHome.Endpoint(4711, "first"));
        OsHome.publish(new OsHome.Endpoint(4712, "second"));
        assertEquals(Optional.of(new OsHome.Endpoint(4712, "second")), OsHome.read());
        Path file = OsHome.rendezvousFile();
        // Publishing must not leave the sibling viewer.json.tmp behind.
        assertFalse(Files.exists(file.resolveSibling("viewer.json.tmp")));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // Widening the permissions and calling readableByOwner checks that it narrows them back to
        // owner read and write.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        OsHome.readableByOwner(file);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    void readIsEmptyForUnusableContent() throws Exception {
        Files.createDirectories(OsHome.directory());
        // Three unusable contents: truncated JSON, a blank token, and a port given as a string;
        // each must make read return empty instead of throwing.
        for (String content : new String[] {"{\"controlPort\":", "{\"controlPort\":4711,\"token\":\" \"}",
                "{\"controlPort\":\"4711\",\"token\":\"t\"}"}) {
            Files.writeString(OsHome.rendezvousFile(), content);
            assertEquals(Optional.empty(), OsHome.read(), content);
        }
    }

    @Test
    void withdrawRemovesTheFile() throws Exception {
        OsHome.publish(new OsHome.Endpoint(4711, "token"));
        OsHome.withdraw();
        assertFalse(Files.exists(OsHome.rendezvousFile()));
        assertEquals(Optional.empty(), OsHome.read());
        // A second withdraw with no file left must not throw.
        OsHome.withdraw();
    }

    /**
     * The child runs the same java binary and class path with user.home fixed, and stderr is
     * merged so that a failing exit code shows its output.
     */
    private static Path rendezvousFileWith(Map<String, String> environment) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=/users/ada", "-cp", System.getProperty("java.class.path"), OsHomeTest.class.getName());
        builder.environment().putAll(environment);
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return Path.of(output);
    }
}
