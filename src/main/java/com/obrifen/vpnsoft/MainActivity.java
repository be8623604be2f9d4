/*
 * Runs the VPN main screen, where the connect button either slides in a server list or stops the
 * running VPN, depending on the service's connection state. The server list comes from a Volley
 * POST and is parsed by Gson into ServerResponse objects, then handed to a new ServerListAdapter.
 * Tapping an entry saves its user and pass in the default shared preferences and launches
 * GrantPermissionsActivity with a profile built from its ip. A VPNConnector is created in onResume
 * and unbound in onPause, and it forwards service updates to updateUI. Each start or stop also
 * posts an online flag of "1" or "0" with the stored userId.
 */
package com.obrifen.vpnsoft;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements ServerItemClickListener {
    private RecyclerView rvServers;
    private LinearLayout layoutSpeedMeter;
    private TextView textUpload;
    private TextView textDownload;
    private Button btnConnect;
    private TextView expireDateTxtView;
    private SwipeRefreshLayout swiperefreshlayout;
    private RelativeLayout serverListDialog;
    private VPNConnector mConn;
    /**
     * Starts empty rather than null, so the first tap on Connect sees size 0 and starts a load;
     * each successful fetch replaces it with a new list object.
     */
    private ArrayList<ServerResponse> serverList = new ArrayList<>();
    private TextView btnStateTextView;
    private ServerListAdapter serverListAdapter;
    /**
     * Both network calls share this queue; it is created in onCreate and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still queued are not processed
        // after the activity is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the server panel if it is showing; only when the panel is hidden does
        // it ask before leaving.
        if (serverListDialog.getVisibility() == View.VISIBLE) {
            openServerListDialog(false);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
            alert.setTitle("Warning");
            alert.setCancelable(true);
            alert.setMessage(getResources().getString(R.string.award_msg));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    btnStateTextView.setText("Disconnecting...");
                    // Confirming stops the VPN and reports offline ("0") before the default back
                    // handling runs.
                    mConn.service.stopVPN();
                    updateUserInfo("0");
                    MainActivity.super.onBackPressed();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is made on every resume because onPause unbinds the previous one; each
        // service callback goes to updateUI.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService s) {
                updateUI(s);
            }
        };
    }

    @Override
    protected void onPause() {
        // Dismisses the dialog that updateUI starts, then unbinds the connector so no updates
        // arrive while paused.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutSpeedMeter = findViewById(R.id.speedMeterLayout);

        textUpload = findViewById(R.id.textUpload);
        textDownload = findViewById(R.id.textDownload);
        btnConnect = findViewById(R.id.connectBtn);
        expireDateTxtView = findViewById(R.id.expireDate);
        btnStateTextView = findViewById(R.id.connectStateTextView);
        rvServers = findViewById(R.id.rv_servers);
        swiperefreshlayout = findViewById(R.id.swipe_refresh_rv);
        serverListDialog = findViewById(R.id.rl_server_list);
        requestQueue = Volley.newRequestQueue(this);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openServerListDialog();
            }
        });
        setExpireDate();
        initServerListViews();
    }

    private void openServerListDialog() {
        // 6 = not connected
        if (mConn.service.getConnectionState() == 6) {
            // A load starts only when no refresh is running and the list is empty, so reopening
            // the panel reuses the last fetched list; a swipe forces a reload.
            if (!swiperefreshlayout.isRefreshing() && serverList.size() == 0) {
                loadServerList();
            }
            openServerListDialog(true);
        } else {
            // Any state other than 6 counts as an active session, so the tap disconnects and
            // reports offline instead of opening the list.
            btnStateTextView.setText("Disconnecting...");
            mConn.service.stopVPN();
            updateUserInfo("0");
        }
    }

    private void openServerListDialog(boolean open) {
        if (open) {
            DisplayUtil.slideIn(this, serverListDialog);
        } else {
            DisplayUtil.slideOut(this, serverListDialog);
        }
    }

    private void initServerListViews() {
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadServerList();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvServers.setItemViewCacheSize(20);
        rvServers.setLayoutManager(layoutManager);
        reInitRv(serverList);
    }

    /**
     * A new adapter is built instead of notifying the old one, because getServerOVPN replaces the
     * serverList field with a new list object and the adapter keeps the list it was given.
     */
    private void reInitRv(ArrayList<ServerResponse> serverList) {
        serverListAdapter = new ServerListAdapter(this, serverList, this);
        rvServers.setAdapter(serverListAdapter);
    }

    private void loadServerList() {
        // The spinner stays on until one of getServerOVPN's listeners clears it.
        swiperefreshlayout.setRefreshing(true);
        btnStateTextView.setText("Connecting...");
        getServerOVPN();
    }

    private void startVPN(VpnProfile profile) {
        Intent profileSelectActivity = new Intent(this, GrantPermissionsActivity.class);
        // The profile's UUID is passed under the key made of the package name plus ".UUID".
        profileSelectActivity.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());

        profileSelectActivity.setAction(Intent.ACTION_MAIN);
        startActivity(profileSelectActivity);
        // Online status is sent as soon as the activity starts, without waiting for the connection
        // state.
        updateUserInfo("1");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void updateUI(OpenVpnService s) {
        int state = s.getConnectionState();

        s.startActiveDialog(this);

        // 5 = connected, 6 = not connected
        if (state == 5) {
            btnConnect.setText("Disconnect");
            btnStateTextView.setText("Connected");
            getString(R.string.state_connected_to, s.profile.getName());
            // Byte counts come from the connector's newStats, not from the service passed in.
            textDownload.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
            textUpload.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, true));
        }
        if (state == 6) {
            btnConnect.setText("Connect");
            btnStateTextView.setText("Disconnected");
        }
    }

    void changeStateButton(Boolean value) {
        // value is unboxed by the if, so it must not be null.
        if (value) {
            btnConnect.setText(getString(R.string.connected));
            layoutSpeedMeter.setVisibility(View.VISIBLE);
        } else {
            btnConnect.setText(getString(R.string.connect));
            layoutSpeedMeter.setVisibility(View.INVISIBLE);
        }
    }

    private void setExpireDate() {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads expired_on from the default preferences and places it inside the days-remaining
        // sentence.
        String expiredOn = preferences.getString("expired_on", "expired_on");
        expireDateTxtView.setText("You have to " + expiredOn + " days remaining");
    }

    private void getServerOVPN() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.getOCSVpnServerURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The server reports that it has no servers as a JSON string literal, which is
                // compared here with its quotes included; in that case a toast shows it and the
                // previous list stays.
                if (response.equals("\"no available vpn server\"")) {
                    Toast.makeText(MainActivity.this, response, Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = new Gson();
                    // Any other body is parsed as a JSON array of ServerResponse; the TypeToken
                    // subclass keeps the element type, which a plain class literal would lose.
                    serverList = gson.fromJson(response, new TypeToken<ArrayList<ServerResponse>>() {
                    }.getType());
                    reInitRv(serverList);
                }
                // The spinner is cleared on both branches here and in the error listener.
                swiperefreshlayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                swiperefreshlayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends no form fields.
                return new HashMap<>();
            }
        };
        requestQueue.add(stringRequest);
    }

    void updateUserInfo(String online) {
        // The response body is ignored; only failures are shown to the user.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.updateVpnUserURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // online is "1" after startVPN and "0" on each stop path; id falls back to an
                // empty string when no userId is stored.
                params.put("online", online);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String userId = preferences.getString("userId", "");
                params.put("id", userId);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public void onServerItemClick(ServerResponse server) {
        // Any exception from reading the entry, saving preferences or ProfileManager.create resets
        // the label and shows the error text.
        try {
            String username = server.getUser();
            String password = server.getPass();
            String ip = server.getIp();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("usernameOC", username);
            editor.putString("passwordOC", password);
            // commit writes synchronously, so the credentials are stored before the VPN start
            // below.
            editor.commit();

            openServerListDialog(false);
            btnStateTextView.setText("Connecting...");
            // Only the ip goes into the profile; the user and pass reach preferences just above.
            startVPN(ProfileManager.create(ip));
        } catch (Exception e) {
            btnStateTextView.setText("Disconnected");
            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
