/*
 * Login screen that posts the entered username and password, with the device's ANDROID_ID, to the
 * verify endpoint through Volley. Both fields start with values saved in default shared
 * preferences. The reply goes to parseData: four known quoted strings each produce a toast, and
 * anything else is read as a JSON object. From that object the user id, day count and username are
 * saved, and MainActivity starts. The progress bar shows on click and hides when either Volley
 * listener runs.
 */
package com.obrifen.vpnsoft;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText PwdTxt;
    private EditText UserNameTxt;
    /**
     * Empty until onCreate stores ANDROID_ID here. getParams reads the field at send time, not
     * when the request is built.
     */
    private String deviceId = "";
    private ProgressBar progressBar;
    private RequestQueue requestQueue;
    TelephonyManager telephonyManager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.UserNameTxt = findViewById(R.id.loginKey);
        this.PwdTxt = findViewById(R.id.pwd);
        Button loginButton = findViewById(R.id.Login);
        // An empty string is used when no value is stored. "username" is rewritten after each
        // successful login in parseData.
        this.UserNameTxt.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""));
        this.PwdTxt.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""));
        this.progressBar = findViewById(R.id.progressBar);
        // MULTIPLY tints the indeterminate spinner drawable with the primary color.
        this.progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        this.deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The queue belongs to this activity and is stopped in onDestroy.
        this.requestQueue = Volley.newRequestQueue(this);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the username is checked, so an empty password still sends a request.
                if (LoginActivity.this.UserNameTxt.getText().toString().isEmpty()) {
                    LoginActivity.this.showToast("Fill in the blanks!");
                    return;
                }
                // The bar stays visible until the success or error listener in loginUser hides it.
                LoginActivity.this.progressBar.setVisibility(View.VISIBLE);
                LoginActivity.this.attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        loginUser();
    }

    private void showToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LoginActivity.this.getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        // Stopping the queue prevents further requests from being dispatched once the activity is
        // destroyed.
        this.requestQueue.stop();
        super.onDestroy();
    }

    private void loginUser() {
        // The trimmed values are captured as finals so the anonymous request's getParams can read
        // them.
        final String username = this.UserNameTxt.getText().toString().trim();
        final String password = this.PwdTxt.getText().toString().trim();
        StringRequest request = new StringRequest(Request.Method.POST, Constant.verifyURL, new Response.Listener<String>() {
            public void onResponse(String response) {
                // parseData runs before the bar is hidden, so the bar is hidden even when
                // MainActivity has already been started.
                LoginActivity.this.parseData(response);
                LoginActivity.this.progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                LoginActivity.this.progressBar.setVisibility(View.GONE);
            }
        }) {
            // Volley calls this to build the form-encoded POST body.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                params.put("deviceid", deviceId);
                return params;
            }
        };
        this.requestQueue.add(request);
    }

    public void parseData(String response) {
        // The server sends these replies as JSON string literals, quotes included, so each is
        // compared with its escaped quotes after trimming. For example, a reply of "no user" with
        // its quotes matches this branch.
        if (response.trim().equals("\"no user\"")) {
            showToast("Don't exist user OR Invalid UserName Password.");
        } else if (response.trim().equals("\"user is expired\"")) {
            showToast("User is Expired!. Please Contact Our Aget.");
        } else if (response.trim().equals("\"user already login\"")) {
            showToast("Your account is loginned!.Please use the another account!");
        } else if (response.trim().equals("\"yes user\"")) {
            showToast("This User Alrady Use Anather Devices! Please Contact Administrator!");
        } else {
            try {
                // getString throws JSONException when any of the five keys is missing. The outer
                // catch then shows the exception text as a toast.
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                String online = jsonObject.getString("online");
                String days = jsonObject.getString("days");
                String expired_on = jsonObject.getString("expired_on");
                String id = jsonObject.getString("id");
                Date date = Calendar.getInstance().getTime();
                System.out.println("Current time => " + date);
                // Formatting as yyyy-MM-dd drops the time of day, so both dates parse to midnight
                // and their difference counts whole days.
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                // An empty expiry falls back to today, which makes the difference zero.
                if (expired_on.isEmpty()) {
                    expired_on = formattedDate;
                }
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Example: an expiry ten days after today gives 864,000,000 ms, which converts
                    // to 10. A past expiry gives a negative count.
                    long diff = myFormat.parse(expired_on).getTime() - myFormat.parse(formattedDate).getTime();
                    long dayscnt = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TOP starts MainActivity and removes activities above any
                    // existing instance of it in its task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    // Integer.parseInt normalises the days text, so "007" is stored as "7".
                    // Non-numeric text throws NumberFormatException, which neither catch block
                    // handles.
                    editor.putString("expired_on", String.valueOf(Integer.parseInt(days)));
                    editor.putString("userId", id);
                    editor.putString("username", this.UserNameTxt.getText().toString());
                    // commit writes synchronously, so the values are stored before MainActivity
                    // starts.
                    editor.commit();
                    startActivity(intent);
                } catch (ParseException e) {
                    // A malformed expiry date lands here and is shown as a toast, and MainActivity
                    // is not started.
                    e.printStackTrace();
                    showToast(e.toString());
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                showToast(e2.toString());
            }
        }
    }
}
