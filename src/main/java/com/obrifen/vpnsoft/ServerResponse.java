/*
 * Holds one server entry from the JSON array returned by the server-list request. Gson fills it by
 * reflection through the SerializedName keys, which differ from the field names for UDP, TCP,
 * SSLPort and CustomPort. Every field except ovpn is a String, and the class exposes getters only.
 * The adapter reads name, and MainActivity reads user, pass and ip.
 */
package com.obrifen.vpnsoft;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("id")
    private String id;
    @SerializedName("UDP")
    private String udp;
    @SerializedName("payload")
    private String payload;
    @SerializedName("pass")
    private String pass;
    @SerializedName("user")
    private String user;
    @SerializedName("status")
    private String status;
    @SerializedName("SSLPort")
    private String sslPort;
    @SerializedName("location")
    private String location;
    @SerializedName("TCP")
    private String tcp;
    @SerializedName("name")
    private String name;
    @SerializedName("CustomPort")
    private String customPort;
    @SerializedName("ip")
    private String ip;
    /**
     * Typed as Object so any JSON shape parses; Gson then yields maps, lists, strings, doubles or
     * booleans.
     */
    @SerializedName("ovpn")
    private Object ovpn;
    @SerializedName("type")
    private String type;

    /**
     * The getter names follow the JSON keys, not the field names.
     */
    public String getTCP() {
        return tcp;
    }

    public String getUDP() {
        return udp;
    }

    public String getPass() {
        return pass;
    }

    public String getIp() {
        return ip;
    }

    public String getType() {
        return type;
    }

    public String getSSLPort() {
        return sslPort;
    }

    public Object getOvpn() {
        return ovpn;
    }

    public String getPayload() {
        return payload;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getId() {
        return id;
    }

    public String getCustomPort() {
        return customPort;
    }

    public String getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }
}
