/*
 * Collects the app's shared fixed values in one interface: intent and preference key strings,
 * broadcast action names, numeric codes for chat statuses, message, user and task types, request
 * ids, sizes, delays and bit flags. Interface fields are implicitly public static final, so any
 * class can read them as Constants.X or inherit them by implementing the interface, which also
 * brings in the members of BuildConstants. Most values are constant expressions that Java inlines
 * into the classes that use them, so a change takes effect only after those classes are
 * recompiled. Within each name-prefix group the numeric codes are distinct, so they can be told
 * apart with ==.
 */
package kz.prilano.VTalk;

import android.net.Uri;

import kz.prilano.VTalk.core.BuildConstants;

public interface Constants extends BuildConstants {

    /**
     * Code that reads Constants.DEBUG gets true whatever the generated BuildConfig.DEBUG says, and
     * that one is false in this build.
     */
    boolean DEBUG = true;
    boolean DEBUG_FILE = false;

    /**
     * CONTENT_URI below is built from this authority, so it must match the authority the content
     * provider is registered under for resolver calls on that URI to reach it.
     */
    String AUTHORITY = "kz.prilano.VTalk.Sync.VtalkContentProvider";

    Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + "ban_users");

    /**
     * Uses Android's vnd.android.cursor.dir MIME prefix, the form for a cursor of zero or more
     * rows, with the same ban_users segment as CONTENT_URI.
     */
    String BAN_USERS_TYPE = "vnd.android.cursor.dir/vnd.VtalkContentProvider."
            + "ban_users";

    String TO = "to";
    String USER = "user";
    String TIMER_STATUS = "timerStatus";
    String ROOM = "room";
    String CONTACT = "Contact";
    String SECRET = "secret";
    String CONNECTION_RESOURCE = "vtalk";

    int SCROLL_TYPE_USER = 0;
    int SCROLL_TYPE_ITEM = 1;
    int SCROLL_TYPE_MY_LOCATION = 2;
    int SCROLL_TYPE_ZOOM = 3;

    int HELP_DIALOG = 3;
    int ADD_CONTACT = 1;
    int MODIFY_MESSAGE_TIMEOUT = 600000; // 10 минут

    int PERMISSION_INITIAL = 12;
    int PERMISSION_MAP_REQUEST = 13;//GPS
    int PERMISSION_CAMERA_REQUEST = 14;// for profile camera
    int PERMISSION_CHAT_CAMERA_REQUEST = 15;// for chat camera
    int PERMISSION_AUDIO_REQUEST = 16;
    int PERMISSION_CONTACT_REQUEST = 17;// for contacts
    int PERMISSION_GALLERY_REQUEST = 18;// for gallery

    /**
     * Activity action
     */
    String AA_OPEN = "open";
    /**
     * These action values, like the category and label values below, are Russian text rather than
     * identifiers, so anything that stores or compares them sees the exact wording.
     */
    String AA_BACKGROUND = "Фон";
    String AA_THEME = "Тема";
    String AA_LANGUAGE = "Язык";
    String AA_SMILE = "Смайл";
    String AA_STICKER = "Стикер";

    /**
     * Activity category
     */
    String ACAT_UI = "ui";
    String ACAT_MAIN = "Главное меню";
    String ACAT_CHAT = "Чат";
    String ACAT_SETTINGS = "Настройки";
    String ACAT_INFO = "Инфо о контакте";
    String ACAT_GROUP_INFO = "Инфо о Группе";
    String ACAT_EDIT_INFO = "Изменение инфо";
    String ACAT_CHOOSE = "Выбор";

    String ACAT_CONTACTS_TAB = "Вкладка Контакты";
    String ACAT_CHATS_TAB = "Вкладка Диалоги";
    String ACAT_GROUP_TAB = "Вкладка Группы";
    String ACAT_BRO_TAB = "Вкладка Рассылки";
    String ACAT_NEWS_TAB = "Вкладка Новости";

    /**
     * Activity label
     */
    String AL_OWN_BACKGROUND = "Свое изображение";

    /**
     * App ids are not in declaration order: VTALK is 1, ITYS 2, SIGNAL 3 and RUTA 4.
     */
    int APP_ITYS = 2;
    int APP_VTALK = 1;
    int APP_RUTA = 4;
    int APP_SIGNAL = 3;

    int THEME_GOLD = 0;
    int THEME_BLUE = 1;

    int CHAT_STATUS_ASK = 1;
    int CHAT_STATUS_REJECTED = 2;
    int CHAT_STATUS_IN_PROGRESS = 3;
    int CHAT_STATUS_CONFIRMED = 4;
    int CHAT_STATUS_SENDED = 5;
    int CHAT_STATUS_READ = 6;
    int CHAT_STATUS_GCM = 7;
    int CHAT_STATUS_VIEWED = 8;

    /**
     * Content types skip 9: PREVIEW is 10, and SYSTEM, DELETED and MODIFIED follow as 11 to 13.
     */
    int CHAT_TYPE_TEXT = 1;
    int CHAT_TYPE_FILE = 2;
    int CHAT_TYPE_PIC = 3;
    int CHAT_TYPE_AUDIO = 4;
    int CHAT_TYPE_VIDEO = 5;
    int CHAT_TYPE_CONTACT = 6;
    int CHAT_TYPE_MEME = 7;
    int CHAT_TYPE_GEOPOS = 8;
    int CHAT_TYPE_PREVIEW = 10;
    int CHAT_TYPE_SYSTEM = 11;
    int CHAT_TYPE_DELETED = 12;
    int CHAT_TYPE_MODIFIED = 13;

    /**
     * Page sizes differ per list: 30 here, 20 for search results, and RSS_LIMIT is 10.
     */
    int CHAT_PAGE_SIZE = 30;
    int CHAT_LOCK_TIMEOUT_DEFAULT = 30;

    int RSS_REQUEST_CODE = 88;

    /**
     * RSS constants
     */
    String RSS_SAVED_ID_LIST = "selectedIdRss";
    String RSS_SAVED_LIST = "selectedRss";
    int RSS_LIMIT = 10;

    int SEARCH_RESULTS_PAGE_SIZE = 20;

    int PACKET_TIMEOUT = 60000; // 1 минута

    int FILE_PACKET_SIZE = 4096;
    String PARAM_USER = "User";
    String PARAM_GROUP = "Filegroup";
    String PARAM_REPLY_TO = "Replyto";
    String PARAM_MSG_ID = "Msgid";
    String PARAM_FILE_TYPE = "Filetype";
    String PARAM_FILE_NAME = "Filename";
    String PARAM_FILE_SIZE = "Filesize";
    String PARAM_ASPECT_R = "Aspectr";
    String PARAM_TO = "To";

    String SUCC = "succ";
    String FILE_NAME = "fileName";
    int FILE_TIMEOUT = 30000;
    String CHAT_ID = "fileChatId";
    String MSG_TYPE = "msg_type";
    String MSG_TEXT = "msg_text";
    String MSG_PACKET_ID = "packetId";

    /**
     * Three consecutive, distinct ids from 11212 to 11214.
     */
    int FOREGROUND_SEND_ID = 11212;
    int FOREGROUND_RECEIVE_ID = 11213;
    int FOREGROUND_MAIN_ID = 11214;


    String GCM_MESSAGE = "gcmMessage";

    String CHAT_STATE = "chatState";

    /**
     * Presence constants
     */
    int PRESENCE_AVAILABLE = 1;
    int PRESENCE_UNAVAILABLE = 0;
    int PRESENCE_CHAT = 2;
    int PRESENCE_AWAY = 3;
    int PRESENCE_XA = 4;
    int PRESENCE_DND = 5;

    /**
     * AVATAR is 3, placed between AVATAR_W (2) and AVATAR_M (4), so the six avatar codes cover 1
     * to 6 with no repeats.
     */
    int AVATAR = 3;
    int AVATAR_NONE = 1;
    int AVATAR_W = 2;
    int AVATAR_M = 4;
    int AVATAR_NONE_GROUP = 5;
    int AVATAR_LOCAL = 6;

    int FILE_EXPLORER_DETAILS = 1;
    int FILE_EXPLORER_GALLERY = 2;

    /**
     * Every action string is prefixed with the package name kz.prilano.VTalk.
     */
    String BROADCAST_LOCK_TIMER = "kz.prilano.VTalk.onReceiveLockTimer";
    String BROADCAST_REGISTER = "kz.prilano.VTalk.onReceiveRegister";
    String BROADCAST_CONTACTS = "kz.prilano.VTalk.onReceiveContacts";
    String BROADCAST_REFRESH_CONTACTS = "kz.prilano.VTalk.onReceiveRefreshContacts";
    String BROADCAST_NEWS = "kz.prilano.VTalk.onReceiveNews";
    String BROADCAST_GROUP = "kz.prilano.VTalk.onReceiveGroup";
    /**
     * The name says contacts change but the value ends in onReceivePresence; code that uses this
     * field on both sides agrees either way, while code matching the literal must use the value.
     */
    String BROADCAST_CONTACTS_CHANGE = "kz.prilano.VTalk.onReceivePresence";
    String BROADCAST_USER_DATA = "kz.prilano.VTalk.onReceiveUserData";
    String BROADCAST_CHAT_MESSAGE = "kz.prilano.VTalk.onReceiveMessage";
    String BROADCAST_CHAT_STATE = "kz.prilano.VTalk.onReceiveChatState";
    String BROADCAST_USER_STATUS = "kz.prilano.VTalk.onReceiveUserStatus";

    String GROUP_CONTACT_MODE = "groupContactMode";
    int GROUP_CONTACT_ADD = 1;
    int GROUP_CONTACT_GET = 2;
    int GROUP_CONTACT_DEL = 3;

    String USER_DATA_MODE = "userDataMode";
    int USER_DATA_NORMAL = 1;
    int USER_DATA_GROUP_CREATE = 2;
    int USER_DATA_GROUP_MODIFY = 3;

    String SET_TAB = "settab";


    String CALL_DIRECTION = "callDirection";

    String LAST_ACTIVITY = "lastActivity";
    String TASK = "task";
    String USER_ID = "userId";
    String PHONE_NUMBER = "phoneNumber";
    String CONTACT_ID = "contactId";
    /**
     * Name and value differ: PHONE holds phoneServerError.
     */
    String PHONE = "phoneServerError";
    String QR_DATA = "qrData";
    String LOGIN_STATUS = "loginStatus";

    String VCARD_AVATAR_TYPE = "avatarType";
    String VCARD_AVATAR_CRC = "avatarCrc";
    String THUMB = ".thumb";

    String NEWS_OFFSET = "newsOffset";
    String BUSY = "busy";
    String RESTART = "restart";
    String PATH = "path";
    String IS_BROADCAST = "isBroadcast";
    String FIRST_RUN = "firstRun";
    String FIRST_TIME_FLAG = "wasSelectedBefore1";
    String SKIP = "skip";

    /**
     * With a 5000 timer and a 20000 timeout, four timer periods fit in one user ping timeout.
     */
    int PING_USER_TIMEOUT = 20000;//сколько ждем, если не пришел ping response
    int PING_USER_TIMER = 5000;//таймер для пинга
    int PING_SERVER_TIMEOUT = 20000; //сколько проверяем если не пришел ответ от сервера

    /**
     * Forty attempts spaced by 500 add up to 20000, equal to CHECK_CONNECTION_TIMEOUT and the ping
     * timeouts.
     */
    int ROSTER_ATTEMPTS = 40;
    int ROSTER_DELAY = 500;

    String MESSAGE_STATUS = "msgStatus";

    /**
     * Evaluates to 104,857,600 (100 × 1024 × 1024), well within int range.
     */
    int MAX_FILE_SIZE = 1024 * 100 * 1024;
    int CHECK_CONNECTION_TIMEOUT = 20000;

    int USER_TYPE_NORMAL = 1;
    int USER_TYPE_GROUP = 2;
    int USER_TYPE_GROUP_ADMIN = 3;
    int USER_TYPE_BROADCAST = 4;
    int USER_TYPE_GROUP_LEFT = 5;
    String SIZE = "size";

    /**
     * Message kinds skip 2.
     */
    int MSG_TYPE_NORMAL = 1;
    int MSG_TYPE_UPDATE = 3;
    int MSG_TYPE_DELETE = 4;
    int MSG_TYPE_MODIFY = 5;

    //dialog
    String POS = "pos";
    int DIALOG_TYPE_ADD_USER = 1;
    int DIALOG_TYPE_ADD_CRYPT = 2;

    String PIC = "pic";

    String VISIBILITY = "visibility";
    int VISIBILITY_VISIBLE = 1;
    int VISIBILITY_INVISIBLE = 2;
    int VISIBILITY_BLOCKED = 3;
    String STOP = "stop";
    String COUNTRY_ITEM = "countryItem";
    String CHAT_ITEM = "chatItem";
    String SELECT_BACKGROUND = "selectBackground";
    String FROM_CAMERA = "fromCamera";
    String PHOTO_URI = "photoUri";
    String AUTH_NAMESPACE = "urn:xmpp:auth";
    String AUTH_ELEMENT = "query";
    String COMPRESS = "compress";
    String ENABLED = "enabled";

    String FEEDBACK_MESSAGE = "feedback_message";

    String DELETE = "delete";
    String LOCAL = "local";
    int CONVERSATION_OPENED = 2;
    int CONVERSATION_CLOSED = 1;

    int CRYPT_ENABLED = 2;
    int CRYPT_DISABLED = 1;

    long BOTTOM_ANIMATION_DURATION = 200L;

    String FROM_NOTIFICATION = "from_notification";

    String PREF_MOB_LIMIT_SIZE = "mob_limit";
    String PREF_WIFI_LIMIT_SIZE = "wifi_limit";
    String PREF_AUTOLOAD = "autoload";

    /**
     * Each autoload option is one bit of a single int: bits 0 to 3 for mobile and bits 4 to 7 for
     * Wi-Fi, so an option is tested with (value & FLAG) != 0 and all eight fit in the low byte.
     */
    int MOB_PHOTO_LOAD = 1 << 0;
    int MOB_VIDEO_LOAD = 1 << 1;
    int MOB_FILES_LOAD = 1 << 2;
    int MOB_LIMIT_LOAD = 1 << 3;

    int WIFI_PHOTO_LOAD = 1 << 4;
    int WIFI_VIDEO_LOAD = 1 << 5;
    int WIFI_FILES_LOAD = 1 << 6;
    int WIFI_LIMIT_LOAD = 1 << 7;


    /**
     * Equals 1 + 8 + 16 + 32 + 64 = 121: mobile photo and limit plus Wi-Fi photo, video and files,
     * while MOB_VIDEO_LOAD (2), MOB_FILES_LOAD (4) and WIFI_LIMIT_LOAD (128) stay off.
     */
    int AUTOLOAD_DEFAULT_SETTINGS = MOB_PHOTO_LOAD |
            MOB_LIMIT_LOAD | WIFI_PHOTO_LOAD | WIFI_VIDEO_LOAD | WIFI_FILES_LOAD;

    /**
     * Task codes are distinct but not contiguous; 3 to 10, 12 to 15, 17, 24 and 39 are not used
     * here, so a new task needs a value not listed below.
     */
    int TASK_LOGIN = 1;
    int TASK_SEND_MESSAGE = 2;
    int TASK_SYNC_ROSTER = 11;
    int TASK_SCAN_BOOK = 16;
    int TASK_SET_STATUS = 18;
    int TASK_REGISTER_TEL = 19;
    int TASK_REGISTER_TEL_SECRET = 20;
    int TASK_SET_USER_DATA = 21;
    int TASK_GET_USER_DATA = 22;
    int TASK_TIMER = 23;
    int TASK_GET_OFFLINE = 25;
    int TASK_CREATE_GROUP = 26;
    int TASK_ADD_GROUP_USER = 27;
    int TASK_DELETE_GROUP = 28;
    int TASK_GET_USERS_FROM_GROUP = 29;
    int TASK_DEL_GROUP_USER = 30;
    int TASK_DEL_GROUP_SELF = 31;
    int TASK_MODIFY_GROUP = 32;
    int TASK_GET_ALL_GROUPS = 33;
    int TASK_GET_LAST_ACTIVE = 34;
    int TASK_TIMER_PING_USER = 35;
    int TASK_GET_NEWS = 36;
    int TASK_LOAD_AVATAR = 37;
    int TASK_TIMER_PING_SERVER = 38;
    int TASK_SEND_EXIT = 40;
    int TASK_SEND_ENTER = 41;
    int TASK_CHAT_STATE = 42;
    int TASK_SEND_READ_STATUS = 43;
    int TASK_SEND_VIEWED_STATUS = 44;
    int TASK_TIMER_PING_GROUP_USERS = 45;
    int TASK_GCM_REGISTER = 46;
    int TASK_SEND_FEEDBACK = 47;
    int TASK_GCM_RECEIVE = 48;
    int TASK_SAVE_GROUP_AVA = 49;
    int TASK_UPDATE_USER = 50;
    int TASK_BLOCK_USER = 51;
    int TASK_UNBLOCK_USER = 52;
    int TASK_SINGLE_UPDATE_USER_DATA = 53;
    int TASK_USER_UPDATED = 54;
    int TASK_GET_RSS_LIST = 55;
    int TASK_GET_NEWS_UPDATE = 56;
    int TASK_SEND_DELETE_MESSAGE_REQUEST = 57;
    int TASK_SEND_MODIFY_MESSAGE_REQUEST = 58;
    int TASK_SET_USER_ADMIN = 59;
    int TASK_UNSET_USER_ADMIN = 60;
    int TASK_CALL = 61;
    int TASK_CALL_DISMISS = 62;
    int TASK_CALL_ACCEPT = 63;
    int TASK_LOAD_USER = 64;

    /**
     * IQ codes are listed out of order; by their names, request and reply pairs sit on adjacent
     * values, such as 101 and 102 or 103 and 104.
     */
    int IQ_TEL = 102;
    int IQ_TEL_REQ = 101;
    int IQ_CREATE_USER_RESPONSE = 2;
    int IQ_SEARCH_RESPONSE = 8;
    int IQ_ERROR_RESPONSE = 5;
    int IQ_GET_USERNAME_RESPONSE = 10;
    int IQ_GET_XMPP_LOGIN_RESPONSE = 12;
    int IQ_TEL_SECRET = 104;
    int IQ_TEL_SECRET_REQ = 103;
    int IQ_TEL_PHONE_BOOK_REQ = 105;
    int IQ_GET_PHONEBOOK_RESPONSE = 106;
    int IQ_OFFLINE_REQ = 107;
    int IQ_OFFLINE = 108;

    int PICK_CONTACT = 2;

    /**
     * LANG_KZ holds kk, the ISO 639-1 code for Kazakh, not the country code kz.
     */
    String LANG_UK = "uk";
    String LANG_RU = "ru";
    String LANG_KZ = "kk";
    String LANG_EN = "en";


}
