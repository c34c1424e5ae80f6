/*
 * Turns web-service responses into model objects and records each outcome in the shared
 * ApplicationData singleton. The version list, plain result and contacts download responses are
 * XML, read as text with XMLManualParser; the app list and latest-app responses are JSON, read
 * with org.json. Every parser reads the "code" value, uses it as a position in
 * HTTPResponseCode.values() and stores that constant; an empty response sets ServerError. Callers
 * pass their own lists typed as Object, which are filled in place, and then read the result code
 * from ApplicationData. The two DOM helpers at the top work on org.w3c.dom nodes and are not used
 * by the parsers.
 */
package com.ellario.parser;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.Field;
import com.ellario.data.Group;
import com.ellario.data.LPSApplication;
import com.ellario.data.Version;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsing Methods for parsing response of web service.
 * 
 */
public final class ParseManager {

	/**
	 * Tag names searched in the XML responses by XMLManualParser. Several share a spelling with
	 * the JSON keys below, such as "id", "version" and "url".
	 */
	private static final String TAG_VERSION = "version";
	private static final String TAG_ID = "id";
	private static final String TAG_DATE = "date";
	private static final String TAG_TYPE = "type";
	private static final String TAG_CODE = "code";
	private static final String TAG_CONTACT = "contact";
	private static final String TAG_FIRSTNAME = "firstname";
	private static final String TAG_LASTNAME = "lastname";
	private static final String TAG_NICKNAME = "nickname";
	private static final String TAG_JOBTITLE = "jobtitle";
	private static final String TAG_ORGANIZATION = "organization";
	private static final String TAG_GROUPS = "groups";
	private static final String TAG_GROUP = "group";
	private static final String TAG_FIELDS = "fields";
	private static final String TAG_FIELD = "field";
	private static final String TAG_KEY = "key";
	private static final String TAG_VALUE = "value";
	private static final String TAG_IS_DATE = "isdate";
	private static final String TAG_NAME = "name";
	private static final String TAG_CONTACT_COUNT = "totalcontacts";
	private static final String TAG_URL = "url";
	// for multiple applications.
	private static final String TAG_LPS_APP_LIST = "applist";
	/**
	 * Keys of each object in the "applist" array read by parseAppListResponse.
	 */
	private static final String TAG_LPS_APP_ID = "id";
	private static final String TAG_LPS_APP_TITLE = "title";
	private static final String TAG_LPS_APP_DESC = "desc";
	private static final String TAG_LPS_APP_URL = "url";
	private static final String TAG_LPS_APP_PKG = "package";
	private static final String TAG_LPS_APP_ICON = "icon_image";

	/**
	 * Keys of the single JSON object read by parseLatestApplicationResponse. The value under
	 * "appPkgName" is kept as the store string.
	 */
	private static final String TAG_APP_TYPE = "appType";
	private static final String TAG_APP_STORE_URL = "appPkgName";
	private static final String TAG_APP_IMG_URL = "appImgUrl";
	private static final String TAG_APP_VERSION = "version";

	/**
	 * Returns the value of the node's first child, so an element holding text yields that text,
	 * and a node with no children yields "". Per DOM, an element child has a null node value.
	 */
	public static String getNodeFinalValue(Node node) {
		String value = "";
		if (node.getChildNodes().getLength() > 0)
			value = node.getChildNodes().item(0).getNodeValue();
		return value;
	}

	/**
	 * Searches all descendants with the given tag name, takes the first match in document order
	 * and returns the value of its first child. For <a><b>x</b></a> and tag "b" the result is "x";
	 * with no match it is "".
	 */
	public static String getValueForNode(Element node, String tag) {

		String value = "";

		NodeList tagList = node.getElementsByTagName(tag);
		if (tagList.getLength() > 0) {
			value = tagList.item(0).getFirstChild().getNodeValue();
		}

		return value;
	}

