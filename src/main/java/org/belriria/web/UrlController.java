/*
 * Fetches the configuration JSON, by default from AppsConstant's base configuration URL, and acts
 * on it through two update checks. If "android_release" is newer than in the stored "settings", it
 * asks the user, downloads a zip with RequestSenderZip, unzips it, launches the APK installer and
 * finishes the activity. checkLastPatchUpdate compares the installed version name with the latest
 * release or enterprise version and shows a forced or optional dialog that opens the store link.
 * getInstance keeps one shared controller for each activity and listener pair.
 */
package org.belriria.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.belriria.BelririaApplication;
import org.belriria.components.ConfirmDialog;
import org.belriria.library.R;
import org.belriria.pages.MainActivity;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.Convertor;
import org.belriria.utils.FileUtils;
import org.belriria.utils.MaterialDialogUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.belriria.utils.Utils;
import org.belriria.zip.Decompress;

public class UrlController extends WebRequest {
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile UrlController Instance ;
	/**
	 * Example: calling with the same activity and listener returns the cached instance, while
	 * changing either one replaces it with a new controller.
	 */
	public static UrlController getInstance(Activity activity, WebRequest.ResponseListener lis) {
		if (Instance == null || Instance.activity != activity || Instance._webListener != lis){
			synchronized (UrlController.class){
				if (Instance == null || Instance.activity != activity || Instance._webListener != lis)
					Instance = new UrlController(activity, lis);
			}
		}
		return Instance;
	}
	private final Activity activity;

	public UrlController(String url, String params, Activity activity, ResponseListener listener) {
		super(url, params, activity, listener);
		this.activity = activity;
	}

	public UrlController(Activity activity, ResponseListener listener) {
		super(AppsConstant.getInstance()._URL_BASE_CONFIGURATION, activity, listener);
		this.activity = activity;
	}




	private ConfirmDialog confirmDialog;

	/**
	 * super forwards the response to the ResponseListener before any update check runs; an
	 * unparseable response or stored setting leaves its JSONObject null.
	 */
	@Override
	public void gotResponse(RequestSender requestSender, String response, String cookieInResponse) {
		super.gotResponse(requestSender, response, cookieInResponse);

		boolean packUpdateOffered = false;


		JSONObject response_jsonObj = null;
		JSONObject old_response_jsonObj = null;
		try {
			old_response_jsonObj = new JSONObject(SettingsManager.getInstance(getContext()).getString("settings"));
		}
		catch (final JSONException ignored) {

		}
		try {
			response_jsonObj = new JSONObject(response);
		}
		catch (JSONException ignored) {
		}

		String android_version = Utils.getAttribute(response_jsonObj, NameStrings.android_release);
		if (android_version != null && !android_version.isEmpty()) {
			// Example: new "3.2" against stored "3.1" compares > 0, so an update is offered; when
			// nothing is stored, "" is the baseline.
			if (compareVersions(android_version, Utils.getAttribute(old_response_jsonObj, NameStrings.android_release, "")) > 0) {
				String downloadUrl = Utils.getAttribute(response_jsonObj, NameStrings.android_url);
				if (downloadUrl != null && !downloadUrl.isEmpty()) {
					packUpdateOffered = true;
					downloadAndInstallByAsk((Activity) getContext(), downloadUrl);
				}
			}
		}

		// Overwritten on every response, even when the attribute is absent.
		SettingsManager.getInstance(_Activity).saveString(NameStrings.sleepTimeOut, Utils.getAttribute(response_jsonObj, NameStrings.sleepTimeOut));
		// The baseline "settings" is updated only when an offer is made, so later responses are
		// compared against the last offered release.
		if (packUpdateOffered) {
			SettingsManager.getInstance(getContext()).saveString("settings", response);
		}



		// Runs independently of the pack offer above, so both kinds of dialog can appear for one
		// response.
		checkLastPatchUpdate(activity, response);
	}

