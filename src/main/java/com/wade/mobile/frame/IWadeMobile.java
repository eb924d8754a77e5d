/*
 * Plugins receive this interface in their constructor and take their Context from it.
 */
package com.wade.mobile.frame;

import android.content.Context;

/** The framework as a plugin sees it. */
public interface IWadeMobile {
	Context getContext();
}
