/*
 * Drives MainActivity against the local API server and a real OpenVpnService instance that
 * Robolectric hands to bindService. The tests cover the expiry text, unbinding on pause, loading
 * and refreshing the server list, tapping a server, the traffic counters, disconnecting, and the
 * back-button flow. setUp has a required order: copy the data file, seed the preferences, register
 * the service binding, and only then create the activity, whose connector binds while it is being
 * created. The service posts each change to the main looper, so the tests run idle() or Idle.until
 * after every change before checking the views.
 */
package com.obrifen.vpnsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apistub.ApiServer;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private Path servers;
    private ApiServer api;
    private OpenVpnService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View list;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        // The data file is copied to a temporary file so that the refresh test can rewrite the
        // server list without touching the shared file.
        servers = folder.newFile().toPath();
        Files.copy(Paths.get("stubs/api/apistub/servers.json"), servers, StandardCopyOption.REPLACE_EXISTING);
        api = new ApiServer(URI.create(Constant.host).getPort(), servers);
        // expired_on "12" becomes the text "You have to 12 days remaining". userId "7" is the id
        // whose online flag is later posted to updateVpnUser.
        preferences.edit().putString("expired_on", "12").putString("userId", "7").commit();
        // Android's part: bindService reaches this service.
        service = Robolectric.setupService(OpenVpnService.class);
        // Robolectric returns this binder for any bindService call on OpenVpnService. The intent
        // has no SERVICE_INTERFACE action, so onBind returns the LocalBinder that VPNConnector
        // casts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.onBind(new Intent(app, OpenVpnService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rl_server_list);
        rows = activity.findViewById(R.id.rv_servers);
        // Delivers the posted service connection and the first update, so the state text reads
        // Disconnected before any test starts.
        idle();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now. Unlike Idle.until, it neither advances
        // the clock nor waits for network replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String row(int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.tv_server_name)).getText().toString();
    }

    private void openList() throws Exception {
        activity.findViewById(R.id.connectBtn).performClick();
        // Two rows are expected: the data file lists two servers, Frankfurt and Tokyo, as the
        // refresh test confirms.
        Idle.until(() -> list.getVisibility() == View.VISIBLE && rows.getChildCount() == 2);
    }

    /** Android's part for GrantPermissionsActivity: the user allows the VPN, the service start is delivered. */
    private void grantAndStart(Intent grant) throws Exception {
        // Clears earlier service starts so that getNextStartedService below returns the start made
        // by this grant.
        shadowOf(app).clearStartedServices();
        GrantPermissionsActivity granting = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
        // Answers the permission request that GrantPermissionsActivity started with RESULT_OK. The
        // activity then calls startService and finishes.
        shadowOf(granting).receiveResult(shadowOf(granting).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(granting.isFinishing());
        // Robolectric records startService without running it, so the intent is handed to the
        // shared service by hand. The service looks up the profile by its UUID, moves to state 5,
        // and idle() delivers the resulting notification.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    private void connect(String host) throws Exception {
        // The extra key is the package name plus ".UUID", which is how GrantPermissionsActivity
        // reads it. ProfileManager.create registers the profile so that the service can find it.
        grantAndStart(new Intent().putExtra(app.getPackageName() + ".UUID", ProfileManager.create(host).getUUID().toString()));
    }

    @Test
    public void showsDaysAndFollowsTheServiceOnlyWhileResumed() throws Exception {
        assertEquals("You have to 12 days remaining", text(R.id.expireDate));
        assertEquals("Disconnected", text(R.id.connectStateTextView));
        controller.pause();
        // Pausing unbinds the activity's connection. The connect that follows then leaves the text
        // at Disconnected, because no update reaches the paused activity.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        connect("vpn.example");
        assertEquals("Disconnected", text(R.id.connectStateTextView));
    }

    @Test
    public void connectLoadsTheServerNamesAndARefreshLoadsAgain() throws Exception {
        api.stop();
        activity.findViewById(R.id.connectBtn).performClick();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // Even when loading fails with a Volley error toast, the list panel is still shown.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.android.volley.NoConnectionError"));
        assertEquals(View.VISIBLE, list.getVisibility());

        // An empty array makes the server answer the JSON string "no available vpn server", which
        // is shown as the toast with its quotes.
        Files.writeString(servers, "[]");
        // A stopped HttpServer cannot be started again, so a new one is bound to the same port.
        api = new ApiServer(URI.create(Constant.host).getPort(), servers);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_rv);
        // The listener is read from the private mListener field so that a refresh can be fired the
        // way a swipe would fire it, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        refresh.onRefresh();
        // Refreshing turns false once the reply has been handled, whether it was a list or a
        // message.
        Idle.until(() -> !swipe.isRefreshing());
        assertEquals("\"no available vpn server\"", ShadowToast.getTextOfLatestToast());

        Files.copy(Paths.get("stubs/api/apistub/servers.json"), servers, StandardCopyOption.REPLACE_EXISTING);
        refresh.onRefresh();
        Idle.until(() -> rows.getChildCount() == 2);
        // Rows appear in the order of the file.
        assertEquals("Frankfurt", row(0));
        assertEquals("Tokyo", row(1));
    }

    @Test
    public void tappingAServerStartsTheVpnForItsHost() throws Exception {
        openList();
        // Tapping the second row (Tokyo) saves that server's OpenConnect credentials, sets
        // "Connecting..." and starts GrantPermissionsActivity.
        rows.getChildAt(1).findViewById(R.id.ll_body).performClick();
        assertEquals("jp-user", preferences.getString("usernameOC", null));
        assertEquals("jp-pass", preferences.getString("passwordOC", null));
        assertEquals("Connecting...", text(R.id.connectStateTextView));
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
        grantAndStart(grant);
        // 5 is OpenVpnService.CONNECTED. The service's profile is named after the Tokyo host, and
        // its UUID is the one the grant intent carried.
        assertEquals(5, service.getConnectionState());
        assertEquals("vpn-jp.example", service.profile.getName());
        assertEquals(service.profile.getUUID().toString(), grant.getStringExtra("com.obrifen.vpnsoft.UUID"));
        // After connecting, the list closes and user 7 is posted online as "1".
        Idle.until(() -> list.getVisibility() == View.GONE && "1".equals(api.online.get("7")));
        assertEquals("Connected", text(R.id.connectStateTextView));
    }

    @Test
    public void statusShowsTheCountersAndConnectDisconnects() throws Exception {
        connect("vpn.example");
        // Example: rx 2,500,000 gives exp = floor(log 2.5e6 / log 1000) = 2, so "2.5 MB" for
        // download; tx 1,500 gives exp 1, so "1.5 kB" for upload.
        service.setStats(2_500_000, 1_500);
        idle();
        assertEquals("Disconnect", text(R.id.connectBtn));
        assertEquals("Connected", text(R.id.connectStateTextView));
        assertEquals("2.5 MB", text(R.id.textDownload));
        assertEquals("1.5 kB", text(R.id.textUpload));

        activity.findViewById(R.id.connectBtn).performClick();
        // The text changes at the click and stopVPN sets state 6 at once, but the button label
        // follows only after idle() delivers the notification.
        assertEquals("Disconnecting...", text(R.id.connectStateTextView));
        assertEquals(6, service.getConnectionState());
        idle();
        assertEquals("Connect", text(R.id.connectBtn));
        assertEquals("Disconnected", text(R.id.connectStateTextView));
    }

    @Test
    public void backClosesTheListThenAsksBeforeLeaving() throws Exception {
        openList();
        // The first back press only closes the open list, and no dialog is shown.
        activity.onBackPressed();
        Idle.until(() -> list.getVisibility() == View.GONE);
        assertNull(ShadowDialog.getLatestDialog());

        connect("vpn.example");
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.award_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Connected, back asks with award_msg: the negative button keeps the VPN connected (5) and
        // the activity open, while the positive button below stops it (6) and finishes the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(5, service.getConnectionState());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(6, service.getConnectionState());
        assertTrue(activity.isFinishing());
    }
}
