/*
 * Checks that Splash calls the start endpoint, stores what it returns in the "DB" preferences and
 * opens Main, or shows a dialog instead. The start helper waits until one of the two outcomes
 * happens. The answer helper builds the JSON reply, so each test only varies the device number,
 * the update flag and the media server URL. A path with no registered answer makes the request
 * fail, which drives the error dialog tests.
 */
package com.calraren.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.calraren.android.R;
import com.calraren.android.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * The served path includes the package name and a version segment, so a request to any other
     * path gets no answer.
     */
    private static final String START = "/com.calraren.android/1.1.1/appStart.php";
    private final TestServer server = new TestServer();

    public SplashTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * For example, answer(42, false, url) sends deviceNo 42 and deviceHash "h42", which must be
     * saved as DeviceNo and DeviceHash. Ads are turned off and the report URL is fixed.
     */
    private static String answer(long deviceNo, boolean update, String mediaServerUrl) {
        return "{\"deviceNo\":" + deviceNo + ",\"deviceHash\":\"h" + deviceNo + "\",\"deviceStatus\":true,"
                + "\"updateMessage\":\"Yeni sürüm\",\"updatePackageName\":\"\",\"updateServer\":\"\",\"updateStatus\":" + update + ","
                + "\"adsPeriod\":0,\"adsTimeout\":0,\"adMobBannerAds\":false,\"adMobInterstitialAds\":false,"
                + "\"mediaServerUrl\":\"" + mediaServerUrl + "\",\"reportServerUrl\":\"http://apps.calraren.com/report.php\"}";
    }

    private Splash start() throws InterruptedException {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash either finishes after opening another screen or shows a dialog, so the wait ends
        // on whichever comes first.
        TestServer.waitFor(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return splash;
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE);
    }

    @Test
    public void savesTheAnswerAndOpensMain() throws Exception {
        // A token already in the preferences must be sent as the Token query parameter.
        prefs().edit().putString("firebaseToken", "tok-1").apply();
        server.answer(START, answer(42, false, "http://apps.calraren.com/media.php"));

        Splash splash = start();

        assertEquals(42, prefs().getLong("DeviceNo", 0));
        assertEquals("h42", prefs().getString("DeviceHash", ""));
        assertEquals("http://apps.calraren.com/media.php", prefs().getString("MediaServerUrl", ""));
        assertEquals("http://apps.calraren.com/report.php", prefs().getString("ReportServerUrl", ""));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests.get(0).startsWith("https://apps.calraren.com" + START));
        assertTrue(server.requests.get(0).contains("Token=tok-1"));
        // DeviceNo=0 is sent because nothing is stored before the first answer; 42 is only saved
        // afterwards.
        assertTrue(server.requests.get(0).contains("DeviceNo=0"));
    }

    @Test
    public void retriesOnceThenShowsTheServerErrorDialog() throws Exception {
        // No answer is registered here, so the request fails; exactly two recorded requests mean
        // one retry before the error dialog.
        Splash splash = start();

        assertEquals(2, server.requests.size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button must start Splash again and finish this instance.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Splash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anAnswerWithoutMediaServerShowsTheServerErrorDialog() throws Exception {
        // An empty mediaServerUrl counts as a failed start: the error dialog appears and Main is
        // not opened. The negative button must close Splash.
        server.answer(START, answer(7, false, ""));

        Splash splash = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anUpdateShowsTheUpdateDialog() throws Exception {
        // updateStatus true shows the updateMessage in a dialog and keeps Splash open; the
        // positive button then continues to Main.
        server.answer(START, answer(42, true, "http://apps.calraren.com/media.php"));

        Splash splash = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Yeni sürüm", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(splash.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
