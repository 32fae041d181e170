package de.dn.synapse.protocol;

import de.dn.jsd.api.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The control-channel protocol between a synapse viewer and its server.
 *
 * <p>All messages are JSON objects with a {@code "type"} field.
 */
public final class ViewerProtocol {

    /** Protocol version, sent in {@link #HELLO}. */
    public static final int VERSION = 1;

    /** Opening handshake: version, launch token and monitor inventory. */
    public static final String HELLO = "hello";

    /** The current monitor inventory. */
    public static final String MONITORS = "monitors";

    /** The URL to show, or none to hide, per monitor window. */
    public static final String ASSIGN = "assign";

    /** Reload the windows of one monitor (carries the monitor id). */
    public static final String RELOAD = "reload";

    /** Open the developer tools for one monitor's window (carries the monitor id). */
    public static final String DEVTOOLS = "devtools";

    /** Re-enumerate the monitors. */
    public static final String RESCAN = "rescan";

    /** Stop the viewer. */
    public static final String QUIT = "quit";

    /** The handshake failed (carries a reason). */
    public static final String REJECT = "reject";

    private ViewerProtocol() {
    }

    // --- message construction ---

    public static String hello(String token, List<MonitorInfo> monitors) {
        Map<String, Object> message = message(HELLO);
        message.put("version", VERSION);
        message.put("token", token);
        message.put("monitors", monitors.stream().map(MonitorInfo::toMap).toList());
        return Json.write(message);
    }

    public static String monitors(List<MonitorInfo> monitors) {
        Map<String, Object> message = message(MONITORS);
        message.put("monitors", monitors.stream().map(MonitorInfo::toMap).toList());
        return Json.write(message);
    }

    public static String assign(List<WindowAssignment> windows) {
        Map<String, Object> message = message(ASSIGN);
        message.put("windows", windows.stream().map(WindowAssignment::toMap).toList());
        return Json.write(message);
    }

    /** Reload the windows of the given monitor. */
    public static String reload(String monitorId) {
        Map<String, Object> message = message(RELOAD);
        message.put("monitor", monitorId);
        return Json.write(message);
    }

    /** Open the developer tools on the given monitor's window(s). */
    public static String devtools(String monitorId) {
        Map<String, Object> message = message(DEVTOOLS);
        message.put("monitor", monitorId);
        return Json.write(message);
    }

    /** Re-enumerate the monitors. */
    public static String rescan() {
        return Json.write(message(RESCAN));
    }

    public static String quit() {
        return Json.write(message(QUIT));
    }

    public static String reject(String reason) {
        Map<String, Object> message = message(REJECT);
        message.put("reason", reason);
        return Json.write(message);
    }

    // --- message parsing ---

    public static Map<String, Object> parse(String text) {
        return Json.parseObject(text);
    }

    public static String type(Map<String, Object> message) {
        Object type = message.get("type");
        return type == null ? "" : type.toString();
    }

    /** A field of a (possibly foreign) message as text, {@code null} when absent. */
    public static String string(Map<String, Object> message, String key) {
        Object value = message.get(key);
        return value == null ? null : value.toString();
    }

    /** The monitor inventory of a {@link #HELLO} or {@link #MONITORS} message. */
    public static List<MonitorInfo> monitorsOf(Map<String, Object> message) {
        List<MonitorInfo> result = new ArrayList<>();
        if (message.get("monitors") instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map) {
                    result.add(MonitorInfo.fromMap(map));
                }
            }
        }
        return result;
    }

    /** The window visibility of an {@link #ASSIGN} message. */
    public static List<WindowAssignment> windowsOf(Map<String, Object> message) {
        List<WindowAssignment> result = new ArrayList<>();
        if (message.get("windows") instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map) {
                    result.add(WindowAssignment.fromMap(map));
                }
            }
        }
        return result;
    }

    private static Map<String, Object> message(String type) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        return message;
    }
}
