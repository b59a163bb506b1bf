/*
 * Mutable holder for one alarm, mirroring the columns of the ALARM table: id, time of day as hour,
 * minute and second, and enabled, repeating, selected and temp flags. Repeat days are kept as an
 * array of "1"/"0" strings. isDay reads that array by index and setDay writes it by index, so
 * setDaysRepeating must be called before either.
 */
package com.weldeno.bikefinder.mobile.alarm;

public class Alarm {
    private Long alarmId;
    private int hour;
    private int minute;
    private int second;
    private boolean enabled;
    private boolean repeating;
    private boolean selected;
    private boolean temp;
    /**
     * One string per day, "1" for a repeat day; it stays null until setDaysRepeating is called.
     */
    private String[] daysRepeating;

    /**
     * Seven "0" entries, so no day repeats. It is one static array, and every alarm given it
     * through setDaysRepeating shares it.
     */
    public static final String[] DEFAULT_DAYS = new String[] {"0","0","0","0","0","0","0"};

    public Alarm() {

    }

    public Long getAlarmId() {
        return alarmId;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * day indexes the array directly. With seven-entry arrays the valid range is 0 to 6, and any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    public void setDay(int day, boolean value) {
        this.daysRepeating[day] = value ? "1" : "0";
    }

    public void setAlarmId(Long id) {
        this.alarmId = id;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later setDay calls write into it.
     */
    public void setDaysRepeating(String[] daysRepeating) { this.daysRepeating = daysRepeating; }

    public int getHour() {
        return this.hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public int getMinute() {
        return this.minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getSecond() {
        return this.second;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    /**
     * True only for exactly "1"; with DEFAULT_DAYS every index returns false.
     */
    public boolean isDay(int day) {
        return daysRepeating[day].equals("1");
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isRepeating() {
        return this.repeating;
    }

    public String[] getDaysRepeating() {
        return this.daysRepeating;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isTemp() { return this.temp; }
}
