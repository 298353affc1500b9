/*
 * Holds one calendar appointment as Gson builds it from a server search result, with the short
 * JSON keys mapped through SerializedName. getDate picks which date to show. It uses the date
 * given to the constructor when there is one. Otherwise, if instances exist, it parses utcDate as
 * yyyyMMdd, or falls back to the first instance's start time. Failing all of these, it uses the
 * current time.
 */
package biz.evvimex.calendarwidget.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Appointment {
	public String uid;
    public String utcDate;
    @SerializedName("invId")
    public String inviteId;
    public String colorHash;
    public String name;

    @SerializedName("dur")
    public long duration;

    public boolean allDay;

    @SerializedName("l")
    public String folderId;

    @SerializedName("inst")
    public ArrayList<InstanceData> instanceData;

    /**
     * Set only by the constructor; when it is null, getDate derives the date from the other fields
     * instead.
     */
    private final Date date;

    public Appointment(String uid, String colorHash, String name, Date date) {
        this.uid = uid;
        this.colorHash = colorHash;
        this.name = name;
        this.date = date;
    }

    public Date getDate() {
        if (date != null) {
            return date;
        }
        // utcDate is consulted only when there is at least one instance, so an appointment with a
        // utcDate but no instances falls through to the current time.
        if (instanceData != null && !instanceData.isEmpty()) {
            if (!TextUtils.isEmpty(utcDate)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                try {
                    return sdf.parse(utcDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // An empty or unparseable utcDate falls back to the first instance's start, which new
            // Date reads as epoch milliseconds.
            return new Date(instanceData.get(0).startTime);
        }
        return new Date();
    }

	public String getId() {
		// Never returns null: a missing invite id becomes an empty string.
		return inviteId == null ? "" : inviteId;
	}

    @Override
    public String toString() {
        return "uid: " + uid
                + ", utcDate: " + utcDate
                + ", invId: " + inviteId
                + ", colorHash: " + colorHash
                + ", name: " + name
                + ", date: " + date
                + ", duration: " + duration
                + ", allDay: " + allDay
                + ", folderId: " + folderId
                + ", instanceData: " + instanceData;
    }
}
