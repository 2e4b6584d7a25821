/*
 * Checks the Contact form against TestServer. A send with an empty field only moves focus. A
 * complete send posts the stored device values with the fields, retries once on an error reply,
 * and closes the activity on "ok".
 */
package com.calraren.android.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;

import com.calraren.android.R;
import com.calraren.android.TestServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * The initializer throws a checked exception, so every constructor must declare it; that is
     * the reason for the empty throwing constructor.
     */
    private final TestServer server = new TestServer();
    private Contact contact;
    private EditText[] fields;

    public ContactTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private void start(String... texts) {
        contact = Robolectric.buildActivity(Contact.class).setup().get();
        fields = new EditText[]{contact.findViewById(R.id.name), contact.findViewById(R.id.email), contact.findViewById(R.id.message)};
        for (int i = 0; i < 3; i++) fields[i].setText(texts[i]);
    }

    @Test
    public void anEmptyFieldGetsTheFocusAndNothingIsSent() {
        for (int empty = 0; empty < 3; empty++) {
            start("Ali", "a@b.com", "Selam");
            fields[empty].setText("");
            // Focus is put on another field first, so focus landing on the empty field proves the
            // click moved it.
            fields[(empty + 1) % 3].requestFocus();
            contact.findViewById(R.id.send).performClick();
            assertTrue(fields[empty].isFocused());
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void sendPostsRetriesOnceAndClosesOnOk() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0).edit()
                .putLong("DeviceNo", 42).putString("DeviceHash", "h42").putString("firebaseToken", "tok-1").apply();
        server.handle("/com.calraren.android/1.1.1/sendMessage.php",
                exchange -> TestServer.send(exchange, server.requests.size() == 4 ? "ok" : "error"));
        start("Ali", "a@b.com", "Selam");

        contact.findViewById(R.id.send).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestServer.waitFor(() -> !progress.isShowing());
        // On the first click, requests 1 and 2 both get "error". That means exactly one retry
        // happens and the activity stays open.
        assertEquals(2, server.requests.size());
        assertFalse(contact.isFinishing());
        assertTrue(server.requests.get(0).startsWith("https://apps.calraren.com/com.calraren.android/1.1.1/sendMessage.php "));
        // The body is form-encoded, so the "@" in the email arrives as "%40".
        for (String field : new String[]{"DeviceNo=42", "DeviceHash=h42", "Token=tok-1", "Name=Ali", "Email=a%40b.com", "Message=Selam"}) {
            assertTrue(server.requests.get(0).contains(field));
        }

        contact.findViewById(R.id.send).performClick();
        TestServer.waitFor(contact::isFinishing);
        // On the second click, request 3 gets "error" and its retry, request 4, gets "ok", which
        // closes the activity.
        assertEquals(4, server.requests.size());
    }
}
