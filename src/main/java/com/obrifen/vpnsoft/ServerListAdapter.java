/*
 * Feeds ServerResponse entries to a RecyclerView. Each row is inflated from item_server and shows
 * the server's name, and a tap on the row body passes that entry to the listener. The list is held
 * by reference, so the caller's changes to it show only after a new adapter or a notify call.
 */
package com.obrifen.vpnsoft;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerItemViewHolder> {
    private ArrayList<ServerResponse> serverList;
    private Context context;
    private ServerItemClickListener listener;

    public ServerListAdapter(Context context, ArrayList<ServerResponse> serverList, ServerItemClickListener listener) {
        this.serverList = serverList;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ServerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server,
                parent, false);
        return new ServerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerItemViewHolder holder, int position) {
        ServerResponse server = serverList.get(position);
        holder.tvServerName.setText(server.getName());
        holder.llBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // server is captured on each bind, so a recycled holder gets a new listener for
                // its current entry.
                listener.onServerItemClick(server);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        if(serverList == null) return 0;
        return serverList.size();
    }
}
