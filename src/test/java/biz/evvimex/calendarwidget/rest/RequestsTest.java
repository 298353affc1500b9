/*
 * Runs GetFoldersRequest and FetchAppointmentsRequest against a local CalendarApiServer. @Before
 * fills the server, starts it, and saves its url and the token in shared prefs. The folder list
 * feeds the fetch, and submit().get() blocks until each result is ready. A failed request is
 * logged in a JSON array under calendarWidgetFailedRequests and returns the last good result.
 */
package biz.evvimex.calendarwidget.rest;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import calendarapi.CalendarApiServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private static final long DAY = 86400000L;
    /**
     * The fetch window runs from START to START + DAY. The server keeps instances whose start is
     * within it, both ends included.
     */
    private static final long START = 1_800_000_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarApiServer server = new CalendarApiServer("token");

    @Before
    public void signIn() throws Exception {
        server.addFolder("10", "Work", true, 5);
        server.addFolder("11", "Archive", false, 3);
        server.addLink("12", "Team", "zid-1", 7, true, "#8C3ECB");
        // Standup's second instance, at START + 3 days, falls outside the window. Archived is in
        // an unchecked folder, and Offsite, at START + DAY, is on the window's end.
        server.addAppointment("10", "1-1", "Standup", 900000, false, START + 3600000, START + 3 * DAY);
        server.addAppointment("11", "2-1", "Archived", 900000, false, START + 7200000);
        server.addAppointment("zid-1:7", "3-1", "Offsite", DAY, true, START + DAY);
        SharedPrefsUtils.putString(context, "apiUrl", server.start());
        SharedPrefsUtils.putString(context, "auth-token", "token");
    }

    private ArrayList<FolderModel> folders() throws Exception {
        return new GetFoldersRequest(context).submit().get();
    }

    /** Each appointment as "name colour instances" for the first two days from START. */
    private List<String> appointments(ArrayList<FolderModel> folders) throws Exception {
        return new FetchAppointmentsRequest(context, START, START + DAY, folders).submit().get().stream()
                .map(a -> a.name + " " + a.colorHash + " " + a.instanceData.size()).collect(Collectors.toList());
    }

    private int failedRequests() throws Exception {
        String failed = SharedPrefsUtils.getString(context, "calendarWidgetFailedRequests");
        // No saved list counts as zero failures.
        return failed == null ? 0 : new JSONArray(failed).length();
    }

    @Test
    public void checkedCalendarsAppointmentsComeInTheirColours() throws Exception {
        ArrayList<FolderModel> folders = folders();
        // Colour 5 becomes #e02c2c and colour 3 becomes #42a447, and the link's rgb is lowercased.
        // Archive is listed but unchecked, so its appointment is left out below.
        assertEquals(List.of("Work #e02c2c", "Archive #42a447", "Team #8c3ecb"),
                folders.stream().map(f -> f.name + " " + f.folderColor).collect(Collectors.toList()));
        assertEquals(List.of("Standup #e02c2c 1", "Offsite #8c3ecb 1"), appointments(folders));
        assertEquals(0, failedRequests());
        server.stop();
    }

    @Test
    public void failuresFallBackToTheLastResultAndAreRecorded() throws Exception {
        List<String> fetched = appointments(folders());

        // The wrong token gets a 401. Two folder calls and one fetch each fall back to the last
        // result and log one failure, which makes 3.
        SharedPrefsUtils.putString(context, "auth-token", "expired");
        assertEquals(3, folders().size());
        assertEquals(fetched, appointments(folders()));
        assertEquals(3, failedRequests());

        SharedPrefsUtils.putString(context, "auth-token", "token");
        // A stopped server fails the same three calls again, making 6 in total.
        server.stop();
        assertEquals(3, folders().size());
        assertEquals(fetched, appointments(folders()));
        assertEquals(6, failedRequests());
    }

    @Test
    public void noCheckedCalendarSendsNothingAndClearsTheLastResult() throws Exception {
        ArrayList<FolderModel> folders = folders();
        appointments(folders);
        server.stop();

        // With no folder checked, the fetch returns an empty list. It logs no failure even though
        // the server is down.
        folders.forEach(folder -> folder.flags = "");
        assertEquals(List.of(), appointments(folders));
        assertEquals(0, failedRequests());
        // The fresh folder call and fetch fail and fall back, and the fetch's last result is now
        // the empty one.
        assertEquals(List.of(), appointments(folders()));
    }
}
