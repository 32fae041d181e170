package de.dn.synapse.protocol;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Discovery of a running viewer: the synapse home directory and the rendezvous
 * file in which the viewer publishes its control port and launch token.
 */
public final class OsHome {

    private static final String RENDEZVOUS_FILE = "viewer.json";

    private OsHome() {
    }

    /** The synapse home directory ({@code ~/.synapse}, or {@code $SYNAPSE_HOME}). */
    public static Path directory() {
        String override = System.getenv("SYNAPSE_HOME");
        Path dir = override != null && !override.isBlank()
                ? Path.of(override)
                : Path.of(System.getProperty("user.home"), ".synapse");
        return dir.toAbsolutePath();
    }

    /**
     * The rendezvous file: in the directory named by {@code $SYNAPSE_RENDEZVOUS}
     * if set, otherwise in the synapse home directory.
     */
    public static Path rendezvousFile() {
        String shared = System.getenv("SYNAPSE_RENDEZVOUS");
        Path dir = shared != null && !shared.isBlank()
                ? Path.of(shared).toAbsolutePath()
                : directory();
        return dir.resolve(RENDEZVOUS_FILE);
    }

    /** Where a running viewer can be reached: its control port and launch token. */
    public record Endpoint(int controlPort, String token) {
    }

    /**
     * (Over)writes the rendezvous file through a temporary file and a move, which
     * is atomic where the filesystem supports it.
     */
    public static void publish(Endpoint endpoint) throws IOException {
        Path file = rendezvousFile();
        Files.createDirectories(file.getParent());
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("controlPort", endpoint.controlPort());
        content.put("token", endpoint.token());
        Path temp = file.resolveSibling(RENDEZVOUS_FILE + ".tmp");
        Files.writeString(temp, Json.write(content), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // the filesystem has no atomic moves: fall back to a plain replace
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        readableByOwner(file);
    }

    /**
     * Best effort: sets the file's mode to {@code rw-------}, so that no other local
     * user reads the launch token, where the filesystem supports POSIX permissions.
     */
    public static void readableByOwner(Path file) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException e) {
            // filesystem without support for it
        }
    }

    /**
     * Reads the published viewer endpoint. An empty result means the file is
     * missing, unreadable or has no usable port and token.
     */
    public static Optional<Endpoint> read() {
        Path file = rendezvousFile();
        try {
            Map<String, Object> content = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            Object port = content.get("controlPort");
            Object token = content.get("token");
            if (port instanceof Number n && token instanceof String t && !t.isBlank()) {
                return Optional.of(new Endpoint(n.intValue(), t));
            }
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            // missing, mid-write, or foreign content: no viewer publishes itself
            return Optional.empty();
        }
    }

    /** Deletes the rendezvous file, so no stale endpoint remains. */
    public static void withdraw() {
        try {
            Files.deleteIfExists(rendezvousFile());
        } catch (IOException ignored) {
            // leftover token file — the next publish overwrites it
        }
    }
}
