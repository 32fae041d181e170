package de.dn.synapse.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The visibility of one render window: show {@code url} on {@code monitorId}, or
 * hide that window while the URL is {@code null}.
 *
 * @param monitorId the monitor of the window
 * @param url       URL to load, or {@code null} to hide
 */
public record WindowAssignment(String monitorId, String url) {

    public boolean visible() {
        return url != null;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("monitor", monitorId);
        map.put("url", url);
        return map;
    }

    public static WindowAssignment fromMap(Map<?, ?> map) {
        Object url = map.get("url");
        return new WindowAssignment(String.valueOf(map.get("monitor")), url == null ? null : url.toString());
    }
}
