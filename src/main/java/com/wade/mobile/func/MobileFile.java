/*
 * The page reaches writeFile through execute under the action name writeFile, so its name, public
 * access and single JSONArray parameter must stay as they are.
 */
package com.wade.mobile.func;

import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

/** The framework's file plugin. */
public abstract class MobileFile extends Plugin {
	public MobileFile(IWadeMobile wademobile) {
		super(wademobile);
	}

	public abstract void writeFile(JSONArray param) throws Exception;
}
