/*
 * Holds one server row's views, the name text and the clickable body. They are looked up once from
 * the item layout, so each rebind reuses them instead of searching the view tree again.
 */
package com.obrifen.vpnsoft;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ServerItemViewHolder extends RecyclerView.ViewHolder {
    TextView tvServerName;
    LinearLayout llBody;

    public ServerItemViewHolder(@NonNull View itemView) {
        super(itemView);
        tvServerName = itemView.findViewById(R.id.tv_server_name);
        llBody = itemView.findViewById(R.id.ll_body);
    }
}
