/*
 * Verifies a student in two network round trips and stores the returned record on the device.
 * onClick checks the phone permission, connectivity and form input, then sends an encrypted
 * compound string through JSONTransmitter. When that reply is valid, onTaskCompleted sends the
 * encrypted nationality, passport and token through VerificationJSONTransmitter.
 * onVerificationCompleted handles the found, expired and not-found replies, tags the Parse
 * installation and opens the PIN dialog, and onPinNextPressed saves the record through
 * saveStudentData before moving to MyDigitalIDFragment. The flag mRunning and the dialog pDialog
 * are shared state: task callbacks set and clear the flag, and lifecycle methods use it to show
 * the loading dialog again or close it.
 */
package com.edu.emgs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.edu.emgs.component.CountryAutoCompleteTextView;
import com.edu.emgs.component.Tools;
import com.edu.emgs.component.VerificationListener;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;
import com.edu.emgs.network.VerificationJSONTransmitter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts as listener for its own button, for both transmitters' callbacks and for the PIN dialog, so
 * every step of the flow reports back to this one instance.
 */
public class VerificationFragment extends MyFragment implements
		View.OnClickListener, com.edu.emgs.component.TaskListener, VerificationListener,
		SetPinDialogFragment.PinCallback {
	public VerificationFragment() {

	}

	/**
	 * Holds the first request so onDestroy can cancel it.
	 */
	JSONTransmitter transmitter;
	public static final String TITLE = "Verification";
	public static final int INDEX = 10;
	Button verifyButton;
	EditText passport_number;
	EditText ikad_id;
	/**
	 * Supplies the country code through getCountryCodeOfSelected; an empty code counts as no
	 * country chosen, even when text was typed.
	 */
	CountryAutoCompleteTextView nationality;
	private static final String TAG_TOKEN = "token";
	private static final String TAG_CALLER = "caller";

	private static final String TAG_ERROR = "error";
	private static final String TAG_ERROR_TITLE = "message_title";
	private static final String TAG_ERROR_MESSAGE = "message_details";
	private static final String TAG_NATIONALITY = "nationality";
	private static final String TAG_TRAVEL_DOC = "travel_doc_no";
	private static final String TAG_STUDENT = "student";
	private static final String TAG_APP_ID = "app_id";
	private static final String TAG_DOB = "dob";
	private static final String TAG_PHOTO = "photo";
	private static final String TAG_MD_STATUS = "mc_status";
	private static final String TAG_MD_DATE = "mc_at";
	private static final String TAG_IKAD_EXPIRY = "expired_on";
	private static final String TAG_UNI_ADDR = "ihe_addr";
	private static final String TAG_UNI_NAME = "ihe_name";
	private static final String TAG_UNI_CITY = "ihe_city";
	private static final String TAG_UNI_POST_CODE = "ihe_postcode";
	private static final String TAG_UNI_STATE = "ihe_state";
	private static final String TAG_UNI_ID = "ihe_id";
	private static final String TAG_STUDENT_ID = "student_id";
	private static final String TAG_STUDENT_PASS_NUMBER = "student_pass_number";
	private static final String TAG_INS_TYPE = "insurance";
	private static final String TAG_INS_AMOUNT = "insurance_amount";
	private static final String TAG_INS_START = "insurance_started_on";
	private static final String TAG_INS_VOID = "insurance_voided_on";
	private static final String TAG_FOUND = "found";
	private static final String TAG_FULL_NAME = "fullname";
	private static final String TAG_GENDER = "gender";
	private static final String TAG_NATIONALITY_LABEL = "nationality_label";
	private static final String TAG_WHAT_TO_DO = "mc_what_todo";
	private static final String TAG_COURSE_NAME = "course_name";
	/**
	 * Key in the first reply that decides whether the second request is sent at all.
	 */
	private static final String VALIDATION_STATUS = "isValid";
	private static final String TAG_PIN = "pin";
	/**
	 * The only key in the first request's body.
	 */
	private static final String DATA_TAG = "compound_data";
	private static final String PREF_NAME = "MyPref";
	private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
	/**
	 * Parses every date field of the student record in day/month/year order.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.US);

	/**
	 * True from onTaskStarted until either request ends; isRunning, onAttach and onDestroy read
	 * it.
	 */
	private boolean mRunning;
	/**
	 * Keeps the verification reply until the PIN arrives; onPinNextPressed adds the PIN to it and
	 * saves it.
	 */
	JSONObject response_object;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	TextView steps_details;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its transmitters and mRunning, across configuration changes,
		// so onAttach can reopen the dialog on the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_verification,
				container, false);
		verifyButton = rootView.findViewById(R.id.verification_button);
		passport_number = rootView
				.findViewById(R.id.passport_no_field);
		ikad_id = rootView.findViewById(R.id.ikad_id);

		// The field takes no keyboard input and shows its text masked; its value arrives only
		// through insertTagID.
		ikad_id.setKeyListener(null);
		ikad_id.setTypeface(Typeface.DEFAULT);
		ikad_id.setTransformationMethod(new PasswordTransformationMethod());
		nationality = rootView
				.findViewById(R.id.nationality_auto);
		WebView wbv = rootView.findViewById(R.id.wbv_steps);
		// Shows the bundled steps page from the app's assets.
		wbv.loadUrl("file:///android_asset/steps.html");

		verifyButton.setOnClickListener(this);

		// Obtain the shared Tracker instance.
		EMGSapplication application = (EMGSapplication) requireActivity()
				.getApplication();
		// Sends one screen-view hit each time the view is created.
		Tracker tracker = application
				.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
		tracker.setScreenName("Verification");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		// Without READ_PHONE_STATE the user first sees an explanation, and the request is made
		// only after OK is pressed; with it, the flag is set at once.
		if (ActivityCompat.checkSelfPermission(requireContext(),
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.e("PERMISSION", "GET_ACCOUNTS NOT GRANTED");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					Html.fromHtml(getResources().getString(
							R.string.message_request_for_phone))).setTitle(
					Html.fromHtml(getResources().getString(
							R.string.title_permission_ask_phone)));
			builder.setPositiveButton(R.string.message_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							// Requested through the fragment, so the answer comes to this
							// fragment's onRequestPermissionsResult with
							// PERMISSIONS_REQUEST_PHONE.
							requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, PERMISSIONS_REQUEST_PHONE);
						}
					});
			AlertDialog phoneAsk = builder.create();
			phoneAsk.show();
		} else {
			CAN_GET_DEVICE_ID = true;
			// The ID returned here is not kept; onClick calls getDeviceId again when it builds the
			// request.
			getDeviceId(getContext());
		}
		return rootView;
	}

	/**
	 * Static, so the value is shared by every instance and outlives a recreated fragment; onClick
	 * refuses to send while it is false.
	 */
	private static boolean CAN_GET_DEVICE_ID = false;

	private static final int PERMISSIONS_REQUEST_PHONE = 1;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.e("onRequestPermissionsR", "R VerificationAltFragment "
				+ requestCode);
		// Only the first result is checked, and only for request code 1; a denial or any other
		// code clears the flag.
		if (grantResults.length > 0
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				&& requestCode == PERMISSIONS_REQUEST_PHONE) {
			CAN_GET_DEVICE_ID = true;
		} else {
			CAN_GET_DEVICE_ID = false;
			Toast.makeText(getActivity(), "Phone permission request denied ",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The verify button: the same checks as VerificationAltFragment.onClick, then the validation
	 * request with the compound data of ProfileFragment.getVerification. Its reply arrives in
	 * onTaskCompleted.
	 */
	@Override
	public void onClick(View v) {
		conMgr = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		String nationality_code = nationality.getCountryCodeOfSelected();
		String passport_text = passport_number.getText().toString().trim();
		int title, message;
		// The checks run in order (permission, network, empty fields, unknown country), and the
		// first one that fails picks the title and message for the single alert at the end.
		if (!CAN_GET_DEVICE_ID) {
			title = R.string.title_permission_ask_phone;
			message = R.string.permission_not_granted;
		} else if (conMgr.getActiveNetworkInfo() == null) {
			title = R.string.title_alert_no_internet;
			message = R.string.message_alert_no_internet;
		} else if (nationality.getText().toString().trim().length() == 0 || passport_text.length() == 0) {
			title = R.string.title_alert_missing_info;
			message = R.string.message_alert_verification_missing;
		} else if (nationality_code.length() == 0) {
			title = R.string.title_alert_country;
			message = R.string.message_alert_country;
		} else {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Ten fields joined by "||": a fixed leading key, the nationality code, the
				// upper-cased passport, manufacturer, model, serial, OS release, device ID, screen
				// size and density. For example, a passport typed as "ab123" is sent as "AB123",
				// and a 1080 by 1920 screen gives "1080x1920". A null device ID becomes the text
				// "null".
				String compoundData = "VRID_APP_KEY_PLACEHOLDER" + "||" + nationality_code + "||" + passport_text.toUpperCase() + "||" + Build.MANUFACTURER + "||" + Build.MODEL + "||" + Build.SERIAL + "||" + Build.VERSION.RELEASE + "||" + getDeviceId(getContext()) + "||" + metrics.widthPixels + "x" + metrics.heightPixels + "||" + metrics.densityDpi;
				JSONObject json_parameter = new JSONObject();
				// The whole joined string is encrypted as one value.
				json_parameter.put(DATA_TAG, Tools.encrypt(compoundData));
				transmitter = new JSONTransmitter(getResources().getString(R.string.ValidationServiceURL), this);
				// The transmitter receives this fragment as its listener and reports back through
				// onTaskStarted, onTaskCancelled and onTaskCompleted.
				transmitter.execute(json_parameter);
			} catch (Exception e) {
				// A failure here only prints the stack trace, and no alert is shown.
				e.printStackTrace();
			}
			// Returns so that the alert below is reached only when a check has failed.
			return;
		}
		Entry<String, DialogInterface.OnClickListener> action = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
				getResources().getString(R.string.message_ok), null);
		((MainActivity) requireActivity()).displayAlert(getResources().getString(title),
				getResources().getString(message), R.drawable.alert, null, action, true);
	}

	/**
	 * This runs only while a request is marked running. It cancels that request, whichever stage
	 * it is in, and closes the loading dialog.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRunning) {
			transmitter.cancel(false);
			// The second transmitter exists only after the first reply was valid.
			if (verification_transmitter != null) {
				verification_transmitter.cancel(false);
			}
			transmitter = null;
			mRunning = false;
			closeLoadingDialog();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onDetach closed the old activity's dialog, so a request that is still running gets a new
		// dialog on the new activity.
		if (isRunning()) {
			displayLoadingDialog(activity);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The dialog belongs to the activity being left, so it is closed here.
		closeLoadingDialog();
	}

	@Override
	public void onTaskStarted() {
		mRunning = true;
		// Opens the dialog with the "validating" text; onVerificationStarted later changes the
		// text.
		displayLoadingDialog(getActivity());
	}

	@Override
	public void onTaskCancelled() {
		mRunning = false;
		closeLoadingDialog();
	}

	@Override
	public void onTaskCompleted(JSONObject response_object) {

		try {

			// getBoolean throws when the key is missing, which sends the flow to the catch below.
			if (response_object.getBoolean(VALIDATION_STATUS)) {
				JSONObject params = new JSONObject();
				// The form is read again when the reply arrives. The passport is sent as typed,
				// without the trim and upper-casing applied in onClick.
				String nationality_code = nationality.getCountryCodeOfSelected();
				String passport_number_s = passport_number.getText().toString();
				if (nationality_code.length() > 0
						&& passport_number_s.length() > 0) {
					params.put(TAG_NATIONALITY, Tools.encrypt(nationality_code));
					params.put(TAG_TRAVEL_DOC,
							Tools.encrypt(passport_number_s));
					params.put(TAG_CALLER, Tools.encrypt("emgs"));
					params.put(TAG_TOKEN,
							Tools.encrypt(response_object.getString(TAG_TOKEN)));
					verification_transmitter = new VerificationJSONTransmitter(
							getResources().getString(
									R.string.VerificationServiceURL), this);
					// The dialog stays open and mRunning stays true while the second request runs.
					verification_transmitter.execute(params);
				} else {
					closeLoadingDialog();
					mRunning = false;
					Entry<String, DialogInterface.OnClickListener> action = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
							getResources().getString(R.string.message_ok), null);
					((MainActivity) requireActivity())
							.displayAlert(
									getResources().getString(
											R.string.title_alert_country),
									getResources().getString(
											R.string.message_alert_country),
									R.drawable.alert, null, action, true);
				}
			} else {
				Entry<String, DialogInterface.OnClickListener> action = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
						getResources().getString(R.string.message_ok), null);

				closeLoadingDialog();
				// The error title and message from this reply are shown as received, unlike the
				// not-found branch of onVerificationCompleted, which decrypts them.
				String title = response_object.getString(TAG_ERROR_TITLE);
				String desc = response_object.getString(TAG_ERROR_MESSAGE);
				((MainActivity) requireActivity()).displayAlert(title, desc,
						R.drawable.fail, null, action, true);
				verifyButton.requestFocus();
				mRunning = false;
			}

		} catch (Exception e) {
			// A missing reply (no connection) or a missing key ends the request as in
			// onVerificationCompleted: the dialog closes and the running flag clears.
			e.printStackTrace();
			closeLoadingDialog();
			mRunning = false;
		}
	}

	@Override
	public void onVerificationStarted() {
		mRunning = true;
		// Changes the text of the dialog opened by onTaskStarted; if no dialog is showing, nothing
		// changes.
		updateLoadingDialog(getResources().getString(
				R.string.message_verifying));
	}

	@Override
	public void onVerificationCancelled() {
		mRunning = false;
		closeLoadingDialog();
	}

	@Override
	public void onVerificationCompleted(final JSONObject response_object) {
		try {
			// Extract Data from JSONObject
			this.response_object = response_object;

			boolean student_found = response_object.getBoolean(TAG_FOUND);
			String message_title;
			String message_details;
			if (student_found) {
				boolean hasExpired = false;
				// A found student can still carry an error; only the value "expired" stops the
				// flow, and any other value lets it continue.
				if (response_object.has("error")) {
					String netError = response_object.getString("error");

					if (netError.equals("expired")) {
						hasExpired = true;
					}
				}
				if (hasExpired) {
					Entry<String, DialogInterface.OnClickListener> action = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
							getResources().getString(R.string.message_ok), null);
					((MainActivity) requireActivity())
							.displayAlert(
									getResources().getString(
											R.string.title_alert_expired),
									getResources().getString(
											R.string.message_alert_expired),
									R.drawable.alert, null, action, true);
					verifyButton.requestFocus();
					closeLoadingDialog();
					mRunning = false;
				} else {
					JSONObject student = response_object
							.getJSONObject(TAG_STUDENT);

					// Open Set Pin Dialog
					final SetPinDialogFragment newFragment = new SetPinDialogFragment(
							R.string.createPinDialogTitle, this);
					// With an empty installation ID the PIN dialog opens at once and the Parse
					// installation is not tagged.
					if (ParseInstallation.getCurrentInstallation()
							.getInstallationId().trim().length() == 0) {
						newFragment.setRetainInstance(true);
						newFragment.show(getChildFragmentManager(), "dialog");
					} else {
						// Add passport no in ParseInstallation
						ParseInstallation.getCurrentInstallation().put(
								"passport_no",
								student.getString(TAG_TRAVEL_DOC).trim());

						// save expiry date to parse
						SimpleDateFormat formatter = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm", Locale.US);
						formatter.setTimeZone(TimeZone
								.getTimeZone("GMT+8:00"));
						// Slashes become dashes and " 00:00" is appended to fit the formatter, so
						// the expiry is read as midnight at the start of that day in GMT+8.
						Date expiryDate = (formatter.parse(student.getString(
								TAG_IKAD_EXPIRY).replace('/', '-')
								+ " 00:00"));

						// Add expiry date in Parse Installation
						ParseInstallation.getCurrentInstallation().put(
								"expired_on", expiryDate);

						// done runs whether or not the save failed, because its exception is not
						// checked; either way the PIN dialog opens and the request is marked
						// finished.
						ParseInstallation.getCurrentInstallation()
								.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										newFragment.setRetainInstance(true);
										newFragment
												.show(getChildFragmentManager(),
														"dialog");
										closeLoadingDialog();
										mRunning = false;
									}
								});
					}
				}
			} else {
				// In a not-found reply the error texts come encrypted and are decrypted before
				// they are shown.
				message_title = Tools.decrypt(response_object
						.getString(TAG_ERROR_TITLE));
				message_details = Tools.decrypt(response_object
						.getString(TAG_ERROR_MESSAGE));
				Entry<String, DialogInterface.OnClickListener> action = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
						getResources().getString(R.string.message_ok), null);

				((MainActivity) requireActivity()).displayAlert(message_title,
						message_details, R.drawable.fail, null, action, true);
				verifyButton.requestFocus();
				closeLoadingDialog();
				mRunning = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			closeLoadingDialog();
			mRunning = false;
		}
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	private ProgressDialog pDialog;

	public void displayLoadingDialog(Activity activity) {
		// Each call creates a new dialog; it cannot be dismissed by the user, so it stays until
		// closeLoadingDialog runs.
		pDialog = new ProgressDialog(activity);
		pDialog.setMessage(getResources().getString(R.string.message_validating));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	public void closeLoadingDialog() {
		// The reference is cleared so later update and close calls do nothing until a new dialog
		// is created.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	public void updateLoadingDialog(String message) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.setMessage(message);
		}
	}

	@Override
	public void onPinNextPressed(String pin) {
		try {
			// If adding the PIN fails, only the stack trace is printed; the save is still
			// attempted.
			response_object.put(TAG_PIN, pin);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The success alert and its navigation appear only when the save returns true; on false
		// nothing is shown.
		if (saveStudentData(response_object)) {
			Entry<String, DialogInterface.OnClickListener> action = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
					getResources().getString(R.string.message_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Obtain the shared Tracker instance.
							EMGSapplication application = (EMGSapplication) requireActivity()
									.getApplication();
							Tracker mTracker = application
									.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
							// Records the verification event only when the user confirms the
							// success alert.
							mTracker.send(new HitBuilders.EventBuilder()
									.setCategory(
											getResources()
													.getString(
															R.string.verify_event_category))
									.setAction(
											getResources()
													.getString(
															R.string.verify_event_action))
									.setLabel(
											getResources()
													.getString(
															R.string.verify_event_label))
									.build());
							dialog.dismiss();
							((MainActivity) getActivity()).hideSoftKeyboard();

							// Before goTo, which detaches this fragment from the activity.
							getActivity().invalidateOptionsMenu();
							((MainActivity) getActivity())
									.goTo(new MyDigitalIDFragment());

						}
					});

			((MainActivity) requireActivity())
					.displayAlert(
							getResources().getString(
									R.string.title_success_verified),
							getResources().getString(
									R.string.message_success_verified),
							R.drawable.success, null, action, false);
		}
	}

	/**
	 * Every field is read with getString, so a missing key or a date not in day/month/year form
	 * throws, the catch returns false and nothing is written. Strings are encrypted, dates are
	 * kept as Date objects, and the record always uses ID 1, so it is inserted when absent and
	 * replaced otherwise.
	 */
	public boolean saveStudentData(JSONObject response_object) {
		boolean save_successful = false;
		try {
			JSONObject student = response_object.getJSONObject(TAG_STUDENT);
			String app_id = Tools.encrypt(student.getString(TAG_APP_ID));
			String full_name = Tools.encrypt(student
					.getString(TAG_FULL_NAME));
			String passport_no = Tools.encrypt(student
					.getString(TAG_TRAVEL_DOC));
			Date dob = dateFormat.parse(student.getString(TAG_DOB));

			String gender = Tools.encrypt(student
					.getString(TAG_GENDER));
			String nationality_label = Tools.encrypt(student
					.getString(TAG_NATIONALITY_LABEL));
			String university_id = Tools.encrypt(student
					.getString(TAG_UNI_ID));
			String university_name = Tools.encrypt(student
					.getString(TAG_UNI_NAME));
			String university_addr = Tools.encrypt(student
					.getString(TAG_UNI_ADDR));
			String university_city = Tools.encrypt(student
					.getString(TAG_UNI_CITY));
			String university_postcode = Tools.encrypt(student
					.getString(TAG_UNI_POST_CODE));
			String university_state = Tools.encrypt(student
					.getString(TAG_UNI_STATE));
			Date ikad_expiry = dateFormat.parse(student
					.getString(TAG_IKAD_EXPIRY));
			String student_id = Tools.encrypt(student
					.getString(TAG_STUDENT_ID));
			Date ins_start_date = dateFormat.parse(student
					.getString(TAG_INS_START));
			Date ins_end_date = dateFormat.parse(student
					.getString(TAG_INS_VOID));
			String ins_type = Tools.encrypt(student
					.getString(TAG_INS_TYPE));
			String ins_amount = Tools.encrypt(student
					.getString(TAG_INS_AMOUNT));
			String md_status = Tools.encrypt(student
					.getString(TAG_MD_STATUS));
			String md_what_to_do = Tools.encrypt(student
					.getString(TAG_WHAT_TO_DO));
			// The same field is parsed again below to work out the medical expiry.
			Date md_date = dateFormat.parse(student
					.getString(TAG_MD_DATE));

			// Medical details expire six months after the check, but never
			// later than the iKad expiry
			Date d = dateFormat.parse(student.getString(TAG_MD_DATE));
			Calendar c = Calendar.getInstance();

			c.setTime(d);
			// Calendar.add clamps to the month's end, so adding six months to day 31 lands on day
			// 30 when the target month has 30 days.
			c.add(Calendar.MONTH, 6);
			Date validExpiryDate = c.getTime();
			Date studyValidExpiry = ikad_expiry;
			Date expiry;
			// When the two dates are equal, the iKad expiry is chosen because after returns false.
			if (studyValidExpiry.after(validExpiryDate)) {
				expiry = validExpiryDate;
			} else {
				expiry = studyValidExpiry;
			}
			Log.e("calculated medical details expity date is ",
					dateFormat.format(expiry));
			// The photo is stored without encryption, unlike the other strings.
			String photo = student.getString(TAG_PHOTO);
			// The same encrypted PIN goes to both the database and the preferences.
			String pin = Tools.encrypt(response_object.getString(TAG_PIN));

			String course_name = Tools.encrypt(student
					.getString(TAG_COURSE_NAME));
			String student_pass_number = Tools.encrypt(student
					.getString(TAG_STUDENT_PASS_NUMBER));

			DatabaseHandler db = new DatabaseHandler(getActivity());
			Student myStudent = db.getStudent(1);
			if (myStudent == null) {
				// The iKad ID and nationality code come from the form at save time, not from the
				// reply.
				String ikad_id = Tools.encrypt(VerificationFragment.this.ikad_id
						.getText().toString());
				String nationality_c = Tools
						.encrypt(nationality.getCountryCodeOfSelected());
				db.addStudent(new Student(1, app_id, full_name, passport_no,
						dob, gender, nationality_label,
						nationality_c, null, university_id,
						university_name, university_addr, university_city,
						university_postcode, university_state, ikad_expiry,
						ikad_id, student_id, ins_start_date,
						ins_end_date, ins_type, ins_amount, md_status,
						md_date, expiry, md_what_to_do, photo,
						pin, new Date(), null, 0, course_name, student_pass_number));
				pref = getActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
				editor = pref.edit();
				editor.putBoolean("isVerfied", true);
				editor.putBoolean("isAccessExpired", false);
				// The PIN just set is the one the unlock dialogs check first.
				editor.putString("PIN", pin);
				// Insurance counts as present whenever the insurance type is non-empty.
				editor.putBoolean("hasInsurance", !(student
						.getString(TAG_INS_TYPE).length() == 0));
				// apply writes in the background, while the update branch below uses commit, which
				// writes before returning.
				editor.apply();

			} else {
				String ikad_id = Tools.encrypt(VerificationFragment.this.ikad_id
						.getText().toString());
				String nationality_c = Tools
						.encrypt(nationality.getCountryCodeOfSelected());
				db.updateStudent(new Student(1, app_id, full_name, passport_no,
						dob, gender, nationality_label,
						nationality_c, null, university_id,
						university_name, university_addr, university_city,
						university_postcode, university_state, ikad_expiry,
						ikad_id, student_id, ins_start_date,
						ins_end_date, ins_type, ins_amount, md_status,
						md_date, expiry, md_what_to_do, photo,
						pin, new Date(), null, 0, course_name, student_pass_number));
				pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
				editor = pref.edit();
				editor.putBoolean("isVerfied", true);
				editor.putBoolean("isAccessExpired", false);
				editor.putString("PIN", pin);
				editor.putBoolean("hasInsurance", !(student
						.getString(TAG_INS_TYPE).length() == 0));
				editor.commit();
			}
			save_successful = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return save_successful;
	}

	private ConnectivityManager conMgr;
	VerificationJSONTransmitter verification_transmitter;

	private String imei;

	/**
	 * From Android Q onward this returns ANDROID_ID. On older versions it returns null without
	 * READ_PHONE_STATE; with the permission it returns the telephony device ID, falling back to
	 * ANDROID_ID when that ID is null.
	 */
	public static String getDeviceId(Context c) {
		final String android_id;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			android_id = Settings.Secure.getString(
					c.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} else {
			final TelephonyManager telephonyManager
					= (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			if (telephonyManager.getDeviceId() != null) {
				android_id = telephonyManager.getDeviceId();
			} else {
				android_id = Settings.Secure.getString(
						c.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}
		return android_id;
	}

	/**
	 * The only shown way to fill the masked iKad field; saveStudentData later encrypts whatever
	 * text it holds.
	 */
	public void insertTagID(String tagID) {
		ikad_id.setText(tagID);
	}

	@Override
	public int getIndex() {
		return INDEX;
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

}
