/*
 * Declares the REMOTE_API permission name as a constant under Manifest.permission.
 */
package com.obrifen.vpnsoft;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API="app.openconnect.zedgold.vpn.REMOTE_API";
  }
}
