/*
 * Calls plugin actions through the activity's execute, as the page would, and checks the files,
 * share intents and images they produce.
 */
package com.ai.wosale.func;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.ai.wosale.activity.MainActivity;
import com.ai.wosale.activity.MainActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private MainActivity page;

	@Before
	public void start() {
		// Each test starts past the first-start question, with OK queued, so the template page and
		// its plugins are ready.
		MainActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		page = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * writeFile arguments here are content, file name, folder, cluster flag, and an encoding flag;
	 * with "1" the test expects Base64-decoded bytes.
	 */
	@Test
	public void writeFileWritesTextOrBase64AndRefusesParentSegments() throws Exception {
		File file = new File(page.getFilesDir(), "d/e/a.txt");
		// A longer text is written first, then a shorter one with append false. Only the second
		// may remain, so leftover bytes would show.
		page.execute("writeFile", "[\"longer text\",\"a.txt\",\"d/e\",\"false\",\"0\"]");
		page.execute("writeFile", "[\"文本\",\"a.txt\",\"d/e\",\"false\",\"0\"]");
		assertEquals("文本", read(file));

		page.execute("writeFile", "[\"AAEC\",\"b.bin\",\"x\",\"true\",\"1\"]");
		// Cluster flag true puts the file under the cluster folder on external storage.
		File cluster = new File(Environment.getExternalStorageDirectory(), "cluster/x/b.bin");
		assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(cluster.toPath()));

		try {
			// A name with a parent segment must be refused with IllegalArgumentException, which
			// reaches the test unwrapped through execute, and no file may appear one level up.
			page.execute("writeFile", "[\"t\",\"../c.txt\",\"d\",\"false\",\"0\"]");
			fail();
		} catch (IllegalArgumentException expected) {
			assertFalse(new File(page.getFilesDir(), "c.txt").exists());
		}
	}

	/**
	 * Shares open a chooser. This takes the next started activity, checks that it is a chooser,
	 * and returns the intent it wraps.
	 */
	private Intent shared() {
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharesGoToTheShareSheetForTheirPlatform() throws Exception {
		page.execute("shareWXFriends", "[\"T\",\"http://a.example/x\",\"C\"]");
		Intent send = shared();
		assertEquals("Wechat", send.getStringExtra("platform"));
		assertEquals("T", send.getStringExtra(Intent.EXTRA_TITLE));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("C\nhttp://image.") && text.endsWith("\nhttp://a.example/x"));

		page.execute("shareWXFriendsT", "[\"T\",\"/sdcard/p.png\",\"C\"]");
		send = shared();
		assertEquals("Wechat", send.getStringExtra("platform"));
		// The T action shares a file as a stream URI, with no text.
		assertEquals(Uri.fromFile(new File("/sdcard/p.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(send.getStringExtra(Intent.EXTRA_TEXT));

		page.execute("shareWXCircle", "[\"T\",\"http://a.example/x\",\"C\"]");
		assertEquals("WechatMoments", shared().getStringExtra("platform"));

		try {
			// A number where the link belongs must throw ClassCastException before any chooser
			// starts.
			page.execute("shareWXFriends", "[\"T\",7,\"C\"]");
			fail();
		} catch (ClassCastException expected) {
			assertNull(shadowOf(page).getNextStartedActivity());
		}
	}

	/**
	 * NATIVE graphics mode makes bitmap encoding and decoding real, so size and JPEG type can be
	 * read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void compressBitmapWritesAScaledJpegAndReturnsItsBase64() throws Exception {
		File src = new File(page.getCacheDir(), "src.png");
		File dest = new File(page.getCacheDir(), "dest.jpg");
		try (FileOutputStream out = new FileOutputStream(src)) {
			// A 400 x 200 source, so the expected 100 x 50 result keeps the 2:1 ratio at a quarter
			// of the size.
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String result = BitmapUtils.compressBitmap(src.getPath(), dest.getPath(), 100);
		byte[] written = Files.readAllBytes(dest.toPath());
		// The returned string must be exactly the written file as one-line Base64.
		assertEquals(Base64.encodeToString(written, Base64.NO_WRAP), result);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads size and type without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dest.getPath(), options);
		assertEquals(100, options.outWidth);
		assertEquals(50, options.outHeight);
		assertEquals("image/jpeg", options.outMimeType);
		// A missing source must give null.
		assertNull(BitmapUtils.compressBitmap(new File(page.getCacheDir(), "none.png").getPath(), dest.getPath(), 100));
	}
}
