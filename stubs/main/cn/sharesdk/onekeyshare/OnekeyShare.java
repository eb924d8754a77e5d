// Stand-in for ShareSDK's OnekeyShare: show() hands what it was given to the system's share sheet
// (ACTION_SEND in a chooser); nothing is sent anywhere else.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {
	public static final String EXTRA_PLATFORM = "platform";

	private String platform;
	private String title;
	private String text;
	private String imageUrl;
	private String url;
	private String imagePath;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/** The share sheet has no single sign-on to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		// Unlike OnekeyShare, where a set platform shares straight to it without the panel, the
		// platform here only rides along as an intent extra and the chooser still opens.
		send.putExtra(EXTRA_PLATFORM, platform);
		send.putExtra(Intent.EXTRA_TITLE, title);
		StringBuilder body = new StringBuilder();
		for (String part : new String[] {text, imageUrl, url}) {
			if (part != null) {
				body.append(body.length() > 0 ? "\n" : "").append(part);
			}
		}
		if (imagePath != null) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			send.setType("text/plain");
		}
		if (body.length() > 0) {
			send.putExtra(Intent.EXTRA_TEXT, body.toString());
		}
		Intent chooser = Intent.createChooser(send, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
