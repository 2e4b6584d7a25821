/*
 * Immutable holder that pairs a sign's display name with a drawable resource id and the URL of its
 * reading page.
 */
package app.list.adapter;

/**
 * A zodiac sign with its image and the page holding its daily reading.
 */
public class Horoscope {
    private final String name;
    /**
     * An Android resource id; Main passes it unchanged as the HoroscopeLogo extra.
     */
    private final int imageResId;
    private final String url;

    public Horoscope(String name, int imageResId, String url) {
        this.name = name;
        this.imageResId = imageResId;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getUrl() {
        return url;
    }
}
