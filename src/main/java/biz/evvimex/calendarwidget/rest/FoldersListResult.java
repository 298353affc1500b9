package biz.evvimex.calendarwidget.rest;

import biz.evvimex.calendarwidget.models.FolderModel;

import java.util.ArrayList;

// The /getFolderList response body: its first entry is the root folder, holding the calendars
// and the shared calendars.
class FoldersListResult {
    ArrayList<FolderModel> result;
}
