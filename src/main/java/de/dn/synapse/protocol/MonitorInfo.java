package de.dn.synapse.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A physical monitor as the viewer reports it.
 *
 * <p>{@code (x, y)} is the monitor's top-left corner in the combined virtual
 * desktop, and {@code width x height} its resolution.
 *
 * @param id      monitor id
 * @param name    display name of the monitor
 * @param x       left edge on the virtual desktop
 * @param y       top edge on the virtual desktop
 * @param width   horizontal resolution
 * @param height  vertical resolution
 * @param scale   display scale factor (1.0, 1.25, 1.5, ...)
 * @param primary whether this is the desktop's primary monitor
 */
public record MonitorInfo(String id, String name,
                          int x, int y, int width, int height,
                          double scale, boolean primary) {

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        map.put("scale", scale);
        map.put("primary", primary);
        return map;
    }

    public static MonitorInfo fromMap(Map<?, ?> map) {
        return new MonitorInfo(
                String.valueOf(map.get("id")),
                String.valueOf(map.get("name")),
                intOf(map.get("x")),
                intOf(map.get("y")),
                intOf(map.get("width")),
                intOf(map.get("height")),
                map.get("scale") instanceof Number n ? n.doubleValue() : 1.0,
                Boolean.TRUE.equals(map.get("primary")));
    }

    /** The monitor's resolution as a human-readable string, e.g. {@code "1920 × 1080"}. */
    public String resolution() {
        return width + " × " + height;
    }

    static int intOf(Object value) {
        return value instanceof Number n ? n.intValue() : 0;
    }
}
