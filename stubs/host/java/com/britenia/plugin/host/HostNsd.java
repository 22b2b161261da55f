// Stand-in for the host network's service discovery (NSD / DNS-SD), which Robolectric only records: a
// registration is a small file in <java.io.tmpdir>/host-nsd that a discovery in this or another host run on this
// machine sees; it resolves to 127.0.0.1 with the registered port and TXT attributes (a host address among them as 127.0.0.1). Use: @Config(shadows = HostNsd.class).
package com.britenia.plugin.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Implements(NsdManager.class)
public class HostNsd extends ShadowNsdManager {
    /** The registry all host runs on this machine share. */
    public static final File DIR = new File(System.getProperty("java.io.tmpdir"), "host-nsd");
    private static final long PID = ProcessHandle.current().pid();
    private static final long POLL_MS = 200;

    /** Callbacks and discovery polls run on this thread, as the platform's own NSD thread would. */
    private static final ScheduledExecutorService thread = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "host-nsd");
        t.setDaemon(true);
        return t;
    });
    private static final Map<NsdManager.RegistrationListener, File> registrations = new HashMap<>();
    private static final Map<NsdManager.DiscoveryListener, ScheduledFuture<?>> discoveries = new HashMap<>();
    private static final Map<NsdManager.DiscoveryListener, String> discoveryTypes = new HashMap<>();

    @Implementation
    @Override
    protected void registerService(NsdServiceInfo info, int protocolType, NsdManager.RegistrationListener listener) {
        // No check of name, type, port or protocolType is made, and a listener already registered
        // is taken again, whereas NsdManager throws IllegalArgumentException for an invalid
        // service, an unsupported protocol or a listener already in use.
        Properties p = new Properties();
        p.setProperty("name", info.getServiceName());
        p.setProperty("type", info.getServiceType());
        p.setProperty("port", String.valueOf(info.getPort()));
        p.setProperty("pid", String.valueOf(PID));
        for (Map.Entry<String, byte[]> a : info.getAttributes().entrySet()) {
            p.setProperty("attr." + a.getKey(), a.getValue() == null ? "" : new String(a.getValue(), StandardCharsets.UTF_8));
        }
        File f = file(info.getServiceName(), info.getServiceType());
        DIR.mkdirs();
        File tmp = new File(DIR, f.getName() + "." + PID + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            p.store(o, null);
        } catch (IOException e) {
            thread.execute(() -> listener.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR));
            return;
        }
        tmp.renameTo(f);
        f.deleteOnExit();
        synchronized (registrations) {
            registrations.put(listener, f);
        }
        print("registered " + info.getServiceName() + " port " + info.getPort());
        thread.execute(() -> listener.onServiceRegistered(info));
    }

    @Implementation
    @Override
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        File f;
        synchronized (registrations) {
            f = registrations.remove(listener);
        }
        if (f == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        NsdServiceInfo info = read(f);
        f.delete();
        print("unregistered " + (info == null ? f.getName() : info.getServiceName()));
        thread.execute(() -> listener.onServiceUnregistered(info));
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        Set<String> seen = new HashSet<>();
        Runnable poll = () -> {
            synchronized (discoveries) {
                if (!discoveries.containsKey(listener)) {
                    return;
                }
            }
            Set<String> now = new HashSet<>();
            // Services are found by reading the shared directory every 200 ms rather than over the
            // network, so a registration or removal shows only on the next poll.
            File[] files = DIR.listFiles((d, n) -> !n.endsWith(".tmp"));
            for (File f : files == null ? new File[0] : files) {
                NsdServiceInfo info = read(f);
                if (info == null || !serviceType.equals(info.getServiceType())) {
                    continue;
                }
                now.add(f.getName());
                if (seen.add(f.getName())) {
                    print("found " + info.getServiceName());
                    listener.onServiceFound(found(info));
                }
            }
            for (String gone : new HashSet<>(seen)) {
                if (!now.contains(gone)) {
                    seen.remove(gone);
                    String[] nt = gone.split("@", 2);
                    NsdServiceInfo lost = new NsdServiceInfo();
                    lost.setServiceName(decode(nt[0]));
                    lost.setServiceType(decode(nt[1]));
                    listener.onServiceLost(lost);
                }
            }
        };
        // protocolType and an empty serviceType are not checked here, where NsdManager throws
        // IllegalArgumentException for either.
        synchronized (discoveries) {
            if (discoveries.containsKey(listener)) {
                throw new IllegalArgumentException("listener already in use");
            }
            thread.execute(() -> listener.onDiscoveryStarted(serviceType));
            discoveries.put(listener, thread.scheduleWithFixedDelay(poll, 0, POLL_MS, TimeUnit.MILLISECONDS));
            discoveryTypes.put(listener, serviceType);
        }
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        ScheduledFuture<?> f;
        String type;
        synchronized (discoveries) {
            f = discoveries.remove(listener);
            type = discoveryTypes.remove(listener);
        }
        if (f == null) {
            throw new IllegalArgumentException("service discovery not active on listener");
        }
        f.cancel(false);
        thread.execute(() -> listener.onDiscoveryStopped(type));
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        // Resolve listeners are not tracked, so the same listener may resolve twice at once, where
        // NsdManager throws IllegalArgumentException for a listener already in use.
        thread.execute(() -> {
            NsdServiceInfo info = read(file(service.getServiceName(), service.getServiceType()));
            if (info == null) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                print("resolved " + info.getServiceName() + " to " + info.getHost().getHostAddress() + ":" + info.getPort());
                listener.onServiceResolved(info);
            }
        });
    }

    /** Stops this run's discoveries and removes its registrations (Robolectric calls it after each test). */
    @Resetter
    public static void reset() {
        ShadowNsdManager.reset();
        synchronized (discoveries) {
            for (ScheduledFuture<?> f : discoveries.values()) {
                f.cancel(false);
            }
            discoveries.clear();
            discoveryTypes.clear();
        }
        synchronized (registrations) {
            for (File f : registrations.values()) {
                f.delete();
            }
            registrations.clear();
        }
    }

    /** What the host's network reports, printed like the host's other lines. */
    private static void print(String line) {
        System.out.println("nsd " + line);
    }

    private static File file(String name, String type) {
        return new File(DIR, encode(name) + "@" + encode(type));
    }

    /** The registered service resolved: host 127.0.0.1, its port and TXT attributes; null if gone or its run ended. */
    private static NsdServiceInfo read(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        long pid = Long.parseLong(p.getProperty("pid", "0"));
        if (pid != PID && !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            f.delete();
            return null;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(p.getProperty("name"));
        info.setServiceType(p.getProperty("type"));
        info.setPort(Integer.parseInt(p.getProperty("port")));
        info.setHost(InetAddress.getLoopbackAddress());
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("attr.")) {
                // This network is the machine's loopback: an address a service gives for itself resolves there too.
                info.setAttribute(k.substring(5), k.endsWith("host.ipv4") ? "127.0.0.1" : p.getProperty(k));
            }
        }
        return info;
    }

    /** What a discovery reports: name and type only, as before a resolve. */
    private static NsdServiceInfo found(NsdServiceInfo info) {
        NsdServiceInfo f = new NsdServiceInfo();
        f.setServiceName(info.getServiceName());
        f.setServiceType(info.getServiceType());
        return f;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
