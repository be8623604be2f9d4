// Stand-in for the OpenConnect client library's VPNConnector (no registry serves that library):
// binds OpenVpnService and hands each of its changes, with the latest byte counts, to onUpdate.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    public OpenVpnService.Stats newStats = new OpenVpnService.Stats();
    private final Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            update(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** isActivity tells whether an activity owns the connector; the stand-in treats both alike. */
    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    void update(OpenVpnService service) {
        newStats = service.getStats();
        onUpdate(service);
    }

    /** The stand-in service shows no dialog, so there is none to stop. */
    public void stopActiveDialog() {
    }

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
        }
        context.unbindService(connection);
    }
}
