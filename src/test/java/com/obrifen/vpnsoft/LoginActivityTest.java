package com.obrifen.vpnsoft;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void startFillsInTheSavedUsernameAndPassword() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "alice").putString("password", "secret").commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("alice", ((EditText) activity.findViewById(R.id.loginKey)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.pwd)).getText().toString());
    }
}
