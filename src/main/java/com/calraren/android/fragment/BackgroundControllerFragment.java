/*
 * Mini controller bar that shows the name and title of media playing in BackgroundPlayer and lets
 * the user stop it. While resumed, it listens for a package-scoped status broadcast and updates
 * the bar from each one. On resume it also reads BackgroundPlayer's static fields directly, to
 * catch up on state missed while paused. onCreateView must have run first, since both paths write
 * to the views it finds.
 */
package com.calraren.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calraren.android.R;
import com.calraren.android.playertype.BackgroundPlayer;

import app.list.util.AppIdentity;

public class BackgroundControllerFragment extends Fragment {

    // Variables
    private RelativeLayout controlLayout;
    private TextView mediaNameView;
    private TextView descriptionView;

    // RECEIVER
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Each broadcast sets visibility and overwrites both labels; a missing extra passes null
        // to setText, which leaves that label blank.
        @Override
        public void onReceive(Context context, Intent intent) {

            final String status = intent.getStringExtra("Status");
            // The bar is shown for any status except "stopped"; a broadcast with no status hides
            // it.
            controlLayout.setVisibility((status != null && !status.equals("stopped")) ? View.VISIBLE : View.GONE);
            mediaNameView.setText(intent.getStringExtra("MediaName"));
            descriptionView.setText(intent.getStringExtra("FullTitle"));
        }
    };

    // === LOCAL METHODS ===
    private void updateStatus(Context context) {

        // The receiver is off while paused, so this check restores the bar's state on each resume.
        if (AppIdentity.isServiceRunning(context, BackgroundPlayer.class)) {

            mediaNameView.setText(BackgroundPlayer.mediaName);
            descriptionView.setText(BackgroundPlayer.fullTitle);
            controlLayout.setVisibility(View.VISIBLE);

        } else {
            controlLayout.setVisibility(View.GONE);
        }
    }

    // === SYSTEM OVERRIDE METHODS ===
    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        if (context != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, e.g. when onResume
                // had no context; the exception is printed and ignored.
                context.unregisterReceiver(statusReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {

            // Register the receiver
            IntentFilter filter = new IntentFilter();
            // The action is prefixed with this app's package name, so the sender must build the
            // same string for the bar to update.
            String action = context.getPackageName() + ".receiver.backgroundPlayerStatus";
            filter.addAction(action);
            context.registerReceiver(statusReceiver, filter);

            // Update the status
            updateStatus(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate (fill)
        View view = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);

        // Find the views
        controlLayout = view.findViewById(R.id.BackgroundControllerRelativeLayout);

        // Button events
        view.findViewById(R.id.playButton).setOnClickListener(v -> {

            Context context = getContext();
            if (context != null) {
                // Stops the service and hides the bar at once rather than waiting for a stopped
                // broadcast.
                context.stopService(new Intent(getContext(), BackgroundPlayer.class));
            }
            controlLayout.setVisibility(View.GONE);
        });

        // Find media name and the description
        mediaNameView = view.findViewById(R.id.MediaName);
        descriptionView = view.findViewById(R.id.Description);

        return view;
    }
}
