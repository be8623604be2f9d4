// Stand-in for the OpenConnect client library's VpnProfile (no registry serves that library):
// a named VPN profile with its own UUID, written from its callers in MainActivity.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final String name;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
