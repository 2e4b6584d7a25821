/*
 * Displays one horoscope entry chosen by the caller. Its name and logo come from the intent
 * extras, and its description is downloaded from the given URL and cut out of the returned HTML
 * with a regular expression. The download runs on a background thread with headers from
 * NotificationHelper, and the result is applied on the UI thread. The loading bar is hidden
 * whether or not a description was found.
 */
package com.calraren.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calraren.android.R;

import app.list.util.HttpClient;
import app.list.util.NotificationHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Horoscope extends AppCompatActivity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preferences
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (prefs.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }

        //View Settings
        setContentView(R.layout.activity_horoscope);

        //Intent Values
        Intent intent = getIntent();
        String name = intent.getStringExtra("HoroscopeName");
        // The logo is a drawable resource id; 0 is used when the extra is missing.
        int logo = intent.getIntExtra("HoroscopeLogo", 0);
        String url = intent.getStringExtra("HoroscopeUrl");

        //Toolbar Settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        // The toolbar title is blanked because the name is shown in its own text view.
        setTitle("");
        toolbar.setNavigationOnClickListener(v -> finish());

        final ProgressBar loadingBar = findViewById(R.id.LoadingBar);
        TextView horoscopeName = findViewById(R.id.HoroscopeName);
        horoscopeName.setText(name);
        ImageView horoscopeLogo = findViewById(R.id.HoroscopeLogo);
        horoscopeLogo.setImageResource(logo);
        TextView horoscopeDescription = findViewById(R.id.HoroscopeDescription);
        new Thread(() -> {
            String html = new HttpClient().request(url, null, null, NotificationHelper.getRequestHeaders(this, prefs));
            // Captures the first paragraph after the fixed heading marker, lazily up to the
            // nearest </p>. Because . does not cross line breaks, text spanning several lines
            // gives no match and the description view stays as laid out.
            Pattern p = Pattern.compile("Genel Durum </h3><p>(.*?)</p>");
            Matcher m = p.matcher(html);
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    loadingBar.setVisibility(View.GONE);
                    if (m.find()) {
                        String description = m.group(1);
                        if (description != null) {
                            horoscopeDescription.setText(description.trim());
                        }
                    }
                }
            });
        }).start();
    }
}
