/*
 * Pulls values out of XML text with regular expressions and index searches instead of a DOM or SAX
 * parser. getMultipleTagList returns the raw inner text of each element, which callers can feed
 * back to getTagValue for the decoded text of a child.
 */
package com.ellario.parser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String-based reading of the server's XML. Tag names match exactly: "group" does not match
 * <groups>.
 */
public final class XMLManualParser {

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|lt|gt|amp|quot|apos);");

	/**
	 * Text of the first <tag>...</tag> with XML entities decoded. "" when the tag is absent, empty
	 * (<tag/>) or xml is null.
	 */
	public static String getTagValue(String tag, String xml) {
		String value = "";
		if (xml != null) {
			Matcher matcher = openTag(tag).matcher(xml);
			// Only the first match is examined, so a self-closing first occurrence yields "" even
			// when a later <tag>...</tag> exists.
			if (matcher.find() && !matcher.group().endsWith("/>")) {
				// The close tag is searched for from the end of the open tag, so nested same-name
				// elements stop at the inner close: <a><a>x</a></a> gives "<a>x".
				int end = xml.indexOf("</" + tag + ">", matcher.end());
				if (end != -1) {
					value = decode(xml.substring(matcher.end(), end));
				}
			}
		}
		return value;
	}

	/**
	 * Inner XML (undecoded) of each <tag>...</tag>, in document order.
	 */
	public static ArrayList<String> getMultipleTagList(String tag, String xml) {
		ArrayList<String> list = new ArrayList<>();
		if (xml != null) {
			String closeTag = "</" + tag + ">";
			Matcher matcher = openTag(tag).matcher(xml);
			int position = 0;
			// Each search resumes after the previous close tag, so results never overlap; an
			// element with no close tag ends the scan and keeps what was already found.
			while (matcher.find(position)) {
				position = matcher.end();
				if (!matcher.group().endsWith("/>")) {
					int end = xml.indexOf(closeTag, position);
					if (end == -1) {
						break;
					}
					list.add(xml.substring(position, end));
					position = end + closeTag.length();
				}
			}
		}
		return list;
	}

	// <tag>, <tag attr="..."> or <tag/>
	private static Pattern openTag(String tag) {
		return Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?/?>");
	}

	private static String decode(String text) {
		if (text.indexOf('&') == -1) {
			return text;
		}
		Matcher matcher = ENTITY.matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			String entity = matcher.group(1);
			String replacement;
			// Hex is tested before decimal because both begin with "#"; &#x41; and &#65; both give
			// "A".
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				replacement = codePoint(entity.substring(2), 16, matcher.group());
			} else if (entity.startsWith("#")) {
				replacement = codePoint(entity.substring(1), 10, matcher.group());
			} else if (entity.equals("lt")) {
				replacement = "<";
			} else if (entity.equals("gt")) {
				replacement = ">";
			} else if (entity.equals("amp")) {
				replacement = "&";
			} else if (entity.equals("quot")) {
				replacement = "\"";
			} else {
				replacement = "'";
			}
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}

	// An out-of-range number is kept as written
	private static String codePoint(String digits, int radix, String original) {
		try {
			// An overflowing number throws NumberFormatException and a value beyond the Unicode
			// range makes toChars throw; both are IllegalArgumentExceptions.
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (IllegalArgumentException e) {
			return original;
		}
	}
}
