/*
 * Tests the list adapters directly against a Robolectric activity, with no server involved. The
 * media tests build MediaListAdapter over three fixed items, then inspect bound row views and
 * filter results. Filtering finishes through the main looper, so the ids helper starts a filter,
 * idles the looper until the listener fires, and only then reads the adapter's current items. The
 * last test binds rows from the category, category spinner and provider adapters and checks the
 * views and icons they show.
 */
package app.list.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.*;

import com.calraren.android.R;
import com.calraren.android.TestServer;
import com.calraren.android.activity.DMCA;

import java.util.Arrays;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(DMCA.class).setup().get();
    private final List<MediaItem> media = Arrays.asList(
            new MediaItem("1", "KISA", "", "", "Haber|Spor", "u1", "", "", ""),
            new MediaItem("2", "Radyo", "", "İzmir", "Spor", "u2", "", "", ""),
            new MediaItem("3", "Show", "", "", "Müzik", "u3", "", "", ""));

    /**
     * Returns the drawable resource id that Robolectric recorded for the ImageView's current
     * image, so icons are compared by resource instead of by pixels.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String ids(MediaListAdapter adapter, Filter filter, String text) throws Exception {
        // The flag is a one-element array because the listener lambda can only capture effectively
        // final locals. TestServer.waitFor idles the main looper so the filter results and the
        // listener run, and it fails if they never come.
        boolean[] done = {false};
        filter.filter(text, count -> done[0] = true);
        TestServer.waitFor(() -> done[0]);
        String ids = "";
        // Joins the ids in adapter order, so items 1 and 2 give "12" and an empty result gives an
        // empty string.
        for (int i = 0; i < adapter.getCount(); i++) ids += adapter.getItem(i).getId();
        return ids;
    }

    @Test
    public void mediaRowsHighlightQueryAndHearts() {
        int[][] hearts = {{R.drawable.ic_favorite_red_24dp, R.drawable.ic_favorite_border_red_24dp},
                {R.drawable.ic_favorite_white_24dp, R.drawable.ic_favorite_border_white_24dp}};
        // Index 0 is the light theme and 1 the dark theme; each selects one row of hearts, with
        // the filled heart first and the border heart second.
        for (int dark = 0; dark < 2; dark++) {
            MediaListAdapter adapter = new MediaListAdapter(activity, media, dark == 1);
            adapter.setQuery("2");
            adapter.setFavorites(Arrays.asList("1"));
            View row = adapter.getView(1, null, null);
            assertEquals(hearts[dark][1], image(row, R.id.FavoriteButton));
            assertEquals(R.color.grey_400, shadowOf(row.findViewById(R.id.MediaLogo).getBackground()).getCreatedFromResId());
            // Rebinding the highlighted row's view as position 0 checks that a recycled row loses
            // the grey background instead of keeping it.
            row = adapter.getView(0, row, null);
            assertEquals(hearts[dark][0], image(row, R.id.FavoriteButton));
            assertNull(row.findViewById(R.id.MediaLogo).getBackground());
            assertEquals(1, adapter.indexOfQuery());
        }
    }

    @Test
    public void mediaFiltersFoldTurkishIAndMatchExactTags() throws Exception {
        MediaListAdapter adapter = new MediaListAdapter(activity, media, false);
        assertEquals("1", ids(adapter, adapter.searchFilter(), "kisa"));
        assertEquals("2", ids(adapter, adapter.searchFilter(), "IZMIR"));
        adapter.reset();
        assertEquals(3, adapter.getCount());
        adapter.setFavorites(Arrays.asList("2", "3"));
        // Items 2 and 3 are favourites, yet only 3 is expected for "s", so the "Spor" in item 2's
        // tag field does not count for this filter.
        assertEquals("3", ids(adapter, adapter.favoritesFilter(), "s"));
        adapter.reset();
        // "Spor" matches inside item 1's "Haber|Spor" as well as item 2's tag, but the prefix
        // "Spo" matches nothing, so a tag must match as a whole.
        assertEquals("12", ids(adapter, adapter.tagFilter(), "Spor"));
        assertEquals("", ids(adapter, adapter.tagFilter(), "Spo"));
    }

    @Test
    public void categoryAndProviderRowsBind() {
        CategoryListAdapter list = new CategoryListAdapter(activity, Arrays.asList(new Category("1", "Haber", "", ""),
                new Category("2", "Spor", "", ""), new Category("", "Tümü", "", "")), false);
        // Only row 0 comes out unchecked, so the match is on row 0's id "1", and the name "Spor"
        // in the list excludes nothing.
        list.setExcludedNames(Arrays.asList("1", "Spor"));
        for (int i = 0; i < 3; i++) {
            View row = list.getView(i, null, null);
            View visibility = row.findViewById(R.id.VisibilityButton);
            assertEquals(i > 0, ((Checkable) visibility).isChecked());
            // Row 2 has an empty id, and both its toggle and its logo are expected INVISIBLE, not
            // GONE, so they keep their space in the layout.
            int shown = i == 2 ? View.INVISIBLE : View.VISIBLE;
            assertEquals(shown, visibility.getVisibility());
            assertEquals(shown, row.findViewById(R.id.CategoryLogo).getVisibility());
        }

        List<Category> spinner = Arrays.asList(new Category("0", "Fav", "", "favorites"));
        for (boolean dark : new boolean[]{false, true}) {
            assertEquals(dark ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_red_24dp,
                    image(new CategorySpinnerAdapter(activity, spinner, dark).getView(0, null, null), R.id.CategoryLogo));
        }

        View provider = new ProviderListAdapter(activity, Arrays.asList(new Provider("p1", "Bir", "http://a/1"),
                new Provider("p2", "İki", "http://a/2"))).getView(1, null, null);
        String shown = "";
        for (int id : new int[]{R.id.ProviderID, R.id.ProviderName, R.id.ProviderPrivacyPolicyUrl}) {
            shown += ((TextView) provider.findViewById(id)).getText() + " ";
        }
        assertEquals("p2 İki http://a/2 ", shown);
    }
}
