/*
 * Loads localized strings from app assets into a process-wide list and replaces ${key}
 * placeholders in text streams. LangCollection picks the starting language once from the default
 * Locale. initForAppCreate clears the list and reads lang/<lang>/default.xml, falling back to the
 * zh-CN file when that cannot be opened. onLocalChanged switches language, reloads the strings,
 * then re-checks every recorded layout. Lookups scan entries in insertion order, so the first
 * entry for a key wins, and all asset access needs ContextUtil to hold a context.
 */
package com.library.starcor.ad.utils;

import android.text.TextUtils;

import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.xul.XulDataNode;
import com.library.starcor.xul.utils.TimingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageHelper {
	public final static String ZH_CN ="zh-CN";
	public final static String EN_US ="en-US";
	private static final String DEFAULT_LANG = "zh-CN";
	public static final String TAG ="LanguageHelper";
	public static final String FORMAT = "file:///.assets/lang/%s/default.xml";
	/**
	 * Group 1 is the text between "${" and the first "}", so "${title}" gives "title" and "${}"
	 * gives an empty key.
	 */
	private static Pattern pattern = Pattern.compile("\\$\\{([^}]*)\\}");
	/**
	 * Holds the names of layout assets that opened successfully; reloadLayout rebuilds it from its
	 * own copy.
	 */
	private static final List<String> loadedLayout = new ArrayList<>();

	private LanguageHelper() {
	}

	public static final void loadLayout(String layoutfile) {
		// The asset is opened only to check that it can be; nothing is read from it, and a name
		// that fails to open is not recorded.
		InputStream ip = getAssetsToSteam(layoutfile);
		if (ip == null) {
			return;
		}
		loadedLayout.add(layoutfile);
	}

	public static void initForAppCreate() {
		_clearLangEntity();
		_loadLangEntity();
	}

	private static InputStream getAssetsToSteam(String fileName) {
		InputStream stream = null;
		try {
			stream = ContextUtil.getContext().getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	private static void _clearLangEntity() {
		LangCollection.i().clear();
	}

	private static void _loadLangEntity() {
		try {
			InputStream is = getAssetsToSteam("lang/" + getLang() + "/default.xml");
			if (null == is) {
				is = getAssetsToSteam("lang/" + DEFAULT_LANG + "/default.xml");
			}
			XulDataNode node = XulDataNode.build(is);
			if (node == null) {
				return;
			}
			// Only the root's direct children become entries.
			node = node.getFirstChild();
			while (node != null) {
				String refKey = node.getAttributeValue("ref");
				String value = node.getValue();
				if (!TextUtils.isEmpty(refKey)) {
					LangEntity entity = new LangEntity();
					entity.refKey = refKey;
					entity.value = value;
					LangCollection.i().register(entity);
				}
				node = node.getNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to the existing entries without clearing them, so an earlier entry with the same key
	 * still shadows the new one. Returns true only when parsing produced a root node.
	 */
	public static boolean loadLanguageFromInputStream(InputStream in) {
		if (in == null) {
			return false;
		}
		try {
			XulDataNode node = XulDataNode.build(in);
			if (node == null) {
				return false;
			}
			node = node.getFirstChild();
			while (node != null) {
				String refKey = node.getAttributeValue("ref");
				String value = node.getValue();
				if (!TextUtils.isEmpty(refKey)) {
					LangEntity entity = new LangEntity();
					entity.refKey = refKey;
					entity.value = value;
					LangCollection.i().register(entity);
				}
				node = node.getNext();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static String getLang() {
		return LangCollection.i().getLocal();
	}

	// Replaces every ${key} placeholder in the stream with its text in the current language.
	public final InputStream filter(InputStream inputStream) {
		// readLine drops line endings and none are added back, so the output joins all input lines
		// into one string. For example, "a ${k} b" with k mapped to "X" gives "a X b", and an
		// unknown key becomes "". On an IOException the original, partly read stream is returned.
		TimingUtils.TickMarker bb = new TimingUtils.TickMarker(TAG + " ", false);
		bb.start();
		StringBuilder result = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				int endPos = 0;
				while (matcher.find()) {
					String key = matcher.group(1);
					String value = getValue(key);
					STCAdLog.d(TAG, getLang() + "  " + key + " ---> " + value);
					// Copies the text between the previous match and this one, then the translated
					// value in place of the placeholder.
					result.append(line.substring(endPos, matcher.start()));
					result.append(value);
					endPos = matcher.end();
				}
				// Adds whatever follows the last placeholder; a line with no placeholder is copied
				// whole because endPos is still 0.
				if (endPos < line.length()) {
					result.append(line.substring(endPos));
				}
			}
			// The rebuilt text is encoded as UTF-8, while the input was decoded with the platform
			// default charset.
			inputStream = string2InputStream(result.toString());
			bb.mark("end");
			STCAdLog.d(TAG, bb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private static String getValue(String key) {
		// A null or empty key, such as the one "${}" yields, is returned unchanged instead of
		// being looked up.
		if (TextUtils.isEmpty(key)) {
			return key;
		}
		return LangCollection.i().getValue(key);
	}

	public static final String getText(String key) {
		return getValue(key);
	}

	public static void onLocalChanged(String to) {
		// Does nothing when the language is unchanged. setLocal must run before _loadLangEntity,
		// because that method reads the language through getLang. loadLanguage then appends a
		// second set after the first, and the first set wins for duplicate keys.
		if (LangCollection.i().getLocal().equals(to)) {
			return;
		}
		LangCollection.i().clear();
		LangCollection.i().setLocal(to);
		_loadLangEntity();
		loadLanguage(to);
		reloadLayout();
	}

	public static final void reloadLayout() {
		// The list is copied before clearing because loadLayout adds names back into loadedLayout;
		// layouts that no longer open drop out.
		final List<String> tmp = new ArrayList<>(loadedLayout);
		loadedLayout.clear();
		for (String s : tmp) {
			loadLayout(s);
		}
	}

	public static final InputStream string2InputStream(String string) {
		try {
			// Returns null only if UTF-8 is unsupported, which Java platforms are required to
			// support.
			return new ByteArrayInputStream(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void loadLanguage(String lang) {
		InputStream in = getAssetsToSteam(String.format(FORMAT, lang));
		// If neither the requested nor the zh-CN asset opens, the null stream makes
		// loadLanguageFromInputStream return false and nothing is added.
		if (null == in) {
			in = getAssetsToSteam(String.format(FORMAT, DEFAULT_LANG));
		}
		loadLanguageFromInputStream(in);
	}

	public static String update(String key, String value) {
		return LangCollection.i().update(key, value);
	}

	public static class LangCollection {
		private static final LangCollection INSTANCE = new LangCollection();

		public static final LangCollection i() {
			return INSTANCE;
		}

		/**
		 * Computed once when the singleton is built, so later changes to the default Locale reach
		 * it only through setLocal.
		 */
		private String local = getCurrentLang();
		private Deque<LangEntity> localLangs = new ArrayDeque<>();

		private String getCurrentLang() {
			// Examples: zh_TW matches the TRADITIONAL_CHINESE country and gives "zh-TW", zh_HK
			// gives "zh-CN", en_GB gives "en-US", and fr_FR keeps the default "zh-CN".
			String lang = DEFAULT_LANG;
			Locale locale = Locale.getDefault();
			String default_language = locale.getLanguage();
			String country;
			STCAdLog.i(TAG, "default_language " + default_language);
			if (default_language.equals(Locale.CHINESE.getLanguage())
					|| default_language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
					|| default_language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
				country = locale.getCountry();
				if (country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
					lang = "zh-TW";
				} else {
					lang = DEFAULT_LANG;
				}
			} else if (default_language.equals(Locale.ENGLISH.getLanguage())
					|| default_language.equals(Locale.UK.getLanguage())
					|| default_language.equals(Locale.US.getLanguage())
					|| default_language.equals(Locale.CANADA.getLanguage())
					) {
				lang = EN_US;
			}
			return lang;
		}

		private LangCollection() {
		}

		public void register(LangEntity entity) {
			localLangs.add(entity);
		}

		public void clear() {
			localLangs.clear();
		}

		public String getLocal() {
			return this.local;
		}

		public void setLocal(String local) {
			this.local = local;
		}

		/**
		 * Returns the first matching value, or "" when the key is absent.
		 */
		public String getValue(String key) {
			Iterator<LangEntity> iterator = localLangs.iterator();
			while (iterator.hasNext()) {
				LangEntity config = iterator.next();
				if (equals(key, config)) {
					return config.value;
				}
			}
			return "";
		}

		public String update(String key, String value) {
			Iterator<LangEntity> iterator = localLangs.iterator();
			while (iterator.hasNext()) {
				LangEntity config = iterator.next();
				if (equals(key, config)) {
					String oldValue = config.value;
					config.value = value;
					return oldValue;
				}
			}
			return null;
		}

		public static boolean equals(String key, LangEntity entity) {
			// A null key throws NullPointerException here, and update has no guard against that.
			return key.equals(entity.refKey);
		}
	}

	private static class LangEntity {
		private String refKey;
		private String value;
		@Override
		public String toString() {
			return "LangEntity{" +
					"refKey='" + refKey + '\'' +
					", value='" + value + '\'' +
					'}';
		}
	}
}