	/**
	 * The URL is kept under DOWNLOAD_NEW_APP_URL until a download returns a body, and is cleared
	 * then.
	 */
	private void downloadAndInstallByAsk(Activity activity, String downloadUrl) {
		SettingsManager.getInstance(activity).saveString("DOWNLOAD_NEW_APP_URL", downloadUrl);
		View.OnClickListener yesListener = new View.OnClickListener() {
			@Override
			public void onClick(View obj) {
				downloadAndInstall(downloadUrl);
			}
		};
		confirm(yesListener, _Activity.getResources().getString(R.string.new_pack_received));

	}

	/**
	 * Builds the dialog on the UI thread because gotResponse runs on the worker thread. The dialog
	 * cannot be cancelled and has only the confirm callback, which dismisses it through the
	 * confirmDialog field before running yesListener.
	 */
	private void confirm(final View.OnClickListener yesListener, final String message) {
		if (_Activity == null) {
			return;
		}
		((Activity) _Activity).runOnUiThread(new Runnable() {
			public void run() {
				confirmDialog = new ConfirmDialog(_Activity, message, _Activity.getResources().getString(R.string.app_name), dialog -> {
					confirmDialog.dismiss();
					yesListener.onClick(null);
				});
				confirmDialog.setCancelable(false);
				confirmDialog.show();
			}
		});
	}

