package com.lorleto.smartlock.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorleto.smartlock.Utils.ErrorToasts;

/**
 * A command that expects a reply; also the decoded form of every frame from the cloud. The
 * callback runs on the main thread.
 */
public class ResponseTask extends CmdTask {

	public interface ResponseCallback {
		/** response is the reply's JSON, or null when the reply had no params. */
		boolean onSuccessed(String response);

		/** Returns true when the failure is handled; otherwise ErrorToasts shows its message. */
		boolean onFailed(int errorId);
	}

	public static class ResponseCallbackIml implements ResponseCallback {
		@Override
		public boolean onSuccessed(String response) {
			return true;
		}

		@Override
		public boolean onFailed(int errorId) {
			return false;
		}
	}

	private String response;
	private ResponseCallback callback;
	private Context context;
	private Dialog progressDialog;

	public ResponseTask() {
	}

	public ResponseTask(short cmdCode, String params, ResponseCallback callback) {
		super(cmdCode);
		this.params = params;
		this.callback = callback;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setProgressDialog(Dialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	/**
	 * Closes the progress dialog, then reports success for error 0 and failure otherwise.
	 */
	public void notifyCallback() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (errorId == 0) {
					if (callback != null) {
						callback.onSuccessed(response);
					}
				} else if ((callback == null || !callback.onFailed(errorId)) && context != null) {
					ErrorToasts.showErrorDialog(context, errorId);
				}
			}
		});
	}
}
