package com.obrifen.vpnsoft;

public class Constant {
    public static final String host = System.getProperty("vpnsoft.host", "https://api.example");
    public static final String baseURL = (Constant.host + "/newApi");
    public static final String getOCSVpnServerURL = (Constant.baseURL + "/getVPNServerlist");
    public static final String getVpnServerURL = (Constant.baseURL + "/getVpnServer");
    public static final String updateVpnServerURL = (Constant.baseURL + "/updateVpnServer");
    public static final String updateVpnUserURL = (Constant.baseURL + "/updateVpnUser");
    public static final String verifyURL = (Constant.baseURL + "/verify_device");
}
