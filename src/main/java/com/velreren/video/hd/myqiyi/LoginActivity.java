/*
 * Runs the account screen, where one tab signs in and the other registers, switched by a
 * RadioGroup that drives a ViewFlipper. Each submit checks the fields on the UI thread. The first
 * failing field gets a warning icon, a popup hint anchored under it, and a QUESTION_* tag, so the
 * hint comes back when the field regains focus. Input that passes starts a worker Runnable that
 * calls VideoInfoPicker and posts the outcome through the shared handler. A success stores a User
 * in the SharedPreferencesService and in QYUIController.user, opens AccountActivity and finishes
 * this screen. At most one hint popup is tracked at a time: popupWindow is replaced on each show
 * and set to null on hide.
 */
package com.velreren.video.hd.myqiyi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements
		OnFocusChangeListener, OnClickListener {
	private static final String TAG = "LoginActivity";
	/**
	 * Created while the activity is built on the main thread, so the Runnables that the worker
	 * threads post here update views on the main thread.
	 */
	private Handler handler = new Handler();
	private EditText registerAccountEditText, registerPasswordEditText;
	private EditText enterAccountEditText, enterPasswordEditText;
	private Button registerButton, enterButton;

	private ViewFlipper loginViewFlipper;
	private RadioButton[] radioButtons;
	private ImageView registerAccountImageView, enterAccountImageView;
	private ImageView registerPasswordImageView, enterPasswordImageView;
	private SharedPreferencesService sps;

	private VideoInfoPicker videoInfoPicker;
	private PopupWindow popupWindow;
	/**
	 * These codes are stored as EditText tags to remember which validation hint is pending for
	 * that field. A null tag means no hint is pending.
	 */
	private static final int QUESTION_REGISTER_ACCOUNT_NULL = 1;
	private static final int QUESTION_REGISTER_ACCOUNT_FORMAT = 2;
	private static final int QUESTION_REGISTER_PASSWORD_NULL = 3;
	private static final int QUESTION_REGISTER_PASSWORD_FORMAT = 4;
	private static final int QUESTION_ENTER_ACCOUNT = 5;
	private static final int QUESTION_ENTER_PASSWORD = 6;
	private TextView retrievePasswordTextView;

	/**
	 * Offsets in dip, converted to pixels by QYUtils.dipToPx in showPopupWindow: the hint is
	 * shifted 100 dip right of the field's left edge and 10 dip up from its bottom.
	 */
	private static final int POPUTWINDOW_OFFESET_HIGHT = -10;
	private static final int POPUPWINDOW_OFFSET_WIDTH = 100;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myqiyi_login);
		radioButtons = new RadioButton[] {
				(RadioButton) findViewById(R.id.login),
				(RadioButton) findViewById(R.id.register) };
		loginViewFlipper = (ViewFlipper) findViewById(R.id.login_viewFlipper);

		RadioGroup loginRadioGroup = (RadioGroup) findViewById(R.id.login_RadioGroup);
		loginRadioGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// A hint belongs to a field on the tab being left, so it is dismissed
						// before the flipper changes page.
						if (popupWindow != null && popupWindow.isShowing()) {
							hideFloat();
						}
						switch (checkedId) {
						case R.id.login:
							updateText(R.id.login);
							loginViewFlipper.setDisplayedChild(0);

							break;
						case R.id.register:
							updateText(R.id.register);
							loginViewFlipper.setDisplayedChild(1);
							break;

						default:
							break;
						}

					}
				});
		// Both init methods must run before addTextChangedMonitor, because the watchers read the
		// EditText and ImageView fields they assign.
		initEnter();
		initRegister();

		addTextChangedMonitor();
		videoInfoPicker = new VideoInfoPicker();
		sps = new SharedPreferencesService(this);
		// This popup is never shown: showPopupWindow always builds a new one, and hideFloat only
		// acts on a showing popup.
		popupWindow = new PopupWindow(getFloatView(this));

		((TextView) findViewById(R.id.title_text))
				.setText(R.string.myqiyi_account_title);

		QYUIController.setActiveActivity(this);
	}

	private void initRegister() {
		registerAccountEditText = (EditText) findViewById(R.id.register_account);
		registerPasswordEditText = (EditText) findViewById(R.id.register_password);
		registerAccountEditText.setOnFocusChangeListener(this);
		registerPasswordEditText.setOnFocusChangeListener(this);
		registerAccountImageView = (ImageView) findViewById(R.id.register_account_clear);
		registerPasswordImageView = (ImageView) findViewById(R.id.register_password_clear);
		registerAccountImageView.setOnClickListener(this);
		registerPasswordImageView.setOnClickListener(this);
		// Captured as finals so that both the button and the keyboard action hand the same loading
		// and error views to registerEvent.
		final View loadingView = findViewById(R.id.register_loading);
		final TextView responseTextView = (TextView) findViewById(R.id.register_response_error);
		registerPasswordEditText
				.setOnEditorActionListener(new OnEditorActionListener() {

					// Returns false so the editor action still gets its default handling after the
					// submit is started.
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						registerEvent(loadingView, responseTextView);
						return false;

					}
				});
		registerButton = (Button) findViewById(R.id.button_register);

		registerButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				registerEvent(loadingView, responseTextView);

			}
		});
	}

	/**
	 * The checks run in a fixed order (empty account, account format, empty password, password
	 * format), and only the first failure is reported. For example, an empty account with a bad
	 * password shows just the empty-account hint. Every path begins by hiding the keyboard and any
	 * popup, so an older hint never stays on screen next to the new one.
	 */
	private void registerEvent(final View loadingView,
			final TextView responseTextView) {
		hideSoftkeyboard();
		hideFloat();
		String registerAccount = registerAccountEditText.getText().toString();
		String registerPassword = registerPasswordEditText.getText().toString();
		if (QYUtils.isStringEmpty(registerAccount)) {
			registerAccountImageView.setVisibility(View.VISIBLE);
			registerAccountImageView
					.setImageResource(R.drawable.myqiyi_login_edit_imagetip);
			showPopupWindow(registerAccountEditText,
					R.string.myqiyi_login_register_email_empty);
			// The tag is set after showPopupWindow. Each new field starts with no tag, and the
			// text watcher clears it once the user types.
			registerAccountEditText.setTag(QUESTION_REGISTER_ACCOUNT_NULL);
		} else if (!emailFormat(registerAccount)) {
			registerAccountImageView.setVisibility(View.VISIBLE);
			registerAccountImageView
					.setImageResource(R.drawable.myqiyi_login_edit_imagetip);
			showPopupWindow(registerAccountEditText,
					R.string.myqiyi_login_register_email_format);
			registerAccountEditText.setTag(QUESTION_REGISTER_ACCOUNT_FORMAT);
		} else if (QYUtils.isStringEmpty(registerPassword)) {
			registerPasswordImageView.setVisibility(View.VISIBLE);
			registerPasswordImageView
					.setImageResource(R.drawable.myqiyi_login_edit_imagetip);
			showPopupWindow(registerPasswordEditText,
					R.string.myqiyi_login_register_password_empty);
			registerPasswordEditText.setTag(QUESTION_REGISTER_PASSWORD_NULL);

		} else if (!passwordFormat(registerPassword)) {
			registerPasswordImageView.setVisibility(View.VISIBLE);
			registerPasswordImageView
					.setImageResource(R.drawable.myqiyi_login_edit_imagetip);
			showPopupWindow(registerPasswordEditText,
					R.string.myqiyi_login_register_password_format);
			registerPasswordEditText.setTag(QUESTION_REGISTER_PASSWORD_FORMAT);
		} else {
			// The spinner is shown before the connectivity check. With no network it is hidden
			// again and no thread is started.
			loadingView.setVisibility(View.VISIBLE);
			responseTextView.setVisibility(View.GONE);
			NetworkInfo netInfo = NetWorkTypeUtils
					.getAvailableNetWorkInfo(LoginActivity.this);
			if (netInfo == null) {
				loadingView.setVisibility(View.GONE);
				responseTextView.setVisibility(View.VISIBLE);
				responseTextView.setText(R.string.myqiyi_login_no_net);
				return;
			}
			// The request runs on a new thread. RegisterAccount only touches views from the
			// Runnable it posts back to the handler.
			new Thread(new RegisterAccount(registerAccount, registerPassword,
					loadingView, responseTextView)).start();

		}

	}

	private void initEnter() {
		enterAccountEditText = (EditText) findViewById(R.id.enter_account);
		enterPasswordEditText = (EditText) findViewById(R.id.enter_password);
		enterAccountImageView = (ImageView) findViewById(R.id.enter_account_clear);
		enterPasswordImageView = (ImageView) findViewById(R.id.enter_password_clear);
		final View loadingView = findViewById(R.id.enter_loading);
		final TextView responseTextView = (TextView) findViewById(R.id.enter_response_error);
		enterAccountEditText.setOnFocusChangeListener(this);
		enterPasswordEditText.setOnFocusChangeListener(this);
		enterAccountImageView.setOnClickListener(this);
		enterPasswordImageView.setOnClickListener(this);

		enterPasswordEditText
				.setOnEditorActionListener(new OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						enterEvent(loadingView, responseTextView);
						return false;
					}
				});
		enterButton = (Button) findViewById(R.id.button_enter);
		enterButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				enterEvent(loadingView, responseTextView);
			}
		});
		retrievePasswordTextView = (TextView) findViewById(R.id.myqiyi_login_enter_retrieve);
		retrievePasswordTextView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				QYUIController.showRetrievePasswordWebPage(LoginActivity.this);
			}
		});
	}

	/**
	 * Sign-in checks only that the two fields are not empty, with no format rules, and then
	 * follows the same spinner, connectivity and worker-thread sequence as registerEvent.
	 */
	private void enterEvent(final View loadingView,
			final TextView responseTextView) {
		hideSoftkeyboard();
		hideFloat();
		final String account = enterAccountEditText.getText().toString();
		final String password = enterPasswordEditText.getText().toString();
		if (QYUtils.isStringEmpty(account)) {
			enterAccountImageView.setVisibility(View.VISIBLE);
			enterAccountImageView
					.setImageResource(R.drawable.myqiyi_login_edit_imagetip);
			showPopupWindow(enterAccountEditText,
					R.string.myqiyi_login_enter_email_empty);
			enterAccountEditText.setTag(QUESTION_ENTER_ACCOUNT);
		} else if (QYUtils.isStringEmpty(password)) {
			enterPasswordImageView.setVisibility(View.VISIBLE);
			enterPasswordImageView
					.setImageResource(R.drawable.myqiyi_login_edit_imagetip);
			showPopupWindow(enterPasswordEditText,
					R.string.myqiyi_login_enter_password_empty);
			enterPasswordEditText.setTag(QUESTION_ENTER_PASSWORD);

		} else {
			loadingView.setVisibility(View.VISIBLE);
			responseTextView.setVisibility(View.GONE);
			NetworkInfo netInfo = NetWorkTypeUtils
					.getAvailableNetWorkInfo(LoginActivity.this);
			if (netInfo == null) {
				loadingView.setVisibility(View.GONE);
				responseTextView.setVisibility(View.VISIBLE);
				responseTextView.setText(R.string.myqiyi_login_no_net);
				return;
			}
			new Thread(new EnterAccount(account, password, loadingView,
					responseTextView)).start();
		}
	}

	/**
	 * The selected tab gets the "option" string resource and the other tab gets the plain one, so
	 * the two labels swap whenever the checked button changes.
	 */
	private void updateText(int id) {
		if (R.id.login == id) {
			radioButtons[0].setText(R.string.myqiyi_login_enteroption);
			radioButtons[1].setText(R.string.myqiyi_login_register);
		} else if (R.id.register == id) {
			radioButtons[0].setText(R.string.myqiyi_login_enter);
			radioButtons[1].setText(R.string.myqiyi_login_registeroption);
		}
	}

	private void showMyAccountActivity(Context context) {
		Intent intent = new Intent(context, AccountActivity.class);
		startActivity(intent);
	}

	/**
	 * getCurrentFocus() returns null when no view has focus. The resulting NullPointerException is
	 * caught and logged, so the call then does nothing.
	 */
	private void hideSoftkeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != this) {
			try {
				if (null != this.getCurrentFocus().getWindowToken()) {
					inputMethodManager.hideSoftInputFromWindow(this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (NullPointerException e) {
				Log.i(TAG, "---" + e.getMessage());
			}
		}

	}

	/**
	 * Holds one registration attempt. run() does the network call on the worker thread and then
	 * posts all view changes to the handler.
	 */
	private class RegisterAccount implements Runnable {
		private String registerAccount, registerPassword;
		private View loadingView;
		private TextView responseTextView;

		public RegisterAccount(String registerAccount, String registerPassword,
				View loadingView, TextView responseTextView) {
			this.registerAccount = registerAccount;
			this.registerPassword = registerPassword;
			this.loadingView = loadingView;
			this.responseTextView = responseTextView;
		}

		public void run() {
			final NetData netData = videoInfoPicker.registerAccount(
					LoginActivity.this, registerAccount, registerPassword);
			handler.post(new Runnable() {
				public void run() {
					// A null result is shown as a network error. A non-null result hides the
					// spinner and blanks the message before the response and code decide what is
					// shown.
					if (netData == null) {
						loadingView.setVisibility(View.GONE);
						responseTextView.setVisibility(View.VISIBLE);
						responseTextView
								.setText(R.string.myqiyi_login_enter_net_error);
					} else {
						loadingView.setVisibility(View.GONE);
						responseTextView.setVisibility(View.VISIBLE);
						responseTextView.setText("");
						int response = netData.responseCode;
						if (response == 0) {
							String code = netData.code;
							// "A00000" is the only success code. It saves a User with just the
							// account name and false or null for the rest, then opens
							// AccountActivity and closes this screen.
							if ("A00000".equals(code)) {

								User user = new User(registerAccount, false,
										null, false, null);
								sps.setUser(user);
								QYUIController.user = user;
								showMyAccountActivity(LoginActivity.this);
								LoginActivity.this.finish();
							} else if ("P00105".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_response_email_double);
							} else if ("P00102".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_response_email_format);
							} else if ("P00104".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_response_password_format);
							} else if ("A00101".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_response_system_format);
							}
						} else {
							responseTextView
									.setText(R.string.myqiyi_login_response_net_error);
						}

					}
				}
			});

		}
	}

	/**
	 * Holds one sign-in attempt. isVip and deadLine are written on the worker thread and read
	 * later by the Runnable posted to the handler. They stay false and null unless the membership
	 * request succeeds.
	 */
	private class EnterAccount implements Runnable {

		private String account, password, deadLine;
		private View loadingView;
		private TextView responseTextView;
		private boolean isVip;

		public EnterAccount(String account, String password, View loadingView,
				TextView responseTextView) {
			this.account = account;
			this.password = password;
			this.loadingView = loadingView;
			this.responseTextView = responseTextView;
		}

		public void run() {

			final NetData accountData = videoInfoPicker.enterAccount(
					LoginActivity.this, account, password);
			if (accountData == null) {
				handler.post(new Runnable() {
					public void run() {
						loadingView.setVisibility(View.GONE);
						responseTextView.setVisibility(View.VISIBLE);
						responseTextView
								.setText(R.string.myqiyi_login_enter_net_error);

					}
				});
			} else {
				final int response = accountData.responseCode;
				final String code = accountData.code;
				// The content is cast to a HashMap and its "cookie" entry is read before the
				// response is checked. That value becomes the auth string for the membership
				// request and for the saved User.
				@SuppressWarnings("unchecked")
				final String auth = (String) ((HashMap<String, Object>) accountData.content)
						.get("cookie");
				// A second request for membership data is made on the same worker thread, and only
				// after a successful sign-in. If it returns null or fails, the user is still
				// signed in as a non-member.
				if (response == 0 && "A00000".equals(code)) {
					NetData netData = videoInfoPicker.getAccountVIP(
							LoginActivity.this, auth);
					if (netData != null) {
						int response1 = netData.responseCode;

						String code1 = netData.code;
						if (response1 == 0 && "A00000".equals(code1)) {
							isVip = true;
							@SuppressWarnings("unchecked")
							HashMap<String, Object> content = (HashMap<String, Object>) netData.content;
							deadLine = (String) content.get("deadline");
						}
					}
				}
				handler.post(new Runnable() {

					public void run() {
						loadingView.setVisibility(View.GONE);
						responseTextView.setVisibility(View.VISIBLE);
						responseTextView.setText("");

						if (response == 0) {

							if ("A00000".equals(code)) {
								// The saved User carries the auth value and membership data.
								// History loading is started with the same auth before this screen
								// opens AccountActivity and finishes.
								User user = new User(account, true, auth,
										isVip, deadLine);
								sps.setUser(user);
								QYUIController.user = user;
								QYFunctionUtils.startGetHistoryRecords(
										LoginActivity.this, videoInfoPicker,
										auth);
								showMyAccountActivity(LoginActivity.this);
								LoginActivity.this.finish();
							} else if ("P00111".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_enter_system_error);
								hideSoftkeyboard();
							} else if ("P00406".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_enter_account_error);
								hideSoftkeyboard();
							} else if ("A00124".equals(code)) {
								responseTextView
										.setText(R.string.myqiyi_login_enter_system_error);
								hideSoftkeyboard();
							}
						} else {
							responseTextView
									.setText(R.string.myqiyi_login_enter_net_error);
						}
					}
				});

			}

		}

	}

	/**
	 * Builds the red, centred, two-line hint view with 15 sp text over the tip background. Each
	 * popup gets a fresh one.
	 */
	private View getFloatView(Context context) {
		TextView textView = new TextView(context);
		textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		textView.setTextColor(Color.RED);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(15);
		textView.setLines(2);
		textView.setBackgroundResource(R.drawable.myqiyi_login_edit_texttip);
		return textView;
	}

	private void showPopupWindow(EditText editText, int id) {
		// A PopupWindow built from only a content view starts with zero width and height. That is
		// why the view is measured and the size is set with update() after showing.
		popupWindow = new PopupWindow(getFloatView(this));
		TextView textView = (TextView) popupWindow.getContentView();
		textView.setText(id);
		// Measure specs of 0 mean UNSPECIFIED, so the measured size is the text's natural size at
		// two lines.
		textView.measure(0, 0);
		popupWindow.showAsDropDown(editText,
				QYUtils.dipToPx(this, POPUPWINDOW_OFFSET_WIDTH),
				QYUtils.dipToPx(this, POPUTWINDOW_OFFESET_HIGHT));
		popupWindow.update(textView.getMeasuredWidth(),
				textView.getMeasuredHeight());
	}

	private boolean emailFormat(String string) {
		String regular = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern pattern = Pattern.compile(regular);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}

	private boolean passwordFormat(String string) {
		// Allows 6 to 16 ASCII letters or digits only. For example "abc12" fails at 5 characters,
		// "abc123" passes, and "abc_123" fails on the underscore.
		String regular = "^[a-zA-Z0-9]{6,16}$";
		Pattern pattern = Pattern.compile(regular);
		Matcher matcher = pattern.matcher(string);

		return matcher.matches();
	}

	/**
	 * Losing focus always dismisses the hint. Gaining focus shows the hint again only when the
	 * field still has a tag from a failed submit.
	 */
	public void onFocusChange(View v, boolean hasfocus) {
		if (!hasfocus) {
			hideFloat();
		} else {
			Integer integer = (Integer) v.getTag();
			if (integer != null) {
				switch (v.getId()) {
				case R.id.enter_account:
					if (integer == QUESTION_ENTER_ACCOUNT) {
						showPopupWindow(enterAccountEditText,
								R.string.myqiyi_login_enter_email_empty);
					}
					break;
				case R.id.enter_password:
					// The only tag ever set on this field is QUESTION_ENTER_PASSWORD, so any
					// non-null tag shows the empty-password hint.
					showPopupWindow(enterPasswordEditText,
							R.string.myqiyi_login_enter_password_empty);
					break;
				case R.id.register_account:
					if (integer == QUESTION_REGISTER_ACCOUNT_NULL) {
						showPopupWindow(registerAccountEditText,
								R.string.myqiyi_login_register_email_empty);
					} else if (integer == QUESTION_REGISTER_ACCOUNT_FORMAT) {
						showPopupWindow(registerAccountEditText,
								R.string.myqiyi_login_register_email_format);
					}
					break;
				case R.id.register_password:
					if (integer == QUESTION_REGISTER_PASSWORD_NULL) {
						showPopupWindow(registerPasswordEditText,
								R.string.myqiyi_login_register_password_empty);
					} else if (integer == QUESTION_REGISTER_PASSWORD_FORMAT) {
						showPopupWindow(registerPasswordEditText,
								R.string.myqiyi_login_register_password_format);
					}
					break;

				default:
					break;
				}
			}

		}

	}

	/**
	 * Clearing a field fires its text watcher with empty text. With no pending tag, the watcher
	 * then hides the icon that was just tapped.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter_account_clear:
			enterAccountEditText.setText("");
			break;
		case R.id.enter_password_clear:
			enterPasswordEditText.setText("");
			break;
		case R.id.register_account_clear:
			registerAccountEditText.setText("");
			break;
		case R.id.register_password_clear:
			registerPasswordEditText.setText("");
			break;

		default:
			break;
		}
	}

	private void hideFloat() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * All four watchers share one rule. Non-empty text turns the icon into a clear button, drops
	 * any pending hint tag and dismisses the popup. Empty text hides the icon only when no tag is
	 * pending, so a field that failed validation keeps its warning icon.
	 */
	private void addTextChangedMonitor() {
		registerAccountEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (!QYUtils.isStringEmpty(registerAccountEditText.getText()
						.toString())) {
					registerAccountImageView.setVisibility(View.VISIBLE);
					registerAccountImageView
							.setImageResource(R.drawable.myqiyi_login_edit_clear);
					// Clearing the tag here means a later focus gain will not bring back a hint
					// the user has already acted on.
					registerAccountEditText.setTag(null);
					hideFloat();
				} else {
					if (registerAccountEditText.getTag() == null) {
						registerAccountImageView.setVisibility(View.GONE);
					}
				}

			}
		});

		registerPasswordEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (!QYUtils.isStringEmpty(registerPasswordEditText.getText()
						.toString())) {
					registerPasswordImageView.setVisibility(View.VISIBLE);
					registerPasswordImageView
							.setImageResource(R.drawable.myqiyi_login_edit_clear);
					registerPasswordEditText.setTag(null);
					hideFloat();
				} else {
					if (registerPasswordEditText.getTag() == null) {
						registerPasswordImageView.setVisibility(View.GONE);
					}
				}

			}
		});
		enterAccountEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (!QYUtils.isStringEmpty(enterAccountEditText.getText()
						.toString())) {
					enterAccountImageView.setVisibility(View.VISIBLE);
					enterAccountImageView
							.setImageResource(R.drawable.myqiyi_login_edit_clear);
					enterAccountEditText.setTag(null);
					hideFloat();
				} else {
					if (enterAccountEditText.getTag() == null) {
						enterAccountImageView.setVisibility(View.GONE);
					}

				}

			}
		});
		enterPasswordEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (!QYUtils.isStringEmpty(enterPasswordEditText.getText()
						.toString())) {
					enterPasswordImageView.setVisibility(View.VISIBLE);
					enterPasswordImageView
							.setImageResource(R.drawable.myqiyi_login_edit_clear);
					enterPasswordEditText.setTag(null);
					hideFloat();

				} else {
					if (enterPasswordEditText.getTag() == null) {

						enterPasswordImageView.setVisibility(View.GONE);
					}

				}

			}
		});
	}
	
	/**
	 * The size cap is applied again on each resume, to both the input fields and their labels.
	 */
	protected void onResume() {
		super.onResume();
		holdFontSize(this, R.id.register_account, 16);
		holdFontSize(this, R.id.register_account_name, 16);
		holdFontSize(this, R.id.register_password, 16);
		holdFontSize(this, R.id.register_password_name, 16);
		holdFontSize(this, R.id.enter_account, 16);
		holdFontSize(this, R.id.enter_account_name, 16);
		holdFontSize(this, R.id.enter_password, 16);
		holdFontSize(this, R.id.enter_password_name, 16);
	}
	
	/**
	 * findViewById returns null for an id that is not in this layout. The TextView overload
	 * ignores a null view.
	 */
	public static void holdFontSize(Activity act,int tvId,int sp) {
		TextView tv = (TextView)act.findViewById(tvId);
		holdFontSize(tv,sp);
	}
	
	// Caps the text size at 1.5 pixels per requested sp.
	public static void holdFontSize(TextView tv,int sp) {
		if (tv != null && sp > 0) {
			// Integer arithmetic truncates: sp 16 gives 24 px and sp 15 gives 22 px. The size is
			// only ever lowered. A view already at or below the cap keeps its size, and sp of zero
			// or less does nothing.
			int px = sp * 3 / 2;
			if (tv.getTextSize() > px) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,px);
			}
		}
	}
}