	/**
	 * Empty params make run() send this RequestSenderZip as a GET. The wait dialog is requested
	 * before start() so that a cancel can stop the copy.
	 */
	public void downloadAndInstall(String downloadUrl) {
		RequestSenderZip downloadMobile = new RequestSenderZip(downloadUrl, "", _Activity, new RequestListener() {

			@Override
			public void gotResponse(RequestSender requestSender, String response, String cookieInResponse) {
				if (response == null || response.isEmpty() || _Activity == null) {
					return;
				}
				SettingsManager.getInstance(getContext()).saveString("DOWNLOAD_NEW_APP_URL", "");
				Decompress d = getDecompress(response);
				requestSender.dismissWaitDialog();
				// No unzipped path means nothing to install, and the activity stays open.
				if (d._LastUnzipPath == null) {
					return;
				}
				final File apkFile = new File(d._LastUnzipPath);
				SettingsManager.getInstance(getContext()).saveString("LAST_PACK_PATH", d._LastUnzipPath);

				if (apkFile.isFile()) {
					Uri installUri = Uri.fromFile(apkFile);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						installUri = ConfigurationUtils.getFileURI(apkFile, getContext());
					}
					Intent install = new Intent(Intent.ACTION_VIEW, installUri);
					install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
					install.setDataAndType(installUri, "application/vnd.android.package-archive");
					// Clearing the task makes the installer start in a fresh task; this activity
					// is finished only after the installer has been launched.
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					_Activity.startActivity(install);
				}
				else {
					return;
				}
				((Activity) _Activity).finish();
			}

		});
		downloadMobile.showWaitDialog();
		downloadMobile.start();
	}

	private Decompress getDecompress(String str) {
		// The parent folder is created here, while the package-named subfolder is passed to
		// Decompress as the target.
		String unzipPath = FileUtils.getExternalStoragePath() + "/NewPack/";
		File folder = new File(unzipPath);
		if (!folder.isDirectory())
			folder.mkdirs();

		unzipPath += _Activity.getPackageName() + "/";
		Decompress d = new Decompress(str, unzipPath, (Activity) _Activity);
		d.unzip();

		return d;
	}


	/**
	 * Each getString throws if its key is missing, so a response lacking any of the seven keys
	 * skips the whole check silently. The permission callback is registered before the storage
	 * check so that a later permission result reruns this method once and then unregisters itself.
	 * Example: installed 1.4, latest 1.6, force 1.5 gives the non-dismissable dialog.
	 */
	public void checkLastPatchUpdate(final Activity activity, String response) {


		try {
			JSONObject response_jsonObj = new JSONObject(response);

			//release-version
			String last_android_version_link = response_jsonObj.getString("last_android_version_link");
			String enterprise_last_android_version_link = response_jsonObj.getString("enterprise_last_android_version_link");
			String current_android_version_name = ConfigurationUtils.getVersionName(activity);
			String last_android_version_name = response_jsonObj.getString("last_android_version_name");
			String android_app_last_force_version = response_jsonObj.getString("android_app_last_force_version");
			String enterprise_last_android_version_name = response_jsonObj.getString("enterprise_last_android_version_name");
			String enterprise_android_app_last_force_version = response_jsonObj.getString("enterprise_android_app_last_force_version");

			if (!BelririaApplication._isBusinessVersion && compareVersions(current_android_version_name, last_android_version_name) < 0) {

				MainActivity.getInstance().extraActivityResult = (requestCode, permissions, grantResults) -> {
					checkLastPatchUpdate(activity, response);
					MainActivity.getInstance().extraActivityResult = null;
				};
				if (!ConfigurationUtils.isStoragePermissionGranted(activity)) {
					return;
				}
				if (response_jsonObj.getBoolean("last_android_version_force_update")
						|| compareVersions(current_android_version_name, android_app_last_force_version) < 0) {
					MaterialDialogUtils.showBasicMessageDialogWithSingleAction(activity, activity.getString(R.string.new_update),
							activity.getString(R.string.new_update_txt),
							new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(last_android_version_link)));
								}
							},R.mipmap.icon, false);
				}
				else {
					MaterialDialogUtils.showBasicMessageDialog(activity, activity.getString(R.string.new_update),
							activity.getString(R.string.new_update_txt),
							new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(last_android_version_link)));
								}
							}, new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
								}
							}, activity.getString(R.string.ok), activity.getString(R.string.cancel), R.mipmap.icon, true);
				}
			}
			else if (BelririaApplication._isBusinessVersion && compareVersions(current_android_version_name, enterprise_last_android_version_name) < 0) {

				MainActivity.getInstance().extraActivityResult = (requestCode, permissions, grantResults) -> {
					checkLastPatchUpdate(activity, response);
					MainActivity.getInstance().extraActivityResult = null;
				};
				if (!ConfigurationUtils.isStoragePermissionGranted(activity)) {
					return;
				}
				if (response_jsonObj.getBoolean("enterprise_last_android_version_force_update")
						|| compareVersions(current_android_version_name, enterprise_android_app_last_force_version) < 0) {
					MaterialDialogUtils.showBasicMessageDialogWithSingleAction(activity, activity.getString(R.string.new_update),
							activity.getString(R.string.new_update_txt),
							new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enterprise_last_android_version_link)));
								}
							},R.mipmap.icon_enterprise, false);
				}
				else {
					MaterialDialogUtils.showBasicMessageDialog(activity, activity.getString(R.string.new_update),
							activity.getString(R.string.new_update_txt),
							new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enterprise_last_android_version_link)));
								}
							}, new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
								}
							}, activity.getString(R.string.ok), activity.getString(R.string.cancel), R.mipmap.icon_enterprise, true);
				}
			}


		}
		catch (JSONException ignored) {
		}
	}

	/**
	 * Compares dotted versions part by part as numbers, each part by its leading digits, a missing
	 * or empty part as 0: 1.10 is newer than 1.9, 2.0 than 1.9.5, and 2.0.5-beta than 2.0.4.
	 */
	private static int compareVersions(String a, String b) {
		// The loop runs to the longer array, so "2" against "2.0.1" compares 2=2, 0=0, then 0<1
		// and returns negative.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Convertor.toInt32(x[i].replaceAll("\\D.*", ""), 0) : 0,
					i < y.length ? Convertor.toInt32(y[i].replaceAll("\\D.*", ""), 0) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
