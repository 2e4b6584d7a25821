/*
 * Immutable record of one schedule slot; the hour stays as the text supplied, and the live flag is
 * fixed at construction.
 */
package app.list.adapter;

/**
 * One program of a day's schedule; live marks the one airing now.
 */
public class ProgramItem {
    private final String hour;
    private final String name;
    private final boolean live;

    public ProgramItem(String hour, String name, boolean live) {
        this.hour = hour;
        this.name = name;
        this.live = live;
    }

    public String getHour() {
        return hour;
    }

    public String getName() {
        return name;
    }

    public boolean isLive() {
        return live;
    }
}
