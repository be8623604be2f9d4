// Stand-in for the OpenConnect client library's ProfileManager (no registry serves that library):
// makes profiles and keeps them so that the VPN service can find one by its UUID.
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile(hostname);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