	/**
	 * This method Parse Version Response.
	 * 
	 * @param response
	 * @param tmpVersions
	 */
	public static void parseVersionResponse(String response, Object tmpVersions) {

		// The caller's list doubles as the output. It is cleared only when the code is Success, so
		// for any other code it keeps its earlier contents.
		ArrayList<Version> contentList = (ArrayList<Version>) tmpVersions;

		ApplicationData appData = ApplicationData.getSharedInstance();

		String code = XMLManualParser.getTagValue(TAG_CODE, response);

		if (response.length() > 0 && code.length() > 0) {

			// The code text is parsed as an int and used as an index into the enum's declared
			// constants, so 0 maps to the first constant.
			int responseCode = Integer.parseInt(XMLManualParser.getTagValue(
					TAG_CODE, response));

			appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

			if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {

				// Each "version" fragment is read on its own, so its id, date and type come from
				// that entry only.
				ArrayList<String> itemList = XMLManualParser
						.getMultipleTagList(TAG_VERSION, response);
				contentList.clear();
				for (String itemContent : itemList) {
					Version record = new Version();

					// The id and type must be integer text. The totalcontacts tag is optional;
					// when it is absent or empty the record keeps Version's default count.
					record.setID(Integer.parseInt(XMLManualParser.getTagValue(
							TAG_ID, itemContent)));
					record.setDate(XMLManualParser.getTagValue(TAG_DATE,
							itemContent));
					record.setType(Integer.parseInt(XMLManualParser
							.getTagValue(TAG_TYPE, itemContent)));

					String contactCountStr = XMLManualParser.getTagValue(
							TAG_CONTACT_COUNT, itemContent);
					if (contactCountStr.length() > 0) {
						record.setContactsCount(Integer
								.parseInt(contactCountStr));
					}

					contentList.add(record);
				}
			}

		} else {
			// Reached when the response is empty or has no code tag.
			appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
		}
	}

	/**
	 * This method Parse a response that only carries a result code.
	 * 
	 * @param response
	 */
	public static void parseGeneralResponse(String response) {

		AppDebugLog.println("response in parseGeneralResponse : " + response);

		ApplicationData appData = ApplicationData.getSharedInstance();

		// Only the result code is taken from this response; nothing else is stored.
		String code = XMLManualParser.getTagValue(TAG_CODE, response);

		if (response.length() > 0 && code.length() > 0) {

			int responseCode = Integer.parseInt(code);

			appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

		} else {
			appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
		}
	}

	/**
	 * This method Parse Contacts Download Response.
	 * 
	 * @param response
	 * @param tmpContactsList
	 */
	public static void parseContactsDownloadResponse(final String response,
			final Object tmpContactsList) {

		AppDebugLog
				.println("response in parseContactsDownloadResponse : " + response);

		ApplicationData appData = ApplicationData.getSharedInstance();

		if (response.length() > 0) {

			// The code tag's presence is not checked before parsing, and contacts are read
			// whatever code comes back.
			int responseCode = Integer.parseInt(XMLManualParser.getTagValue(TAG_CODE, response));

			appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

			ArrayList<Contact> tmpContacts = (ArrayList<Contact>) tmpContactsList;
			// Cleared before filling, so after the call the list holds only contacts from this
			// response.
			tmpContacts.clear();

			ArrayList<String> contactXMLList = XMLManualParser
					.getMultipleTagList(TAG_CONTACT, response);

			for (String contactXML : contactXMLList) {

				Contact record = new Contact();

				// saving Contact...
				record.setFirstName(XMLManualParser.getTagValue(
						TAG_FIRSTNAME, contactXML));
				record.setLastName(XMLManualParser.getTagValue(TAG_LASTNAME,
						contactXML));
				record.setNickName(XMLManualParser.getTagValue(TAG_NICKNAME,
						contactXML));
				record.setTitle(XMLManualParser.getTagValue(TAG_JOBTITLE,
						contactXML));
				record.setOrganization(XMLManualParser.getTagValue(
						TAG_ORGANIZATION, contactXML));

				// Groups are searched only inside the current contact's text and fields only
				// inside the current group's text, so nested entries stay with their own parent.
				ArrayList<String> groupXMLList = XMLManualParser
						.getMultipleTagList(TAG_GROUP, contactXML);

				for (String groupXML : groupXMLList) {
					Group group = new Group();
					// The group is added before it is filled. Because the same object is changed
					// afterwards, the list ends up holding the finished group.
					record.getGroupList().add(group);

					group.setGroupName(XMLManualParser.getTagValue(TAG_NAME,
							groupXML));
					group.setGroupType(XMLManualParser.getTagValue(TAG_TYPE,
							groupXML));

					ArrayList<String> fieldXMLList = XMLManualParser
							.getMultipleTagList(TAG_FIELD, groupXML);

					for (String fieldXML : fieldXMLList) {
						Field field = new Field();
						group.getFields().add(field);

						// saving field...
						field.setFieldLabel(XMLManualParser.getTagValue(TAG_KEY,
								fieldXML));
						field.setFieldValue(XMLManualParser.getTagValue(
								TAG_VALUE, fieldXML));

						// The field type is looked up from the group type and the field label, so
						// it relies on setGroupType and setFieldLabel having run just above.
						field.setFieldType(appData.getFieldType
								(group.getGroupType(),
										field.getFieldLabel()));
					}
				}

				// end of group for
				tmpContacts.add(record);
			}

			AppDebugLog.println("Total Contacts in parseContactsDownloadResponse : "
							+ tmpContacts.size());

		} else {
			appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
		}
	}

