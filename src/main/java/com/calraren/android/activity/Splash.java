/*
 * Launch screen that syncs device data with the server before opening Main. onCreate loads cached
 * device values from the private "DB" preferences. A background thread then posts device, app and
 * locale details to the host's appStart.php script and hands the reply back to the UI thread. A
 * well-formed reply overwrites the cached values and the stored update and ad settings. Either
 * way, proceedAfterUpdateCheck then opens an installed replacement app, shows an update prompt, or
 * falls through to startMainOrShowError, which opens Main only when a device number, hash and
 * media server URL are all present and otherwise offers a retry that relaunches this activity.
 */
package com.calraren.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calraren.android.R;

import app.list.util.AppIdentity;
import app.list.util.HttpClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Splash extends Activity {

    // Variables
    private String reportServerUrl;
    private SharedPreferences prefs;
    /**
     * A single editor shared by onCreate and the network callback; values put on it reach storage
     * only when apply() is next called on it.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Working copies of the stored device values: loaded in onCreate, sent in the request,
     * replaced by a parsed server reply, and checked by startMainOrShowError.
     */
    private long deviceNo;
    private String deviceHash;
    private boolean deviceStatus;
    private String mediaServerUrl;

    /**
     * Turns every match of textToMatch, treated as a regular expression, in the view's text into a
     * link; UrlTransformFilter discards the matched text, so the link target is always url itself.
     */
    private void addPolicyLink(TextView textView, String textToMatch, String url) {

        Linkify.TransformFilter transformFilter = new UrlTransformFilter(url);
        Pattern pattern = Pattern.compile(textToMatch);

        Linkify.addLinks(textView, pattern, null, null, transformFilter);

    }

    /**
     * Stores acceptance under the license key, then starts a fresh Splash and closes this one, so
     * the whole onCreate flow runs again.
     */
    private void acceptLicenseAndRestart() {

        // Accept the license agreement
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        prefsEditor.apply();

        // Restart the splash activity
        Intent intent = new Intent(Splash.this, Splash.class);
        startActivity(intent);
        finish();
    }

    private void proceedAfterUpdateCheck() {

        // The reply arrives after a network round trip; if the activity is already closing by
        // then, nothing further is started.
        if (!isFinishing()) {
            // Check for updates
            if (prefs.getBoolean("UpdateStatus", false)) {

                String packageName = prefs.getString("UpdatePackageName", "");
                // An empty package name skips the launch attempt; if the named package is not
                // installed, getLaunchIntentForPackage returns null and the update dialog is shown
                // instead.
                if (!packageName.equals("")) {

                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        // Opens the other app's launch activity in a new task and closes this one,
                        // so Main is never started on this path.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }

                showUpdateDialog();

            } else {
                // No updates
                startMainOrShowError();
            }
        }
    }

    /**
     * setCancelable(false) means back or an outside tap cannot dismiss this dialog, so the user
     * must either accept through acceptLicenseAndRestart or exit through finish.
     */
    private void showLicenseDialog() {

        // License agreement dialog
        DialogInterface.OnClickListener OnClickListener = (dialog, which) -> {
            acceptLicenseAndRestart();
        };
        DialogInterface.OnClickListener ButtonOnClickListener = (dialog, which) -> finish();
        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.license_agreement_Title));
        builder.setView(R.layout.dialog_license_agreement);
        builder.setPositiveButton(getString(R.string.license_agreement_Continue), OnClickListener);
        builder.setNegativeButton(getString(R.string.license_agreement_Exit), ButtonOnClickListener);
        AlertDialog TheAlertDialog = builder.create();
        // show() comes first because the custom layout's views exist only once the dialog is
        // shown; findViewById below would return null otherwise.
        TheAlertDialog.show();

        // Agreement message
        TextView vTextView = (TextView) TheAlertDialog.findViewById(R.id.message);
        if (vTextView != null) {                // Check the explanation text for null

            vTextView.setText(getString(R.string.license_agreement_Message));

            // Each policy phrase is compiled as a pattern, so it becomes a link only where it
            // appears verbatim in the message text, pointing at the matching page on the app host.
            addPolicyLink(vTextView, getString(R.string.license_agreement_PrivacyPolicy), "http://www." + getString(R.string.app_host) + "/privacy_policy.html");
            addPolicyLink(vTextView, getString(R.string.license_agreement_TermsOfUse), "http://www." + getString(R.string.app_host) + "/terms_and_conditions.html");
        }
    }

    /**
     * Builds the prompt from the stored UpdateMessage and UpdateServer values. Update opens the
     * server URL in a viewer and closes, or goes on to startMainOrShowError when no URL is stored;
     * Not now and cancelling both close this activity.
     */
    private void showUpdateDialog() {

        // Build the update dialog
        String url = prefs.getString("UpdateServer", "");
        AlertDialog.Builder vBuilder = new AlertDialog.Builder(Splash.this);
        vBuilder.setTitle(R.string.app_name);
        vBuilder.setMessage(prefs.getString("UpdateMessage", ""));
        vBuilder.setCancelable(true);
        vBuilder.setPositiveButton(getString(R.string.main_Update), (dialog, which) -> {

            // Open the update URL
            if (!url.equals("")) {

                Intent intent = new Intent(Intent.ACTION_VIEW); intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();

            } else {
                // No update URL, just start the application
                startMainOrShowError();
            }
        });
        vBuilder.setNegativeButton(getString(R.string.main_NotNow), (dialog, which) -> finish());
        vBuilder.setOnCancelListener(dialog -> finish());
        vBuilder.show();
    }

    private void startMainOrShowError() {

        // All three server values must be usable; a device number of 0 or below (0 is the stored
        // default) or an empty hash or media URL is the state before any reply has been stored.
        if (deviceNo <= 0 || deviceHash.equals("") || mediaServerUrl.equals("")) {

            // Server data is missing, offer to try again
            AlertDialog.Builder vBuilder = new AlertDialog.Builder(Splash.this);
            vBuilder.setTitle(R.string.servererror_Title);
            vBuilder.setMessage(R.string.servererror_Message);
            vBuilder.setCancelable(true);
            vBuilder.setPositiveButton(R.string.servererror_TryAgain, (dialog, which) -> {

                // Try again
                Intent intent = new Intent(Splash.this, Splash.class);
                // Relaunching Splash reruns the whole server request rather than retrying in
                // place.
                startActivity(intent);
                finish();
            });
            vBuilder.setNegativeButton(R.string.servererror_Cancel, (dialog, which) -> finish());
            vBuilder.setOnCancelListener(dialog -> finish());
            vBuilder.show();

        } else {
            // Start the main activity
            Intent mainIntent = new Intent(Splash.this, Main.class);
            startActivity(mainIntent);
            finish();
        }
    }

    // === ACTIVITY OVERRIDE METHODS ===
    // Called when the activity is starting
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the variables
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Accept the license agreement
        prefsEditor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        prefsEditor.apply();

        // Get the values from the preferences
        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");
        // DeviceStatus defaults to true when nothing is stored, unlike the other values, which
        // default to zero or empty.
        deviceStatus = prefs.getBoolean("DeviceStatus", true);
        mediaServerUrl = prefs.getString("MediaServerUrl", "");
        reportServerUrl = prefs.getString("ReportServerUrl", "");

        // The license agreement was already accepted
        if (prefs.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {

            // Inform the server that the application has started and check preference changes
            Thread thread = new Thread(() -> {

                // Null Build values are replaced with empty strings so every request parameter is
                // a non-null string.
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer == null) manufacturer = "";
                String model = Build.MODEL;
                if (model == null) model = "";
                String osVersion = Build.VERSION.RELEASE;
                if (osVersion == null) osVersion = "";

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("DeviceNo", String.valueOf(deviceNo));
                parameters.put("DeviceHash", deviceHash);
                parameters.put("DeviceStatus", String.valueOf(deviceStatus));
                parameters.put("Token", AppIdentity.getToken(Splash.this));
                parameters.put("UserID", AppIdentity.getUserId(Splash.this));
                parameters.put("DeviceManufacturer", manufacturer);
                parameters.put("DeviceModel", model);
                parameters.put("OsLanguage", Locale.getDefault().toString());
                parameters.put("OsVersion", osVersion);
                // Time is sent in whole Unix seconds, e.g. 1700000123456 ms becomes 1700000123.
                parameters.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                parameters.put("TimeZone", AppIdentity.getTimeZone());

                String appName = "";
                // If the package manager cannot resolve this package, the error is printed and
                // AppName is sent as an empty string.
                try {

                    PackageManager packageManager = getPackageManager();
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                    appName = packageManager.getApplicationLabel(appInfo).toString();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                parameters.put("AppName", appName);
                parameters.put("PackageName", getPackageName());
                // Version code and name are sent as fixed literals; the same version name also
                // appears in the request path below.
                parameters.put("VersionCode", String.valueOf(4));
                parameters.put("VersionName", "1.1.1");

                // A blocking HTTP call, which is why this whole block runs on a separate thread.
                final String jsonString = new HttpClient().request("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.1.1/appStart.php", parameters, null, null);
                // A reply of exactly "error" triggers one more identical request, and whatever the
                // second call returns is used, even "error" again; any other reply, including an
                // empty one, is used as is.
                final String finalResult = jsonString.equals("error") ? new HttpClient().request("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.1.1/appStart.php", parameters, null, null) : jsonString;
                // Parsing and the rest of the flow move to the UI thread because
                // proceedAfterUpdateCheck may show dialogs or start activities.
                runOnUiThread(() -> {

                    // Selected preferences
                    if (!finalResult.equals("") && !finalResult.equals("error")) {

                        // Every key below is required: a missing key or wrong type throws, the
                        // catch swallows it, and the flow continues. Fields assigned before the
                        // failing key keep their new values, and edits already put on prefsEditor
                        // stay pending rather than written.
                        try {

                            // Parse the JSON string
                            JSONObject jsonObject = new JSONObject(finalResult);

                            // Save the new values of the changed preferences
                            deviceNo = jsonObject.getLong("deviceNo");
                            deviceHash = jsonObject.getString("deviceHash");
                            deviceStatus = jsonObject.getBoolean("deviceStatus");

                            prefsEditor.putLong("DeviceNo", deviceNo);
                            prefsEditor.putString("DeviceHash", deviceHash);
                            prefsEditor.putBoolean("DeviceStatus", deviceStatus);
                            prefsEditor.putString("UpdateMessage", jsonObject.getString("updateMessage"));
                            prefsEditor.putString("UpdatePackageName", jsonObject.getString("updatePackageName"));
                            prefsEditor.putString("UpdateServer", jsonObject.getString("updateServer"));
                            prefsEditor.putBoolean("UpdateStatus", jsonObject.getBoolean("updateStatus"));
                            prefsEditor.putInt("AdsPeriod", jsonObject.getInt("adsPeriod"));
                            prefsEditor.putInt("AdsTimeout", jsonObject.getInt("adsTimeout"));
                            prefsEditor.putBoolean("AdMobBannerAds", jsonObject.getBoolean("adMobBannerAds"));
                            prefsEditor.putBoolean("AdMobInterstitialAds", jsonObject.getBoolean("adMobInterstitialAds"));
                            mediaServerUrl = jsonObject.getString("mediaServerUrl");
                            reportServerUrl = jsonObject.getString("reportServerUrl");
                            prefsEditor.putString("MediaServerUrl", mediaServerUrl);
                            prefsEditor.putString("ReportServerUrl", reportServerUrl);
                            // Persists the reply so the next launch starts from these values even
                            // if its own request fails.
                            prefsEditor.apply();

                            // Continue after the update check
                            proceedAfterUpdateCheck();
                            // Returns so the fallback call below does not run a second time.
                            return;

                        } catch (Exception ignored) {
                            // An error has occurred while reading the JSON values
                        }
                    }

                    // Continue after the update check
                    proceedAfterUpdateCheck();
                });
            });
            thread.start();

        } else {
            showLicenseDialog();
        }
    }

    // Called when the activity is disposed
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
