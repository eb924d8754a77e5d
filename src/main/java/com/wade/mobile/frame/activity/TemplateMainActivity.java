/*
 * Builds a screen with one JavaScript-enabled WebView, tagged Main, inside a FlipperLayout, and
 * serves that page's calls to execute. execute maps an action name to a class through the
 * properties file, creates one plugin per class on first use, and invokes the public method that
 * has the action's name, passing the parsed JSON array.
 */
package com.wade.mobile.frame.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wade.mobile.app.AppRecord;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;
import com.wade.mobile.ui.view.FlipperLayout;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;

/**
 * The framework's screen: a FlipperLayout whose first page is the main page, and the hand-on of
 * the page's calls to the plugins named in assets/plugins.properties.
 */
public class TemplateMainActivity extends Activity implements IWadeMobile {
	private FlipperLayout flipperLayout;
	private final Properties actions = new Properties();
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An activity that is already finishing builds nothing: getFlipperLayout() stays null and
		// the first start is not recorded, so the next start still counts as first.
		if (isFinishing()) {
			return;
		}
		WebView main = new WebView(this);
		main.setTag("Main");
		main.getSettings().setJavaScriptEnabled(true);
		// Script reaches this object as WadeMobile, and only @JavascriptInterface methods such as
		// execute are callable.
		main.addJavascriptInterface(this, "WadeMobile");
		main.loadUrl("file:///android_asset/index.html");
		flipperLayout = new FlipperLayout(this);
		// As the first child, the page is what the flipper shows, so getCurrView() returns it.
		flipperLayout.addView(main);
		setContentView(flipperLayout);
		// Recorded only after the screen is in place.
		AppRecord.record(this);
	}

	public FlipperLayout getFlipperLayout() {
		return flipperLayout;
	}

	public Context getContext() {
		return this;
	}

	/** Called by the page: runs the plugin method named action with the JSON array params. */
	@JavascriptInterface
	public void execute(String action, String params) throws Exception {
		// The action table is loaded on the first call.
		if (actions.isEmpty()) {
			try (InputStream in = getAssets().open("plugins.properties")) {
				actions.load(in);
			}
		}
		String className = actions.getProperty(action);
		if (className == null) {
			throw new IllegalArgumentException("no plugin for " + action);
		}
		Plugin plugin = plugins.get(className);
		if (plugin == null) {
			// A plugin class needs a public constructor taking IWadeMobile. The instance is cached
			// by class name, so all actions of one class share it and its state.
			plugin = (Plugin) Class.forName(className).getConstructor(IWadeMobile.class).newInstance(this);
			plugins.put(className, plugin);
		}
		try {
			// The method must be public and take exactly one JSONArray. params must be JSON array
			// text, or JSONException is thrown before the call.
			plugin.getClass().getMethod(action, JSONArray.class).invoke(plugin, new JSONArray(params));
		} catch (InvocationTargetException e) {
			// Unwraps the plugin's own exception, so callers see its real type, such as
			// IllegalArgumentException or ClassCastException, instead of the reflection wrapper.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw (Error) e.getCause();
		}
	}
}
