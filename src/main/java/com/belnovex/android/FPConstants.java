/*
 * Provides the names of preference keys, request parameters and request paths through one shared
 * instance. Each accessor returns its own name as the string, so pr() stores under "pr". Other
 * classes always call these accessors and never write the strings themselves.
 */
package com.belnovex.android;

/**
 * Names of the preference keys, request parameters and request paths. Each name is its own value.
 */
public class FPConstants {
	public static FPConstants instance;

	/**
	 * Created on first use; the accessors hold no state, so one instance serves everyone.
	 */
	public static FPConstants getInstance() {
		if (instance == null) {
			instance = new FPConstants();
		}
		return instance;
	}

	// Preference keys. pn names the app's own preference file; a d-prefixed key is read when its
	// primary key is absent.
	public final String pn() {
		return "pn";
	}
	/**
	 * Saved date in milliseconds, renewed by BelnoVexManager.getDeviceInfo on an answer and
	 * removed on an error.
	 */
	public final String cd() {
		return "cd";
	}
	public final String tz() {
		return "tz";
	}
	public final String dtz() {
		return "dtz";
	}
	public final String cc() {
		return "cc";
	}
	public final String dcc() {
		return "dcc";
	}
	public final String fpv() {
		return "fpv";
	}
	public final String dfpv() {
		return "dfpv";
	}
	public final String avn() {
		return "avn";
	}
	public final String davn() {
		return "davn";
	}
	public final String avc() {
		return "avc";
	}
	public final String davc() {
		return "davc";
	}
	public final String sv() {
		return "sv";
	}
	public final String dsv() {
		return "dsv";
	}
	public final String ti() {
		return "ti";
	}
	public final String dti() {
		return "dti";
	}
	public final String tn() {
		return "tn";
	}
	public final String ak() {
		return "ak";
	}
	/**
	 * Push state written by setPushEnable; isPushEnabled falls back to dpr when this key is
	 * absent.
	 */
	public final String pr() {
		return "pr";
	}
	public final String dpr() {
		return "dpr";
	}
	public final String apr() {
		return "apr";
	}
	public final String dapr() {
		return "dapr";
	}
	public final String xpkg() {
		return "xpkg";
	}
	public final String xak() {
		return "xak";
	}
	/**
	 * Names field 4, the push number, of a server record when getStoredValue logs it.
	 */
	public final String xix() {
		return "xix";
	}

	// Request parameter names.
	public final String pak() {
		return "pak";
	}
	public final String psk() {
		return "psk";
	}
	public final String pti() {
		return "pti";
	}
	public final String pd() {
		return "pd";
	}
	/**
	 * BelnoVexManager always sends "A" under this name.
	 */
	public final String pdt() {
		return "pdt";
	}
	public final String pav() {
		return "pav";
	}
	public final String paiv() {
		return "paiv";
	}
	public final String pov() {
		return "pov";
	}
	public final String psv() {
		return "psv";
	}
	public final String ptz() {
		return "ptz";
	}
	public final String pdc() {
		return "pdc";
	}
	/**
	 * The install flag, which the registration tests expect as "A" after a reinstall.
	 */
	public final String pa() {
		return "pa";
	}

	// Request paths, appended to NetworkUtility.serverUrl.
	public final String sd() {
		// The registration request; together with cdt (change), bc (connect) and sia (install
		// report) these are the paths the registration tests expect.
		return "sd";
	}
	public final String cdt() {
		return "cdt";
	}
	public final String bc() {
		return "bc";
	}
	public final String sia() {
		return "sia";
	}
}
