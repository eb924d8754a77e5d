/*
 * show() opens a dialog whose two buttons share one listener that records the answer. It then
 * dispatches the current thread's messages itself until result is set, so getResult() is already
 * answered when show() returns.
 */
package com.wade.mobile.ui.comp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Method;

/** A question with OK and Cancel whose show() returns only once it is answered. */
public class ConfirmBlockDialog {
	public enum Result {
		OK, CANCEL
	}

	private final Context context;
	private final String title;
	private final String message;
	private Result result;

	public ConfirmBlockDialog(Context context, String title, String message) {
		this.context = context;
		this.title = title;
		this.message = message;
	}

	public void show() {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result = which == DialogInterface.BUTTON_POSITIVE ? Result.OK : Result.CANCEL;
			}
		};
		// Not cancelable: closing without a button would leave result null, and the loop below
		// would never end.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, answer)
				.setNegativeButton(android.R.string.cancel, answer).show();
		// Runs the main queue's messages here until a button has answered.
		try {
			// Needs a thread with a Looper. The private next() is reached by reflection and blocks
			// until a message is due.
			MessageQueue queue = Looper.myQueue();
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			while (result == null) {
				Message msg = (Message) next.invoke(queue);
				// Each message goes to its own handler here, so a button click runs while show()
				// is still on the stack.
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (ReflectiveOperationException e) {
			// Only failures of the reflection itself are wrapped; exceptions from a dispatched
			// message pass through unchanged.
			throw new IllegalStateException(e);
		}
	}

	public Result getResult() {
		return result;
	}
}
