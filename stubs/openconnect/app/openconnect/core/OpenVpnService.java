// Stand-in for the OpenConnect client library's OpenVpnService (no registry serves that library).
// The tunnel itself is a device and is not rebuilt: the service keeps the connection state
// (5 when started for a profile, 6 when stopped), its profile and the tunnel's byte counts, and
// tells every bound VPNConnector of each change on the main thread.
package app.openconnect.core;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class OpenVpnService extends VpnService {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    public VpnProfile profile;
    private int connectionState = DISCONNECTED;
    private final Stats stats = new Stats();
    private final List<VPNConnector> connectors = new ArrayList<>();
    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Bytes received from and sent into the tunnel. */
    public static class Stats {
        public long rxBytes;
        public long txBytes;
    }

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        stats.rxBytes = stats.txBytes = 0;
        connectionState = profile == null ? DISCONNECTED : CONNECTED;
        notifyConnectors();
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        connectionState = DISCONNECTED;
        notifyConnectors();
        stopSelf();
    }

    /** Called by the tunnel with its running byte counts. */
    public void setStats(long rxBytes, long txBytes) {
        stats.rxBytes = rxBytes;
        stats.txBytes = txBytes;
        notifyConnectors();
    }

    Stats getStats() {
        Stats copy = new Stats();
        copy.rxBytes = stats.rxBytes;
        copy.txBytes = stats.txBytes;
        return copy;
    }

    /** The stand-in tunnel never asks the user anything, so there is no dialog to show. */
    public void startActiveDialog(Context context) {
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    /** Changes reach the connectors on the main thread, after the call that made them. */
    private void notifyConnectors() {
        mainHandler.post(() -> {
            for (VPNConnector connector : new ArrayList<>(connectors)) {
                connector.update(this);
            }
        });
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
