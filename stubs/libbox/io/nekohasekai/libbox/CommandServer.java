// Stand-in for libbox, sing-box's Android library (see README). It runs no proxy: it reads the
// config, opens the TUN through the platform and watches the default interface until it is closed.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean closed;
    private volatile boolean started;
    private int fd = -1;
    private InterfaceUpdateListener listener;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        started = true;
    }

    /** Returns once the service is running; closeService() or close() stops it. */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        JSONObject root = new JSONObject(config);
        TunOptions tun = tunOptions(root);
        JSONObject route = root.optJSONObject("route");
        synchronized (this) {
            if (closed) return;
            fd = platform.openTun(tun);
            if (route != null && route.optBoolean("auto_detect_interface")) {
                listener = (name, index, expensive, constrained) ->
                        handler.writeDebugMessage("default interface " + name + " #" + index + (expensive ? " metered" : ""));
                platform.startDefaultInterfaceMonitor(listener);
            }
        }
    }

    public void closeService() throws Exception {
        stop();
    }

    public void close() throws Exception {
        stop();
    }

    // Closes the monitor and the descriptor before it returns, as a core does before a new one starts.
    private synchronized void stop() throws Exception {
        if (closed) return;
        closed = true;
        if (listener != null) platform.closeDefaultInterfaceMonitor(listener);
        if (fd >= 0) ParcelFileDescriptor.adoptFd(fd).close();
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
