/*
 * Follows the horoscope flow. Main's fourth tab lists twelve signs with their drawables in a fixed
 * order. Clicking a sign starts Horoscope with the sign's name, logo and page URL. Horoscope then
 * fetches that page through TestServer and shows a loading bar until the trimmed text under the
 * page's heading appears, or shows nothing when the page has no such heading.
 */
package com.calraren.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.calraren.android.R;
import com.calraren.android.TestServer;

import java.util.concurrent.CompletableFuture;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {
    private final TestServer server = new TestServer();

    public HoroscopeTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(Horoscope horoscope, int id) {
        return ((TextView) horoscope.findViewById(id)).getText().toString();
    }

    @Test
    public void tabListsTheSignsAndOpensTheirPage() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager's adapter is set asynchronously, so the test waits for it before selecting a
        // page.
        TestServer.waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.horoscopeList);
        int[] images = {R.drawable.koc, R.drawable.boga, R.drawable.ikizler, R.drawable.yengec, R.drawable.aslan, R.drawable.basak,
                R.drawable.terazi, R.drawable.akrep, R.drawable.yay, R.drawable.oglak, R.drawable.kova, R.drawable.balik};
        assertEquals(12, list.getCount());
        for (int i = 0; i < 12; i++) {
            assertEquals(images[i], image(list.getAdapter().getView(i, null, list).findViewById(R.id.HoroscopeLogo)));
        }

        // The clicked view is null here; position 1 and id 1 select the second sign.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Horoscope.class.getName(), intent.getComponent().getClassName());
        assertEquals("Boğa", intent.getStringExtra("HoroscopeName"));
        assertEquals(R.drawable.boga, intent.getIntExtra("HoroscopeLogo", 0));
        assertEquals("https://www.gunlukburc.net/gunluk-burc-yorumlari/boga.html", intent.getStringExtra("HoroscopeUrl"));

        // The handler blocks on this future, so the response is held back until the test has seen
        // the loading bar visible.
        CompletableFuture<String> page = new CompletableFuture<>();
        server.handle("/boga", exchange -> TestServer.send(exchange, page.join()));
        // The URL extra is replaced with a plain-http one, so the request goes through the plain
        // proxy and its path matches the registered handler.
        Horoscope horoscope = Robolectric.buildActivity(Horoscope.class, intent.putExtra("HoroscopeUrl", "http://www.gunlukburc.net/boga")).setup().get();
        View bar = horoscope.findViewById(R.id.LoadingBar);
        assertEquals("Boğa", text(horoscope, R.id.HoroscopeName));
        assertEquals(R.drawable.boga, image(horoscope.findViewById(R.id.HoroscopeLogo)));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The heading has a trailing space and the paragraph has surrounding spaces; the
        // description is expected without them.
        page.complete("<h3>Genel Durum </h3><p>  Şanslı gün. </p>");
        TestServer.waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals("Şanslı gün.", text(horoscope, R.id.HoroscopeDescription));

        server.answer("/yok", "<p>Yok</p>");
        // This page has a paragraph but no heading, and the description must stay empty once the
        // bar is gone.
        Horoscope other = Robolectric.buildActivity(Horoscope.class, intent.putExtra("HoroscopeUrl", "http://www.gunlukburc.net/yok")).setup().get();
        TestServer.waitFor(() -> other.findViewById(R.id.LoadingBar).getVisibility() == View.GONE);
        assertTrue(server.requests.toString().contains("/yok"));
        assertEquals("", text(other, R.id.HoroscopeDescription));
    }
}
