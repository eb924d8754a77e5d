/*
 * execute creates each plugin by reflection through a constructor taking IWadeMobile, so
 * subclasses need that public constructor. context is taken from the framework once, at
 * construction.
 */
package com.wade.mobile.frame.plugin;

import android.content.Context;

import com.wade.mobile.frame.IWadeMobile;

/** Base of the plugins that the framework hands the page's calls to. */
public abstract class Plugin {
	protected IWadeMobile wademobile;
	protected Context context;

	public Plugin(IWadeMobile wademobile) {
		this.wademobile = wademobile;
		this.context = wademobile.getContext();
	}
}
