/*
 * Immutable row for the now-playing list: a channel's number, name and logo, plus the current
 * program's name, start, end and duration. Main.openSchedule reads only the number and name from
 * it.
 */
package app.list.adapter;

/**
 * A channel with the program it is airing now.
 */
public class ScheduleItem {
    private final String number;
    private final String name;
    private final String logoUrl;
    private final String contentName;
    /**
     * Times and duration are kept as the supplied text; nothing here parses or orders them.
     */
    private final String startTime;
    private final String endTime;
    private final String duration;

    public ScheduleItem(String number, String name, String logoUrl, String contentName, String startTime, String endTime, String duration) {
        this.number = number;
        this.name = name;
        this.logoUrl = logoUrl;
        this.contentName = contentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getContentName() {
        return contentName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getDuration() {
        return duration;
    }
}
