/*
 * Loads key/value UI settings from the app asset data/ad_ui_config.xml into a process-wide list
 * and answers lookups by key. initForAppCreate empties the list and reloads it. It needs
 * ContextUtil.setContext to have run first: otherwise getContext throws, _loadEntity catches the
 * exception, and the list stays empty. Each direct child of the XML root with a non-empty ref
 * attribute becomes one entry, with the node's text as its value. Lookups and updates scan the
 * list in load order, so for a duplicate key the first entry loaded wins.
 */
package com.library.starcor.ad.utils;

import android.text.TextUtils;

import com.library.starcor.xul.XulDataNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class AdUIConfig {
	private AdUIConfig() {
	}

	public static void initForAppCreate() {
		_clearEntity();
		_loadEntity();
	}

	/**
	 * Returns null when the asset cannot be opened.
	 */
	private static InputStream getAssetsToSteam(String fileName) {
		InputStream stream = null;
		try {
			stream = ContextUtil.getContext().getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	private static void _clearEntity() {
		Collection.i().clear();
	}

	private static void _loadEntity() {
		try {
			XulDataNode node = XulDataNode.build(getAssetsToSteam("data/ad_ui_config.xml"));
			if (node == null) {
				return;
			}
			// Only the root's direct children are visited; deeper nodes are ignored.
			node = node.getFirstChild();
			while (node != null) {
				String refKey = node.getAttributeValue("ref");
				String value = node.getValue();
				if (!TextUtils.isEmpty(refKey)) {
					ConfigEntity entity = new ConfigEntity();
					entity.key = refKey;
					entity.value = value;
					Collection.i().register(entity);
				}
				node = node.getNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getValue(String key) {
		// A null or empty key is returned as it is, which skips the scan where a null key would
		// throw inside equals.
		if (TextUtils.isEmpty(key)) {
			return key;
		}

		return Collection.i().getValue(key);
	}

	public static final String getConfigValue(String key) {
		return getValue(key);
	}

	/**
	 * Changes only an existing entry and never adds one. It returns the old value, or null when
	 * the key is absent.
	 */
	public static String update(String key, String value) {
		return Collection.i().update(key, value);
	}

	public static class Collection {
		private static final Collection INSTANCE = new Collection();

		public static final Collection i() {
			return INSTANCE;
		}

		private Deque<ConfigEntity> local = new ArrayDeque<>();

		private Collection() {
		}

		public void register(ConfigEntity entity) {
			local.add(entity);
		}

		public void clear() {
			local.clear();
		}

		/**
		 * Linear scan that returns "" when the key is absent, so a missing key and an empty value
		 * look the same to callers.
		 */
		public String getValue(String key) {
			Iterator<ConfigEntity> iterator = local.iterator();
			while (iterator.hasNext()) {
				ConfigEntity config = iterator.next();
				if (equals(key, config)) {
					return config.value;
				}
			}
			return "";
		}

		public String update(String key, String value) {
			Iterator<ConfigEntity> iterator = local.iterator();
			while (iterator.hasNext()) {
				ConfigEntity config = iterator.next();
				if (equals(key, config)) {
					String oldValue = config.value;
					config.value = value;
					return oldValue;
				}
			}
			return null;
		}

		public static boolean equals(String key, ConfigEntity entity) {
			// The key must be non-null or this throws NullPointerException; getValue guards
			// against that, but update does not.
			return key.equals(entity.key);
		}
	}

	private static class ConfigEntity {
		private String key;
		private String value;

		@Override
		public String toString() {
			return "ConfigEntity{" +
					"key='" + key + '\'' +
					", value='" + value + '\'' +
					'}';
		}
	}
}
