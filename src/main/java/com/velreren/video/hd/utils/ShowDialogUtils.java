/*
 * The app's dialogs. Confirm dialogs call back the public method of the screen that asked
 * (delete, clear, update, start), so each of those screens keeps its own data work.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velreren.video.hd.R;
import com.velreren.video.hd.VideoBrowser;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.Version;
import com.velreren.video.hd.myqiyi.CollectionActivity;
import com.velreren.video.hd.myqiyi.DownLoadCompleteActivity;
import com.velreren.video.hd.myqiyi.DownLoadLoadingActivity;
import com.velreren.video.hd.myqiyi.HistoryActivity;
import com.velreren.video.hd.play.VideoView;
import com.velreren.video.hd.search.SearchMainActivity;

/**
 * All members are static and keep no state; each call builds and shows a new dialog and returns at
 * once, so a caller's next line runs before the user has chosen anything, and two calls show two
 * dialogs.
 */
public class ShowDialogUtils {

	/**
	 * A reminder dialog with an OK button running onOk and a cancel button that only closes it.
	 */
	private static void showConfirmDialog(Context context, CharSequence msg,
			final Runnable onOk) {
		// The alert icon is what sets these confirm dialogs apart from the plain message dialogs
		// below. onOk runs later, on the click, never inside this method.
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onOk.run();
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel, null)
				.create().show();
	}

	/**
	 * Quits the app: the asking screen and the screens the tab bar keeps open are finished.
	 */
	public static void showExitDialog(final Activity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_exit_message),
				new Runnable() {
					public void run() {
						// The tab bar's other screens are finished before the asking screen
						// itself.
						QYUIController.finishUnFinishedActivities();
						activity.finish();
					}
				});
	}

	/**
	 * A message with one OK button; exit finishes the activity when the dialog closes.
	 */
	public static void showMessageDialog(final Activity activity, int msgRes,
			final boolean exit) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(msgRes)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create();
		// The dismiss listener, not the OK button's listener, does the finishing, so closing the
		// dialog with the back key also finishes the activity when exit is true; when exit is
		// false, closing does nothing more.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (exit) {
					activity.finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Only informs: the single OK button has no listener, so the activity stays open.
	 */
	public static void showNoNetDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.msg_network_title)
				.setMessage(R.string.msg_neterror)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create().show();
	}

	/**
	 * The service is paused: shows the reason the init reply gave, then quits.
	 */
	public static void showPauseServiceDialog(final Activity activity) {
		// If QYUtils.isStringEmpty reports the reason empty, the message falls back to the
		// serverUnavailableReason string.
		String reason = QYUIController.getPauseServiceReson();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(QYUtils.isStringEmpty(reason) ? activity
						.getString(R.string.serverUnavailableReason) : reason)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create();
		// Unlike showMessageDialog there is no exit flag: every way of closing this dialog
		// finishes the activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
		dialog.show();
	}

	public static void showDIDInvalidationDlg(Activity activity) {
		// exit is true, so the activity is finished however the dialog closes.
		showMessageDialog(activity, R.string.msg_did_invalid, true);
	}

	/**
	 * Type "2" must update (or quit); type "1" may go on to the home screen.
	 */
	public static void showUpdateDialog(final Activity activity, final Version version) {
		// The cast ties this dialog to the welcome screen: any other activity throws
		// ClassCastException here, before a dialog is built.
		final WelcomeActivity welcome = (WelcomeActivity) activity;
		// force holds only when getUpdateType equals VERSION_FORCEUPDATE; any other value, null
		// included, is treated as an optional update.
		final boolean force = Version.VERSION_FORCEUPDATE.equals(version.getUpdateType());
		// Three lines joined with newlines; a null from getChanges is concatenated as the text
		// "null".
		String msg = activity.getString(R.string.msg_update_info) + "\n"
				+ activity.getString(R.string.msg_update_changes) + "\n" + version.getChanges();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_button_update,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// A forced update hands the URL to startUpdate; an optional one
								// builds a spinner progress dialog and passes it to downFile
								// together with the URL.
								if (force) {
									welcome.startUpdate(version.getUpdateUrl());
								} else {
									// This progress dialog is only built and configured here, not
									// shown; downFile receives it.
									ProgressDialog progressBar = new ProgressDialog(activity);
									progressBar.setTitle(R.string.dialog_downloading);
									progressBar.setMessage(activity.getText(R.string.dialog_wait_text));
									progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									// Not cancelable, so the back key cannot close the progress
									// dialog.
									progressBar.setCancelable(false);
									welcome.downFile(progressBar, version.getUpdateUrl());
								}
							}
						})
				.setNegativeButton(force ? R.string.menu_exit_app : R.string.dialog_button_dontupdate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// On a forced update the negative button reads as quitting the app
								// and finishes the activity; on an optional one it skips the
								// update and goes on to the video browser.
								if (force) {
									activity.finish();
								} else {
									welcome.startVideoBrowser();
								}
							}
						})
				.create();
		// With the back key disabled the user has to press one of the two buttons, so one of the
		// two paths is always taken.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * The activity is cast to VideoBrowser only when OK is clicked. Either button clears the
	 * shortcut tip setting, but closing the dialog with the back key clears nothing.
	 */
	public static void showCreateShortCut(final Activity activity,
			final SharedPreferencesService sps) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(R.string.create_shortcut_tip)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								((VideoBrowser) activity).createShortCutIcon();
								sps.setCreateShortCutTip(false);
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sps.setCreateShortCutTip(false);
							}
						})
				.create().show();
	}

	/**
	 * Before playing on a mobile network: continue plays, cancel does nothing.
	 */
	public static void showNetWorkPlayPreTip(final Activity activity, int msgRes,
			final Album album, final Episode episode, final PlayInfo playInfo,
			final String categoryId) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.msg_network_title)
				.setMessage(msgRes)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Album, episode, play info and category id are passed on
								// unchanged; cancel does not start playback.
								QYUIController.showMovieView(activity, album, episode, playInfo,
										categoryId);
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel, null)
				.create().show();
	}

	/**
	 * While playing, the network turned mobile: playback pauses until the user continues.
	 */
	public static void showNetWorkPlayingTip(Context context, int msgRes,
			final VideoView videoView) {
		// Paused before the dialog appears; only OK restarts playback, while cancel or the back
		// key leaves the video paused.
		videoView.pause();
		new AlertDialog.Builder(context)
				.setTitle(R.string.msg_network_title)
				.setMessage(msgRes)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								videoView.start();
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel, null)
				.create().show();
	}

	/**
	 * limit fills the format argument of the download_limit_general string.
	 */
	public static void showDownloadLimitGeneral(Context context, int limit) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(context.getString(R.string.download_limit_general, limit))
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create().show();
	}

	/**
	 * Same as showDownloadLimitGeneral, but with the download_limit_vip string.
	 */
	public static void showDownloadLimitVip(Context context, int limit) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(context.getString(R.string.download_limit_vip, limit))
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create().show();
	}

	/**
	 * Shown until the user confirms it once.
	 */
	public static void showHistoryRecordTipDialog(Activity activity,
			final SharedPreferencesService sps) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(R.string.history_record_tip)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// OK is the only button and the dialog cannot be cancelled, so
								// closing it always clears the history tip setting.
								sps.setHistoryRecordTip(false);
							}
						})
				.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void showClearSearchKeyHistoryDialog(final SearchMainActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_clear_all),
				new Runnable() {
					public void run() {
						// The history is cleared first, then the screen's no-history tip is made
						// visible so that the emptied list shows it.
						activity.clearHistoryKey();
						activity.setNoHistoryKeYTipVisible(true);
					}
				});
	}

	public static void showClearAllCollection(final CollectionActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_clear_all),
				new Runnable() {
					public void run() {
						// Clears every collection entry; cancel leaves the collection unchanged.
						activity.clearAll();
					}
				});
	}

	public static void showClearItemCollection(final CollectionActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_delete_selected),
				new Runnable() {
					public void run() {
						// Deletes only the selected collection entries.
						activity.delete();
					}
				});
	}

	public static void showClearPlayHistoryDialog(final HistoryActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_clear_all),
				new Runnable() {
					public void run() {
						// Deletes the whole play history.
						activity.deleteAll();
					}
				});
	}

	public static void showDeletePlayHistoryItemDialog(final HistoryActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_delete_selected),
				new Runnable() {
					public void run() {
						// Deletes the selected play history entries.
						activity.deleteItem();
					}
				});
	}

	public static void showClearDownloadCompleteDialog(final DownLoadCompleteActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_clear_all),
				new Runnable() {
					public void run() {
						// Empties the list of completed downloads.
						activity.deleteAll();
					}
				});
	}

	public static void showClearDownloadLoadingDialog(final DownLoadLoadingActivity activity) {
		showConfirmDialog(activity, activity.getString(R.string.dialog_clear_all),
				new Runnable() {
					public void run() {
						// Empties the list of downloads still loading.
						activity.deleteAll();
					}
				});
	}

	/**
	 * OK deletes the ticked rows; cancel leaves delete mode as the screen's cancel button does.
	 */
	public static void showDeleteDownloadCompleteDialog(final DownLoadCompleteActivity activity,
			final DownLoadCompleteActivity.LoadCompleteAdapter adapter) {
		// Pressing cancel turns off the adapter's delete mode, but closing the dialog with the
		// back key runs neither listener, so the list stays in delete mode.
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(R.string.download_load_delete)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.deleteItem();
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								adapter.setDeleteMode(false);
								// Without this notify the rows would keep showing the delete-mode
								// state until the list redrew for some other reason.
								adapter.notifyDataSetChanged();
							}
						})
				.create().show();
	}

	/**
	 * Same as showDeleteDownloadCompleteDialog, for the downloads still loading: OK deletes the
	 * ticked rows, and only the cancel button leaves delete mode.
	 */
	public static void showDeleteDownloadLoadingDialog(final DownLoadLoadingActivity activity,
			final DownLoadLoadingActivity.DownLoadingAdapter adapter) {
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(R.string.download_load_delete)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.deleteItem();
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								adapter.setDeleteMode(false);
								// Redraws the rows so that they leave the delete-mode look at
								// once.
								adapter.notifyDataSetChanged();
							}
						})
				.create().show();
	}
}
