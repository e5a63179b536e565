/*
 * Plugin kinds, each with the integer code it is stored and parsed as.
 */
package com.landania.firefly.plugin;

public enum FwPluginType {
	TYPE_ERROR(-1),
	TYPE_WEB(1),
	TYPE_INNER(2),
	TYPE_APK(3);

	private int type;

	FwPluginType(int type) {
		this.type = type;
	}

	/**
	 * Unknown codes, such as 0, map to TYPE_ERROR rather than null.
	 */
	public static FwPluginType get(int type) {
		for (FwPluginType fpt : values()) {
			if (fpt.type == type) {
				return fpt;
			}
		}
		return TYPE_ERROR;
	}

	public int getValue() {
		return type;
	}
}
