/*
 * Lets the user send a contact message. It checks that the name, email and message fields are
 * filled, then sends them with the stored device values and the AppIdentity token and user id to
 * the sendMessage endpoint on a background thread. A non-cancelable progress dialog blocks the
 * form while the request runs, and the reply is handled back on the UI thread. The screen closes
 * only when the server answers exactly "ok".
 */
package com.calraren.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calraren.android.R;

import app.list.util.AppIdentity;
import app.list.util.HttpClient;

import java.util.HashMap;

public class Contact extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preferences
        SharedPreferences sp = getSharedPreferences("DB", Context.MODE_PRIVATE);
        // The theme has to be set before setContentView so the inflated layout picks it up; every
        // screen here reads the same "DB" preferences flag.
        if (sp.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }

        //View Settings
        setContentView(R.layout.activity_contact);

        //Toolbar Settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        //Preferences
        long deviceNo = sp.getLong("DeviceNo", 0);
        String deviceHash = sp.getString("DeviceHash", "");
        boolean deviceStatus = sp.getBoolean("DeviceStatus", true);

        //Init Views
        EditText et_Name = findViewById(R.id.name);
        EditText et_Email = findViewById(R.id.email);
        EditText et_Message = findViewById(R.id.message);
        Button btn_Send = findViewById(R.id.send);
        btn_Send.setOnClickListener(v -> {
            String name = et_Name.getText().toString();
            String email = et_Email.getText().toString();
            String message = et_Message.getText().toString();

            // Fields are checked in display order, and only the first empty one gets focus; text
            // made only of spaces counts as filled.
            if (name.equals("")) {
                et_Name.requestFocus();
                return;
            } else if (email.equals("")) {
                et_Email.requestFocus();
                return;
            } else if (message.equals("")) {
                et_Message.requestFocus();
                return;
            }

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The request blocks, so it runs off the UI thread; the field values it sends are the
            // ones captured at click time.
            new Thread(() -> {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("DeviceNo", String.valueOf(deviceNo));
                hashMap.put("DeviceHash", deviceHash);
                hashMap.put("DeviceStatus", String.valueOf(deviceStatus));
                hashMap.put("Token", AppIdentity.getToken(this));
                hashMap.put("UserID", AppIdentity.getUserId(this));
                hashMap.put("Name", name);
                hashMap.put("Email", email);
                hashMap.put("Message", message);

                String result = new HttpClient().request("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.1.1/sendMessage.php", hashMap, null, null);
                // one retry when the first request fails
                if (result.equals("error")) {
                    result = new HttpClient().request("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.1.1/sendMessage.php", hashMap, null, null);
                }

                final String htmlResult = result;

                runOnUiThread(() -> {
                    // Nothing is touched once the activity is closing. On any answer other than
                    // "ok", including a second "error", the dialog just closes and the typed text
                    // stays for another try.
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                        if (htmlResult.equals("ok")) {
                            finish();
                        }
                    }
                });
            }).start();
        });
    }
}
