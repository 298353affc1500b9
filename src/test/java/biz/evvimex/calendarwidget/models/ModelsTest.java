/*
 * Checks two model rules. Appointment.getDate takes its own date if given. Otherwise it parses
 * utcDate as yyyyMMdd, falls back to the first instance's start when that fails, and with nothing
 * at all gives the time of the call. FolderModel.isChecked is true only when '#' is among its
 * flags.
 */
package biz.evvimex.calendarwidget.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void appointmentDatePrefersItsDateThenUtcDateThenFirstInstance() {
        Date date = new Date(1_000_000L);
        assertEquals(date, new Appointment("u", "#000000", "a", date).getDate());

        Appointment fromServer = new Appointment("u", "#000000", "a", null);
        // Taken before getDate, so a result no earlier than this shows the current time was used.
        long before = System.currentTimeMillis();
        assertTrue(fromServer.getDate().getTime() >= before);

        InstanceData instance = new InstanceData();
        instance.startTime = 2_000_000L;
        fromServer.instanceData = new ArrayList<>();
        fromServer.instanceData.add(instance);
        fromServer.utcDate = "20270105";
        // "20270105" is read as local midnight on January 5, 2027, where month 0 is January.
        assertEquals(new GregorianCalendar(2027, 0, 5).getTime(), fromServer.getDate());
        fromServer.utcDate = "not a date";
        // An unreadable or empty utcDate falls back to the first instance's start, 2_000_000 ms.
        assertEquals(new Date(2_000_000L), fromServer.getDate());
        fromServer.utcDate = "";
        assertEquals(new Date(2_000_000L), fromServer.getDate());
    }

    @Test
    public void folderIsCheckedOnlyWithTheHashFlag() {
        FolderModel folder = new FolderModel();
        assertFalse(folder.isChecked());
        folder.flags = "";
        assertFalse(folder.isChecked());
        folder.flags = "i";
        assertFalse(folder.isChecked());
        folder.flags = "i#";
        assertTrue(folder.isChecked());
    }
}
