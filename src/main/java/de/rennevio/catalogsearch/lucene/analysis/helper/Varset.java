package de.rennevio.catalogsearch.lucene.analysis.helper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A variable set in the form {NAME=VALUE},{NAME2=VALUE2}. Names match case-insensitively,
 * the entries keep their order and text.
 */
public class Varset {

	// upper-case name -> entry text between the braces
	private final Map<String, String> entries = new LinkedHashMap<>();

	public Varset(String varset) {
		if (varset == null) {
			return;
		}
		int pos = varset.indexOf('{');
		while (pos != -1) {
			// an entry ends at the next '}' before a ',' or the end
			int end = varset.indexOf('}', pos + 1);
			// A '}' not followed by ',' belongs to the value: "{A=x}y},{B=1}" gives the entries
			// A=x}y and B=1.
			while ((end != -1) && (end + 1 < varset.length()) && (varset.charAt(end + 1) != ',')) {
				end = varset.indexOf('}', end + 1);
			}
			// An unclosed entry runs to the end of the string.
			if (end == -1) {
				end = varset.length();
			}
			String entry = varset.substring(pos + 1, end);
			int eq = entry.indexOf('=');
			// A repeated name, in any case, replaces the earlier entry text but keeps its place.
			entries.put((eq == -1 ? entry : entry.substring(0, eq)).toUpperCase(Locale.ROOT), entry);
			pos = varset.indexOf('{', end);
		}
	}

	// replaces the value of the variable or appends it
	public void addVarValue(String name, String value) {
		// An unknown name is appended at the end.
		entries.put(name.toUpperCase(Locale.ROOT), name + "=" + value);
	}

	public String makeVarset() {
		StringBuilder sb = new StringBuilder();
		for (String entry : entries.values()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('{').append(entry).append('}');
		}
		return sb.toString();
	}

}
