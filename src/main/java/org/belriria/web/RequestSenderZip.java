/*
 * Downloads a response body to the file "downloaded.zip" in the pack storage folder instead of
 * reading it as text, so the listener receives the file path as its response. showWaitDialog()
 * shows a ProgressDialog whose cancel sets the shared _WaitClosed flag, which stops the copy loop
 * and makes readContent return null.
 */
package org.belriria.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.belriria.components.ProgressDialog;
import org.belriria.utils.FileUtils;

public class RequestSenderZip extends RequestSender {

	public RequestSenderZip(String path, String params, Context conn, RequestListener lis) {
		super(path, params, RequestSender._POST, lis, conn);

	}

	private ProgressDialog _ProgressDialog;

	/**
	 * Returns null without writing when there is no context, and also after a cancelled copy, in
	 * which case the partial file is left in place.
	 */
	@Override
	protected String readContent(HttpURLConnection httpUrlConnection, InputStream is) throws IOException {
		if (_Activity == null) {
			is.close();
			return null;
		}
		String filePath = FileUtils.getPackStorageFolder(_Activity) + "downloaded.zip";
		FileOutputStream fos = new FileOutputStream(filePath);

		byte[] buffer = new byte[1024];
		float current = 0;
		long total = 0;

		// getContentLength() gives -1 when the length is unknown, and available() then serves only
		// as an estimate. Example: a 2048-byte body after 512 bytes read sets the progress to 25.
		float count = httpUrlConnection.getContentLength();
		if (count <= 0) {
			count = is.available();
		}
		// Without a known length (a chunked answer) the archive is read all the same, with no progress.
		try {
			while ((current = is.read(buffer)) != -1) {
				if (_WaitClosed) {
					break;
				}
				total += current;
				if (_ProgressDialog != null && count > 0) {
					_ProgressDialog.setProgressValue((int) (total * 100.0F / count));
				}

				fos.write(buffer, 0, (int) current);
			}
			fos.flush();
		} finally {
			fos.close();
			is.close();
		}
		if (_WaitClosed) {
			return null;
		}
		return filePath;
	}

	@Override
	public void dismissWaitDialog() {
		if (_ProgressDialog != null) {
			_ProgressDialog.dismiss();
		}

	}

	@Override
	public void showWaitDialog() {
		if (_Activity == null) {
			return;
		}
		((Activity) _Activity).runOnUiThread(new Runnable() {

			// Reuses one dialog per sender and marks it non-dismissable by touches outside it, so
			// only cancel can stop the download.
			public void run() {
				if (_ProgressDialog == null) {
					_ProgressDialog = new ProgressDialog(_Activity);
				}
				_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						_WaitClosed = true;

					}
				});

				_ProgressDialog.setCanceledOnTouchOutside(false);
				_ProgressDialog.show();
			}
		});
	}
}
