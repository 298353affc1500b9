/*
 * Collects public static final constants shared across the widget code: an item limit of 30,
 * one-letter attachment and unread markers, a sort value, a default folder id, and a set of key
 * names.
 */
package biz.evvimex.mailwidget.utils;

public class Consts {
    public static final int ITEMS_LIMIT = 30;
    public static final String ATTACHMENT_MARKER = "a";
    public static final String UNREAD_MARKER = "u";
    public static final String SORT_BY_DATE_DESC = "dateDesc";

    /**
     * The default folder id is a string, not an int, so it matches other string-valued parameters.
     */
    public static final String FOLDER_ID_DEFAULT_VALUE = "2";
    public static final String OFFLINE_MESSAGES_PARAM = "offlineMessagesParam";
    public static final String OFFLINE_UNREAD_PARAM = "offlineUnreadParam";
    public static final String AUTH_TOKEN = "auth-token";
    public static final String SORT_BY_PARAM = "sortByParam";
    public static final String CONTENT_TYPE_PARAM = "contentTypeParam";
    public static final String CONTENT_TYPE_MESSAGE = "message";
    public static final String FOLDER_ID_PARAM = "folderIdParam";
    public static final String API_URL = "apiUrl";

}
