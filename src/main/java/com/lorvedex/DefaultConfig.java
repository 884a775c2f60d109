/*
 * Holds fixed default settings as public static constants and maps whose entries are filled by
 * static initializer blocks when the class is first loaded, so no instance is ever needed to read
 * them.
 */
package com.lorvedex;

import java.util.HashMap;

/**
 * Default settings for the LorveDex instrument.
 */
public class DefaultConfig {
	/**
	 * Authentication token the instrument uses to identify itself to the Portal.
	 */
	public static final String token = "THIS_KEY_IS_HERE_TO_STOP_THE_CONFIG_DIALOG_CONSTANTLY_POPPING_UP";

	/**
	 * Email address the benchmarks are assigned to.
	 */
	public static final String email = "sdk-perf@studio.example";

	/**
	 * URL of the Portal the data is sent to.
	 */
	public static final String url = "https://web.lorvedex.net/";

	/**
	 * Whether instrument connections begin sessions automatically. By default this will be true.
	 */
	public static final boolean autoSession = true;

	/**
	 * The reference is final but the HashMap stays mutable, so any code holding it can change
	 * these production-mode entries for every reader.
	 */
	public static final HashMap<String, Object> productionMode = new HashMap<>();

	static {
		// The enabled entry is stored as a String rather than a Boolean, so casting it to Boolean
		// would throw ClassCastException.
		productionMode.put("enabled", "dynamic");
		productionMode.put("url", "");
		productionMode.put("user", "");
		productionMode.put("token", "");
	}

	/**
	 * Whether scene changes are marked. By default, this will be true.
	 */
	public static final boolean markSceneChanges = true;

	/**
	 * Whether the instrument logs more verbose output.
	 */
	public static final boolean verboseLog = true;

	/**
	 * Metric settings keyed by metric name.
	 */
	public static final HashMap<String, Object> metrics = new HashMap<>();

	static {
		// Every metric value is autoboxed to Integer, so readers cast the Object values to
		// Integer; SS3 is the only nonzero SS entry.
		metrics.put("FPS", 1);
		metrics.put("GPU", 1);
		metrics.put("MEM", 4);
		metrics.put("POW", 3);
		metrics.put("BAT", 30);
		metrics.put("CPU", 1);
		metrics.put("SS0", 0);
		metrics.put("SS1", 0);
		metrics.put("SS2", 0);
		metrics.put("SS3", 10);
		metrics.put("SS4", 0);
		metrics.put("NET", 5);
	}

	/**
	 * Holds exactly one entry, put in by the static block below.
	 */
	public static final HashMap<String, String> tags = new HashMap<>();

	static {
		tags.put("", "");
	}
}
