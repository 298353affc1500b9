/*
 * Maps one expanded occurrence of an appointment: its start time from key "s" and a UTC date from
 * "ridZ".
 */
package biz.evvimex.calendarwidget.models;

import com.google.gson.annotations.SerializedName;

public class InstanceData {
    @SerializedName("s")
    public long startTime;

    @SerializedName("ridZ")
    public String utcDate;

    @Override
    public String toString() {
        return "startTime: " + startTime + ", utcDate: " + utcDate;
    }
}
