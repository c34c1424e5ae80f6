/*
 * Holds the app-wide constants: web-service endpoint names and the XML request bodies posted to
 * them, and numeric codes for request and response kinds, tabs, call types, backups and
 * notifications. It also holds validation patterns, preference keys with their defaults, and
 * shared date formats. The class is abstract and has only static members, so it is used by name
 * and cannot be instantiated directly. The model classes here read several of them: Field starts
 * its type at Field_TYPE_CUSTOM, LatestApplication defaults to DEVICE_ALL, and CallLog.compareTo
 * switches on the call-log sort constants and parses call times with
 * CALL_LOG_READ_DATE_TIME_FORMAT.
 */
package com.ellario.data;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract public class AppConstant {

	// Main Server Url
	public static final String MAIN_SERVER_URL = "https://www.studio.example/QuickContact/";

	// ***** WebServices ********

	// CrossAppAd Server URLs

	public static final String VERSION_LIST_URL = "getAvailableVersions.php";
	/**
	 * Like VERSION_LIST_URL above, these hold only a script name with no host, so a base URL has
	 * to be put in front of them before a request; SERVER_IMG_URL is the only absolute address in
	 * this block.
	 */
	public static final String FORGOT_PWD_URL = "forgetPassword.php";
	public static final String VERSION_DELETE_URL = "removeContactVersion1.php";
	public static final String VERSION_DOWNLOAD_URL = "getContactList1.php";
	public static final String SERVER_IMG_URL = "http://ads.example/crossappad";

	/**
	 * Request bodies are format patterns whose slots are filled in order: here user then pass.
	 * POST_FORGOT_PWD takes mobile then email, and POST_VERSION takes user, pass and then an
	 * integer version, because %d rejects a non-integer argument with an
	 * IllegalFormatConversionException.
	 */
	public static final String POST_VERSION_LIST = "<data><user>%s</user><pass>%s</pass></data>";
	public static final String POST_FORGOT_PWD = "<data><device>2</device><mobile>%s</mobile><email>%s</email></data>";
	public static final String POST_VERSION = "<data><device>2</device><user>%s</user><pass>%s</pass><version>%d</version></data>";

	/**
	 * MAIN_SERVER_URL already ends in a slash, so appending a path with no leading slash gives
	 * exactly one separator before the webservices folder.
	 */
	public static final String APP_LIST_URL = MAIN_SERVER_URL + "webservices/getapplist.php";
	public static final String APP_LIST_IMG_URL = MAIN_SERVER_URL;
	/**
	 * Takes a single language value; the response type is fixed to json inside the pattern itself.
	 */
	public static final String POST_APP_LIST = "<data><device>2</device><lang>%s</lang><type>json</type></data>";

	public static final String LATEST_APPLICATION_URL = "http://ads.example/crossappad/webservices/getlatestapp.php";
	/**
	 * Slots are filled with the application package name first and the language second.
	 */
	public static final String POST_LATEST_APPLICATION_REQ = "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>";

	// *****

	// App tag
	public static final String APP_TAG = "eContacts";

	// User credential keys
	public static final String kUserPassword = "userpassword";
	/**
	 * Key names under which credentials are stored; together with kUserPassword they must stay
	 * unchanged, or values already saved under the old names are no longer found.
	 */
	public static final String kUserMobile = "mobilenumber";

	// Http request types
	public enum HttpRequestType {

		/**
		 * Each request kind carries a fixed integer exposed through getValue, running 1 to 7;
		 * getValue returns 1 for LogInRequest, whereas ordinal() would return 0, so stored or
		 * compared numbers must come from getValue.
		 */
		LogInRequest(1), ForgotPwdRequest(2), VersionListRequest(3), VersionDownloadRequest(4), VersionDeleteRequest(
				5), AppListRequest(6), LatestApplicationRequest(7);

		private final int value;

		private HttpRequestType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// Http Response types
	public enum HTTPResponseCode {

		/**
		 * Response codes run from 0 for ServerError to 9 for NoLatestApplication; getValue and
		 * ordinal() coincide here only because the values start at 0 and rise by one, and only
		 * getValue is tied to the listed numbers.
		 */
		ServerError(0), Success(1), LoginError(2), InvalidInputError(3), AlreadyRegistered(4), NetworkError(5), InValidInputDetails(
				6), UpdateAvailable(7), UpdateNotAvailable(8), NoLatestApplication(9);

		private final int value;

		private HTTPResponseCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static final int TAB_CONTACTS = 0;
	public static final int TAB_CALL_LOGS = 1;
	public static final int TAB_BACKUP = 2;
	public static final int TAB_SETTINGS = 3;

	public static final String FIELD_SEPARATOR = ",";

	// Phone validation pattern
	public static final String PHONE_VALIDATION = "^[+]?[0-9]{10,13}$";
	// End

	// Sim type
	public static final String SIM1 = "1";
	public static final String SIM2 = "2";
	// End

	// Account types
	public static final int ALL_CONTACTS_ACCOUNT_ID = 0;
	/**
	 * ALL_CONTACTS_ACCOUNT_ID is 0 while ContactAccount starts its id at -1, so an account whose
	 * id was never set never equals the all-contacts id.
	 */
	public static final String ACCOUNT_NAME_PHONE = "PHONE";
	public static final String ACCOUNT_NAME_SIM1 = "SIM1";
	public static final String ACCOUNT_NAME_SIM2 = "SIM2";
	// End

	// Email validation pattern
	public static final String EMAIL_VALIDATION = "[a-zA-Z0-9._+-]+@[a-zA-Z0-9-]+\\..+[a-zA-Z]+";
	// End

	public static final String NULL_STRING = "";
	public static final String SPACE_CHARACTER = " ";
	/**
	 * SEPARATOR and IM_CHARACTER below are the same tilde, so text split on one is also split on
	 * the other.
	 */
	public static final String SEPARATOR = "~";
	public static final String COUNTRY_CODE_PREFIX = "+";
	public static final String CONTACT_CIRCLE_FIRST_LETTER_NO_NAME = "#";
	public static final String EMAIL_SUBJECT = "eContacts";
	public static final String VCF_EMAIL_SUBJECT = "eContacts VCF";

	public static final String CONTACT_GROUP_PHONE = "Phone";
	public static final String CONTACT_GROUP_ACCOUNT = "Account";
	public static final String CONTACT_GROUP_EMAIL = "Email";
	public static final String CONTACT_GROUP_WEBSITE = "Website";
	public static final String CONTACT_GROUP_IM = "IM";
	public static final String CONTACT_GROUP_ADDRESS = "Address";
	public static final String CONTACT_GROUP_EVENT = "Event";
	public static final String CONTACT_GROUP_RELATION = "Relation";
	public static final String CONTACT_GROUP_SIP = "SIP";

	/**
	 * In ascending order these indices run Account 1, Phone 2, Email 3 up to Other 10, which
	 * differs from the order of the group names above; Group.compareTo sorts ascending by index,
	 * so groups carrying these indices put Account first.
	 */
	public static final int INDEX_CONTACT_GROUP_PHONE = 2;
	public static final int INDEX_CONTACT_GROUP_ACCOUNT = 1;
	public static final int INDEX_CONTACT_GROUP_EMAIL = 3;
	public static final int INDEX_CONTACT_GROUP_WEBSITE = 4;
	public static final int INDEX_CONTACT_GROUP_IM = 5;
	public static final int INDEX_CONTACT_GROUP_ADDRESS = 6;
	public static final int INDEX_CONTACT_GROUP_EVENT = 7;
	public static final int INDEX_CONTACT_GROUP_RELATION = 8;
	public static final int INDEX_CONTACT_GROUP_SIP = 9;
	public static final int INDEX_CONTACT_GROUP_OTHER = 10;

	public static final int CONTACT_FIELD_TYPE_COUNT_MAX = 21;
	public static final String VCF_SIP_ADDRESS_TYPE = "Contact_SIPAddress";

	/**
	 * Field.setFieldType maps any type of 0 or below to this value, so a Field never holds a
	 * negative type.
	 */
	public static final int Field_TYPE_CUSTOM = 0;
	public static final int FIELD_IM_TYPE = 3;

	public static final String LBL_CUSTOM = "Custom";
	public static final String IM_CHARACTER = "~";

	public static final String DIR_NAME = "eContacts";
	public static final String BACKUP_DIR_NAME = "BackUp";
	public static final String IMAGE_DIR_NAME = "Images";
	public static final String BACKUP_FILE_NAME = "%s.vcf";
	/**
	 * This separator is two characters long, so a key joined with it cannot be split by searching
	 * for a single character.
	 */
	public static final String DUPLICATE_CONTACTS_KEY_SEPARATOR = "&&";
	public static final String CONTACT_IMAGE_NAME = "contact_img_%s";

	public static final String sqliteDBVersion = "sqliteDBVersion";
	public static final int defaultSQLiteDBVersion = 1;
	public static final int DB_VERSION = 3;
	public static final int VERSION_IOS = 1;
	public static final int VERSION_ANDROID = 2;

	public static final int MIN_DIGITS_PHONE_NUMBER = 7;

	// Shared Preference Keys
	public static final String kPreferenceDBVersion = "dbVersion";
	public static final String KEY_IS_SERVICE_TASK_FINISH = "isServiceFinish";
	public static final String KEY_IS_FROM_START_UP = "isFromStartUp";
	public static final String KEY_SHOULD_INFO_SHOW = "shouldInfoShow";
	public static final String KEY_NOTIFICATION_TYPE = "notificationType";
	public static final String isInitialBackUpReq = "isInitialBackUpReq";
	public static final String kLastCallLogId = "lastCallLogId";
	public static final String KEY_NO_OF_TIMES_APP_OPENED = "noOfTimesAppOpened";
	public static final String KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP = "noOfTimesAppOpenedForLatestApp";
	public static final String KEY_LATEST_APP_CONTENT = "latestAppContent";
	public static final String KEY_APP_VERSION_CONTENT = "appVersionContent";
	public static final String KEY_APP_LANG = "appLanguage";
	public static final String KEY_EXIT = "exit";
	/**
	 * A stored value of -1 cannot be told apart from having no stored call log id at all.
	 */
	public static final int kDefaultLastCallLogId = -1;
	public static final String DEFAULT_LATEST_APP_CONTENT = "";
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED = 0;
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP = 0;
	public static final int CONTACT_UPDATE_USAGES = 1;
	public static final boolean PRODUCTION_DEBUG = true;

	/**
	 * The hh patterns are 12-hour clocks that rely on the a marker to tell morning from afternoon.
	 * fileNameDateTimeFormat instead uses 24-hour HH with no separators and yields a 14-digit run
	 * ordered day, month, year, hour, minute, second.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a",
			Locale.getDefault());
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	public static final SimpleDateFormat backUpDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a",
			Locale.getDefault());
	public static final SimpleDateFormat fileNameDateTimeFormat = new SimpleDateFormat("ddMMyyyyHHmmss",
			Locale.getDefault());
	public static final SimpleDateFormat VERSION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	/**
	 * Unlike the formats above, these two take no Locale argument and so use the default locale.
	 * MMM month names depend on the locale, so call times must be written under the locale they
	 * are parsed with. CALL_LOG_OLD_DATE_TIME_FORMAT has no year field, so a parsed value gets the
	 * year 1970.
	 */
	public static final SimpleDateFormat CALL_LOG_READ_DATE_TIME_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm");

	public static final SimpleDateFormat CALL_LOG_OLD_DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd HH:mm");
	/**
	 * These two defaults are not final, unlike the constants around them, so any code can reassign
	 * them at runtime.
	 */
	public static boolean DEF_SHOULD_INFO_SHOW = true;
	public static boolean DEF_INITIAL_BACKUP_REQ = true;
	public static final String KEY_URL = "url";
	public static final String KEY_POSITION = "position";
	public static final String KEY_TITLE = "title";
	public static final String KEY_PATH = "path";

	public static final String FIELD_TYPE = "FIELDTYPE";
	public static final String PARAM_TYPE = "TYPE";
	public static final String KEY_ID = "id";
	public static final String KEY_FINISH = "isFinish";
	/**
	 * Call type codes run 1 to 3; CallLog starts callType at -1, outside this range, until one is
	 * set.
	 */
	public static final int CALL_TYPE_INCOMING = 1;
	public static final int CALL_TYPE_OUTGOING = 2;
	public static final int CALL_TYPE_MISSED = 3;

	// Log file constants
	public static final boolean FILE_DEBUG = true;

	// Call logs read sorting constants
	public static final int CALL_LOGS_SORT_ON_DATE = 1;
	public static final int CALL_LOGS_SORT_ON_NUMBER = 2;
	public static final int CALL_LOGS_SORT_ON_ID = 3;
	public static final int NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG = 3;
	public static final int NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG = 5;

	// Show Rate dialog constants
	public static final int SHOW_DIALOG_NEVER = -1;

	// Device types for application list web service
	public static final int DEVICE_TABLETS = 1;
	/**
	 * DEVICE_ALL is the type a LatestApplication starts with.
	 */
	public static final int DEVICE_PHONES = 2;
	public static final int DEVICE_ALL = 3;

	// Notification types
	public static final int NOTIFICATION_EXPORT_PHONE_BOOK_CONTACTS = 1;
	public static final int NOTIFICATION_EXPORT_SERVER_CONTACTS = 2;
	public static final int NOTIFICATION_IMPORT_PHONE_BOOK_CONTACTS = 3;
	public static final int NOTIFICATION_IMPORT_SERVER_CONTACTS = 4;

	// Version notification constants.
	public static final int NORMAL_UPDATE = 1;
	public static final int FORCED_UPDATE = 2;

	// Backup types constants.
	public static final int INITIAL_BACKUP = 1;
	public static final int FULL_BACKUP = 2;
	public static final int MERGE_BACKUP = 3;
	public static final int SERVER_BACKUP = 4;

	public static final long DEFAULT_DELAY = 500L;
	public static final long SPLASH_SCREEN_TIMEOUT = 1000L;

	public static final long BACKUP_SCREEN_CIRCLE_ANIMATION_TIME = 750L;

}
