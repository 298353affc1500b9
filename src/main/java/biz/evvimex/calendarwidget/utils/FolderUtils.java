package biz.evvimex.calendarwidget.utils;

import android.text.TextUtils;

import biz.evvimex.calendarwidget.models.FolderModel;

import java.util.ArrayList;

public class FolderUtils {
    public static final String DEFAULT_COLOR = "#5896df";

    // The server's colour numbers, 0 (default) to 9, as "#rrggbb".
    private static final String[] COLORS = {
            DEFAULT_COLOR, "#1e7be1", "#00a9b9", "#42a447", "#8c3ecb",
            "#e02c2c", "#e1b800", "#e04da2", "#808080", "#f28b00"};

    /**
     * The folder's colour: its rgb value when that is a "#rrggbb" colour, else the colour of its
     * colour number, else the default colour.
     */
    public static String getColor(FolderModel folder) {
        if (folder.rgb != null && folder.rgb.matches("#[0-9a-fA-F]{6}")) {
            return folder.rgb.toLowerCase();
        }
        if (folder.color > 0 && folder.color < COLORS.length) {
            return COLORS[folder.color];
        }
        return DEFAULT_COLOR;
    }

    /**
     * The folderColor of the folder whose id is folderId. A shared calendar's appointments name
     * their folder as zid:rid, so a link answers to that too. Unknown folders get the default
     * colour.
     */
    public static String getFolderColorById(String folderId, ArrayList<FolderModel> folders) {
        if (folderId != null) {
            for (FolderModel folder : folders) {
                if (folderId.equals(folder.id) || folderId.equals(folder.zid + ":" + folder.rid)) {
                    return TextUtils.isEmpty(folder.folderColor) ? DEFAULT_COLOR : folder.folderColor;
                }
            }
        }
        return DEFAULT_COLOR;
    }
}
