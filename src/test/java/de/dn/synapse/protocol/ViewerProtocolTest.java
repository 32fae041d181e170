/*
 * Round-trips each ViewerProtocol message: a builder makes the JSON text, parse turns it back into
 * a map, and the accessors read the fields. It also checks MonitorInfo defaults, WindowAssignment
 * visibility, and how parse and the accessors treat messages that lack or mangle expected fields.
 */
package de.dn.synapse.protocol;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ViewerProtocolTest {

    /**
     * The two monitors differ in every field, including a non-default scale and a non-primary
     * entry, so a dropped or swapped field breaks the equality checks.
     */
    private static final List<MonitorInfo> MONITORS = List.of(
            new MonitorInfo("m1", "Left", 0, 0, 1920, 1080, 1.0, true),
            new MonitorInfo("m2", "Right", 1920, 0, 2560, 1440, 1.25, false));

    @Test
    void handshakeCarriesVersionTokenAndMonitors() {
        Map<String, Object> hello = ViewerProtocol.parse(ViewerProtocol.hello("secret", MONITORS));
        assertEquals(ViewerProtocol.HELLO, ViewerProtocol.type(hello));
        // The version is read through Number because the parsed map does not fix one numeric type.
        assertEquals(ViewerProtocol.VERSION, ((Number) hello.get("version")).intValue());
        assertEquals("secret", ViewerProtocol.string(hello, "token"));
        assertEquals(MONITORS, ViewerProtocol.monitorsOf(hello));
    }

    @Test
    void rejectCarriesReason() {
        Map<String, Object> reject = ViewerProtocol.parse(ViewerProtocol.reject("bad token"));
        assertEquals(ViewerProtocol.REJECT, ViewerProtocol.type(reject));
        assertEquals("bad token", ViewerProtocol.string(reject, "reason"));
    }

    @Test
    void monitorInventoryAndDefaults() {
        assertEquals(MONITORS, ViewerProtocol.monitorsOf(ViewerProtocol.parse(ViewerProtocol.monitors(MONITORS))));
        // The map has no position, scale or primary, so scale defaults to 1.0 and primary to
        // false; resolution puts "×" between width and height.
        MonitorInfo bare = MonitorInfo.fromMap(Map.of("id", "m3", "name", "Bare", "width", 2560, "height", 1440));
        assertEquals(1.0, bare.scale());
        assertFalse(bare.primary());
        assertEquals("2560 × 1440", bare.resolution());
    }

    @Test
    void assignShowsAndHidesWindows() {
        // A null URL stands for a hidden window and must survive the round trip as null.
        List<WindowAssignment> sent = List.of(
                new WindowAssignment("m1", "https://example.org/"), new WindowAssignment("m2", null));
        List<WindowAssignment> windows = ViewerProtocol.windowsOf(ViewerProtocol.parse(ViewerProtocol.assign(sent)));
        assertEquals(sent, windows);
        assertTrue(windows.get(0).visible());
        assertFalse(windows.get(1).visible());
    }

    @Test
    void commandsCarryTypeAndMonitor() {
        Map<String, Object> reload = ViewerProtocol.parse(ViewerProtocol.reload("m1"));
        assertEquals(ViewerProtocol.RELOAD, ViewerProtocol.type(reload));
        assertEquals("m1", ViewerProtocol.string(reload, "monitor"));
        Map<String, Object> devtools = ViewerProtocol.parse(ViewerProtocol.devtools("m2"));
        assertEquals(ViewerProtocol.DEVTOOLS, ViewerProtocol.type(devtools));
        assertEquals("m2", ViewerProtocol.string(devtools, "monitor"));
        assertEquals(ViewerProtocol.RESCAN, ViewerProtocol.type(ViewerProtocol.parse(ViewerProtocol.rescan())));
        assertEquals(ViewerProtocol.QUIT, ViewerProtocol.type(ViewerProtocol.parse(ViewerProtocol.quit())));
    }

    @Test
    void foreignMessages() {
        // The entries 1 and "x" are not objects and are skipped; a monitor with only id and width
        // and a window with only a monitor are still read.
        Map<String, Object> foreign = ViewerProtocol.parse(
                "{\"monitors\":[1,{\"id\":\"m1\",\"width\":800}],\"windows\":[\"x\",{\"monitor\":\"m1\"}]}");
        // A message without a type yields an empty type, and a missing field yields null.
        assertEquals("", ViewerProtocol.type(foreign));
        assertNull(ViewerProtocol.string(foreign, "token"));
        assertEquals(List.of("m1"), ViewerProtocol.monitorsOf(foreign).stream().map(MonitorInfo::id).toList());
        assertEquals(List.of(new WindowAssignment("m1", null)), ViewerProtocol.windowsOf(foreign));
        // An array, truncated JSON and plain text are each rejected by parse.
        for (String text : List.of("[1]", "{\"type\":", "hello")) {
            assertThrows(RuntimeException.class, () -> ViewerProtocol.parse(text), text);
        }
    }
}
