/*
 * Plist dictionary whose entries live in a TreeMap, so toString and getPListString walk keys in
 * sorted order. Lookups accept dotted paths that descend through nested dicts. The typed getters
 * cast the result, and the WithDefault variants return the fallback when the lookup gives null.
 * put replaces and returns any earlier value for the key.
 */
package com.cynovik.plist.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class PListDict extends PListObject implements Serializable {
	private static final long serialVersionUID = -556589348083152733L;
	protected Map<String, PListObject> configMap = new TreeMap<String, PListObject>();
	public static final String DOT = ".";

	public PListDict() {
		super();
		setType(PListObjectType.DICT);
	}

	/**
	 * Splits the key on DOT, descends into each nested dict and returns the first looked-up value
	 * that is not a dict, null included. A key of only dots has no tokens and falls back to a direct lookup. A stored value
	 * of another type fails with ClassCastException in the typed callers.
	 */
	@SuppressWarnings("unchecked")
	public <E extends PListObject> E getConfigurationObject(String key) {
		StringTokenizer st = new StringTokenizer(key, DOT);
		if (st.hasMoreTokens()) {
			Map<String, PListObject> dict = configMap;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				Object obj = dict.get(token);
				// Swapping a nested dict for its map lets the TreeMap test below treat it as a
				// level to descend into. For "a.b", where a is a dict holding string b, token a
				// descends and token b returns that string.
				if (obj instanceof PListDict) obj = ((PListDict) obj).configMap;
				if (!(obj instanceof TreeMap)) {
					return (E) obj;
				}
				dict = (Map<String, PListObject>) obj;
			}
		}
		// Reached when the key has no tokens or when every token named a dict. For key "a" naming
		// a dict, the loop ends on that map and this line returns the PListDict itself.
		return (E) configMap.get(key);
	}

	public PListString getConfiguration(String key) {
		return this.<PListString> getConfigurationObject(key);
	}

	public PListString getConfigurationWithDefault(String key,
			PListString defaultValue) {
		PListString value = getConfiguration(key);
		return (value != null) ? value : defaultValue;
	}

	public PListInteger getConfigurationInteger(String key) {
		return this.<PListInteger> getConfigurationObject(key);
	}

	public PListInteger getConfigurationIntegerWithDefault(String key,
			PListInteger defaultValue) {
		PListInteger value = getConfigurationInteger(key);
		return (value != null) ? value : defaultValue;
	}

	public PListArray getConfigurationArray(String key) {
		return this.<PListArray> getConfigurationObject(key);
	}

	public String toString() {
		StringBuilder retVal = new StringBuilder();
		Set<String> keys = configMap.keySet();
		for (String key : keys) {
			retVal.append("key=").append(key).append(configMap.get(key).toString());
		}
		return retVal.toString();
	}

	public String getPListString() {
		StringBuilder builder = new StringBuilder();
		builder.append("<dict>\n");
		Set<String> keys = configMap.keySet();
		for (String key : keys) {
			builder.append(String.format("<key>%s</key>\n%s\n", key,
					configMap.get(key).getPListString()));
		}
		builder.append("</dict>\n");
		return builder.toString();
	}

	public boolean containsKey(Object key) {
		// A null or non-String key answers false without touching the map, because TreeMap would
		// throw when comparing it with the String keys.
		return key instanceof String ? configMap.containsKey(key) : false;
	}

	public PListObject put(String key, PListObject value) {
		return configMap.put(key, value);
	}
}
