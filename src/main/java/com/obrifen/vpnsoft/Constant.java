/*
 * Builds the endpoint URLs for the server API, all sharing one base URL.
 */
package com.obrifen.vpnsoft;

public class Constant {
    /**
     * The system property "vpnsoft.host" overrides the host, and the default applies when it is
     * unset; every URL below is built from it once, when the class loads.
     */
    public static final String host = System.getProperty("vpnsoft.host", "https://api.example");
    public static final String baseURL = host + "/newApi";
    public static final String getOCSVpnServerURL = baseURL + "/getVPNServerlist";
    public static final String getVpnServerURL = baseURL + "/getVpnServer";
    public static final String updateVpnServerURL = baseURL + "/updateVpnServer";
    public static final String updateVpnUserURL = baseURL + "/updateVpnUser";
    public static final String verifyURL = baseURL + "/verify_device";
}
