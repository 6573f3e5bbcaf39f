// Stand-in for libbox, the sing-box core's Android library (see README). It runs no proxy core: it
// reads the config, opens the TUN through the platform, watches the default interface and holds the
// service until it is closed.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile boolean started;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        started = true;
    }

    /** Returns only once closeService() or close() is called. */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        JSONObject root = new JSONObject(config);
        int fd = platform.openTun(tunOptions(root));
        InterfaceUpdateListener listener = null;
        JSONObject route = root.optJSONObject("route");
        if (route != null && route.optBoolean("auto_detect_interface")) {
            listener = (name, index, expensive, constrained) ->
                    handler.writeDebugMessage("default interface " + name + " #" + index + (expensive ? " metered" : ""));
            platform.startDefaultInterfaceMonitor(listener);
        }
        try {
            closed.await();
        } finally {
            if (listener != null) platform.closeDefaultInterfaceMonitor(listener);
            ParcelFileDescriptor.adoptFd(fd).close();
        }
    }

    public void closeService() throws Exception {
        closed.countDown();
    }

    public void close() throws Exception {
        closed.countDown();
    }

    private static TunOptions tunOptions(JSONObject root) throws Exception {
        JSONArray inbounds = root.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (!"tun".equals(in.optString("type"))) continue;
            List<RoutePrefix> v4 = new ArrayList<>(), v6 = new ArrayList<>();
            JSONArray addresses = in.optJSONArray("address");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                String[] p = addresses.getString(j).split("/");
                (p[0].contains(":") ? v6 : v4).add(new RoutePrefix(p[0], Integer.parseInt(p[1])));
            }
            List<String> dns = new ArrayList<>();
            JSONObject dnsOptions = root.optJSONObject("dns");
            JSONArray servers = dnsOptions == null ? null : dnsOptions.optJSONArray("servers");
            for (int j = 0; servers != null && j < servers.length(); j++) {
                String server = servers.getJSONObject(j).optString("server");
                if (!server.isEmpty()) dns.add(server);
            }
            TunOptions options = new TunOptions();
            options.mtu = in.optInt("mtu");
            options.autoRoute = in.optBoolean("auto_route");
            options.inet4Address = prefixes(v4);
            options.inet6Address = prefixes(v6);
            options.inet4RouteAddress = prefixes(new ArrayList<>());
            options.inet6RouteAddress = prefixes(new ArrayList<>());
            options.dnsServerAddress = strings(dns);
            return options;
        }
        throw new Exception("config has no tun inbound");
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public RoutePrefix next() { return it.next(); }
        };
    }

    private static StringIterator strings(List<String> list) {
        Iterator<String> it = list.iterator();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public int len() { return list.size(); }
            public String next() { return it.next(); }
        };
    }
}
