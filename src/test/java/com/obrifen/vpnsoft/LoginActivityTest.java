/*
 * Drives LoginActivity under Robolectric against a local HTTP server on the port of Constant.host.
 * The tests check that the form is filled from the default shared preferences, that an empty field
 * is refused, which form verify_device receives, and how a network error is shown. They also check
 * how parseData turns each answer into saved preferences, a MainActivity start or a toast. Each
 * test seeds the preferences before the activity is created. Replies that arrive asynchronously
 * are awaited by polling for a toast with Idle.until.
 */
package com.obrifen.vpnsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import apistub.ApiServer;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // The server answers every verify_device post with "no user", so a login that goes over
        // real HTTP can only end in the refusal toast.
        api = new ApiServer(URI.create(Constant.host).getPort(), Paths.get("stubs/api/apistub/servers.json"));
        // Fixes android_id so the deviceid field of the posted form is the known value "device-1".
        Settings.Secure.putString(app.getContentResolver(), "android_id", "device-1");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private LoginActivity start(String username, String password) {
        // commit writes synchronously, so the saved values are in place before setupActivity
        // creates the activity that reads them.
        preferences.edit().putString("username", username).putString("password", password).commit();
        // setupActivity runs the activity through create, start and resume, so the form fields are
        // already filled when it returns.
        return Robolectric.setupActivity(LoginActivity.class);
    }

    private static String toast() {
        // Null until a toast has been shown in the current test, which is the condition Idle.until
        // waits for.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startFillsInTheSavedUsernameAndPassword() {
        LoginActivity activity = start("alice", "secret");
        assertEquals("alice", ((EditText) activity.findViewById(R.id.loginKey)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.pwd)).getText().toString());
    }

    @Test
    public void emptyUsernameIsRefusedBeforeAnyRequest() {
        LoginActivity activity = start("", "secret");
        activity.findViewById(R.id.Login).performClick();
        // No Idle wait is needed here: the refusal toast is already there right after the click,
        // and the progress bar stays hidden.
        assertEquals("Fill in the blanks!", toast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void loginPostsTheFormAndShowsTheRefusal() throws Exception {
        LoginActivity activity = start("alice", "secret");
        activity.findViewById(R.id.Login).performClick();
        // Checked right after the click and before the looper runs, because handling the reply
        // hides the bar again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        Idle.until(() -> toast() != null);
        assertEquals("Don't exist user OR Invalid UserName Password.", toast());
        // lastForms is keyed by the last part of the path, so this is the URL-decoded form that
        // was posted to /newApi/verify_device.
        assertEquals(Map.of("username", "alice", "password", "secret", "deviceid", "device-1"), api.lastForms.get("verify_device"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void networkErrorIsShown() throws Exception {
        // With the server stopped the connection is refused, and the toast starts with the Volley
        // error's class name.
        api.stop();
        LoginActivity activity = start("alice", "secret");
        activity.findViewById(R.id.Login).performClick();
        Idle.until(() -> toast() != null);
        assertTrue(toast(), toast().startsWith("com.android.volley.NoConnectionError"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void userAnswerSavesTheUserAndOpensMain() {
        LoginActivity activity = start("alice", "secret");
        // Called directly with a user object because the server never grants a login. The
        // assertions show that "days" (30) is saved under expired_on, "id" under userId, and the
        // username from the form.
        activity.parseData("{\"status\":\"ok\",\"online\":\"0\",\"days\":\"30\",\"expired_on\":\"2030-01-01\",\"id\":\"7\"}");
        assertEquals("30", preferences.getString("expired_on", null));
        assertEquals("7", preferences.getString("userId", null));
        assertEquals("alice", preferences.getString("username", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void quotedAnswersShowTheirOwnMessage() {
        LoginActivity activity = start("alice", "secret");
        // Each answer is a JSON string literal with its quotes, in the same form the server sends
        // it.
        String[][] answers = {
            {"\"no user\"", "Don't exist user OR Invalid UserName Password."},
            {"\"user is expired\"", "User is Expired!. Please Contact Our Aget."},
            {"\"user already login\"", "Your account is loginned!.Please use the another account!"},
            {"\"yes user\"", "This User Alrady Use Anather Devices! Please Contact Administrator!"}};
        for (String[] answer : answers) {
            activity.parseData(answer[0]);
            assertEquals(answer[1], toast());
        }
        // None of the four refusals starts another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
