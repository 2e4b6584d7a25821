/*
 * Shows a notice screen whose description embeds the app's mail address, with a button that hands
 * a prefilled mail to whichever app the user picks. The dark theme flag from the shared "DB"
 * preferences is applied before the layout is inflated.
 */
package com.calraren.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calraren.android.R;

public class DMCA extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preferences
        SharedPreferences sp = getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (sp.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }

        //View Settings
        setContentView(R.layout.activity_dmca);

        //Toolbar Settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        //Set Description
        TextView descriptionTextView = findViewById(R.id.description);
        // The description string takes the mail address as its format argument.
        descriptionTextView.setText(getString(R.string.dmca_Description, getString(R.string.app_mail)));

        //Init Views
        Button btnSendMail = findViewById(R.id.sendMail);
        btnSendMail.setOnClickListener(v -> {
            // A mailto ACTION_SENDTO intent limits the chooser to mail apps; the subject is the
            // notice string and the body starts empty.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.app_mail), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dmca_Notice));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, getString(R.string.dmca_Notice)));
        });
    }
}
