import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.protocol.WindowAssignment;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays a viewer and its server in one process: the viewer publishes its endpoint and says
 * hello, the server finds it, checks the token and shows the URL on the primary monitor.
 *
 * <p>Usage: {@code ViewerExample URL WIDTHxHEIGHT...}
 */
public final class ViewerExample {

    private ViewerExample() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            usage();
        }
        String url = args[0];

        // viewer: monitors side by side, the first one primary; publish port and token
        List<MonitorInfo> monitors = new ArrayList<>();
        int left = 0;
        for (int i = 1; i < args.length; i++) {
            if (!args[i].matches("\\d{1,5}x\\d{1,5}")) {
                usage();
            }
            String[] size = args[i].split("x");
            int width = Integer.parseInt(size[0]);
            monitors.add(new MonitorInfo("m" + i, "Monitor " + i, left, 0, width, Integer.parseInt(size[1]),
                    1.0, i == 1));
            left += width;
        }
        String token = UUID.randomUUID().toString();
        OsHome.publish(new OsHome.Endpoint(49152 + new SecureRandom().nextInt(16384), token));
        String hello = send("viewer -> server", ViewerProtocol.hello(token, monitors));

        // server: find the viewer, check its token, assign the windows
        OsHome.Endpoint endpoint = OsHome.read().orElseThrow(() -> new IllegalStateException("no viewer published"));
        System.out.println("server: viewer published at " + OsHome.rendezvousFile() + ", control port "
                + endpoint.controlPort());
        Map<String, Object> message = ViewerProtocol.parse(hello);
        String reply;
        if (!endpoint.token().equals(ViewerProtocol.string(message, "token"))) {
            reply = ViewerProtocol.reject("wrong launch token");
        } else {
            List<WindowAssignment> windows = new ArrayList<>();
            for (MonitorInfo monitor : ViewerProtocol.monitorsOf(message)) {
                System.out.println("server: " + monitor.name() + ", " + monitor.resolution());
                windows.add(new WindowAssignment(monitor.id(), monitor.primary() ? url : null));
            }
            reply = ViewerProtocol.assign(windows);
        }

        // viewer: show or hide the windows, then stop when the server says quit
        Map<String, Object> answer = ViewerProtocol.parse(send("server -> viewer", reply));
        if (ViewerProtocol.REJECT.equals(ViewerProtocol.type(answer))) {
            System.out.println("viewer: rejected, " + ViewerProtocol.string(answer, "reason"));
        } else {
            for (WindowAssignment window : ViewerProtocol.windowsOf(answer)) {
                System.out.println("viewer: window on " + window.monitorId()
                        + (window.visible() ? " shows " + window.url() : " is hidden"));
            }
            Map<String, Object> quit = ViewerProtocol.parse(send("server -> viewer", ViewerProtocol.quit()));
            System.out.println("viewer: " + ViewerProtocol.type(quit) + ", stopping");
        }
        OsHome.withdraw();
        System.out.println("viewer: withdrawn, rendezvous file " + (OsHome.read().isPresent() ? "left" : "gone"));
    }

    private static String send(String direction, String json) {
        System.out.println(direction + ": " + json);
        return json;
    }

    private static void usage() {
        System.err.println("usage: ViewerExample URL WIDTHxHEIGHT...");
        System.exit(2);
    }
}