	public static void parseAppListResponse(final String response) {
		AppDebugLog.println("response in  parseAppListResponse : " + response);
		if (response != null && response.length() > 0) {
			try {
				ApplicationData appData = ApplicationData.getSharedInstance();
				JSONObject mainJsonObj = new JSONObject(response);
				int responseCode = mainJsonObj.getInt(TAG_CODE);
				// The code indexes HTTPResponseCode.values() by position. A missing code or
				// out-of-range index is caught below, which sets ServerError.
				appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);
				AppDebugLog.println("responseCode in  parseAppListResponse : "
						+ responseCode + " : " + appData.getResponseCode());
				// The "applist" array is read only on Success; for other codes the shared list is
				// left as it was.
				if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {
					JSONArray objectList = mainJsonObj
							.getJSONArray(TAG_LPS_APP_LIST);
					for (int i = 0; i < objectList.length(); i++) {
						JSONObject object = objectList.getJSONObject(i);
						String pkgName = object.getString(TAG_LPS_APP_PKG);
						// Entries whose package name matches the running app's own package,
						// ignoring case, are skipped.
						if (!pkgName
								.equalsIgnoreCase(appData.getContext()
										.getPackageName())) {
							LPSApplication record = new LPSApplication();
							// The id arrives as a string and must parse as an int. Any failure
							// here ends the parse through the catch, which empties the list.
							record.setId(Integer.parseInt(object
									.getString(TAG_LPS_APP_ID)));
							record.setTitle(object.getString(TAG_LPS_APP_TITLE));
							record.setDescription(object
									.getString(TAG_LPS_APP_DESC));
							record.setPackageName(pkgName);
							record.setAppUrl(object.getString(TAG_LPS_APP_URL));
							record.setAppIconUrl("http://www.apps.example/QuickContact/"
											+ object.getString(TAG_LPS_APP_ICON));
							// Records are appended to the shared list. This method clears that
							// list only in the catch below.
							appData.getLpsApplications().add(record);
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				AppDebugLog
						.println("exception in  parseAppListResponse : "
								+ exception.getLocalizedMessage());
				// Any failure, even partway through the array, empties the shared list so that no
				// partial set remains, and sets ServerError.
				ApplicationData.getSharedInstance().getLpsApplications().clear();
				ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
			}

		} else {
			ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
		}
	}

	public static void parseLatestApplicationResponse(final String response, Object tmpLatestApplication) {
		
		AppDebugLog.println("response in  parseUpdateContentResponse : " + response);
		if (response != null && response.length() > 0) {
			try {
				ApplicationData appData = ApplicationData.getSharedInstance();
				JSONObject mainJsonObj = new JSONObject(response);
				int responseCode = mainJsonObj.getInt(TAG_CODE);
				appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);
				if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {
					// appType must be an int. The image path is appended to SERVER_IMG_URL.
					int type = mainJsonObj.getInt(TAG_APP_TYPE);
					String appImgUrl = AppConstant.SERVER_IMG_URL + mainJsonObj.getString(TAG_APP_IMG_URL);
					String appStoreUrl = mainJsonObj.getString(TAG_APP_STORE_URL);

					// The three values are joined with SEPARATOR in this order: image URL, store
					// string, type. For an image "a.png", store string "pkg" and type 2 the result
					// is SERVER_IMG_URL + "a.png" + SEPARATOR + "pkg" + SEPARATOR + "2". Readers
					// must split it in the same order.
					appData.latestAppContent = appImgUrl + AppConstant.SEPARATOR + appStoreUrl + AppConstant.SEPARATOR + type;
					AppDebugLog.println("latestAppContent in  parseUpdateContentResponse : " + appData.latestAppContent);

					// The joined string is kept both in the public field and through the setter.
					appData.setLatestApplication(appData.latestAppContent);

					// The version is read last. If it is missing, the exception comes after
					// latestAppContent has already been set, so that value stays while the code
					// becomes ServerError.
					appData.appVersionContent = mainJsonObj.getString(TAG_APP_VERSION);
					AppDebugLog.println("appVersionContent in  parseUpdateContentResponse : " + appData.appVersionContent);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				AppDebugLog.println("exception in  parseUpdateContentResponse : " + exception.getLocalizedMessage());
				// Values stored before the failure are not rolled back.
				ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
			}

		} else {
			ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
		}
	}
}
