/*
 * Package-private holder for the parsed appointments list; its field starts out null.
 */
package biz.evvimex.calendarwidget.rest;

import biz.evvimex.calendarwidget.models.Appointment;

import java.util.ArrayList;

// The /searchRequest response body.
class AppointmentsResult {
    ArrayList<Appointment> appointments;
}
