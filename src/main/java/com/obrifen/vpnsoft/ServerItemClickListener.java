/*
 * Callback that ServerListAdapter calls with the tapped server entry; MainActivity implements it.
 */
package com.obrifen.vpnsoft;

public interface ServerItemClickListener {
    void onServerItemClick(ServerResponse server);
}
