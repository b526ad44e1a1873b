/*
 * Collects a student's name, passport number, nationality and email, checks them locally, and
 * posts them to a registration service through JSONTransmitter, with this activity as its
 * TaskListener. The form is prefilled from the stored student, from a remembered passport and
 * nationality setting, or from intent extras; extras also trigger an immediate submit. The
 * transmitter callbacks drive the loading dialog and mRunning. A valid reply creates or updates
 * student row 1, tags the Parse installation and opens the email verification dialog. Confirming
 * that dialog marks the email verified, stores a local notification and a preference flag, and
 * finishes with RESULT_OK.
 */
package com.edu.emgs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.edu.emgs.component.CountryAutoCompleteTextView;
import com.edu.emgs.component.CustomDialogFragment;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.NotificationModel;
import com.edu.emgs.model.Settings;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity implements com.edu.emgs.component.TaskListener{

	/**
	 * Set to true in onTaskStarted and back to false on cancellation or after the reply is
	 * handled; reported through isRunning.
	 */
	private boolean 						mRunning;
	private SharedPreferences 				pref;
	EditText								email, email2, passport_no, name;
	CountryAutoCompleteTextView 			nationality;
	/**
	 * Holds the reply's isValid value. It is read only inside onTaskCompleted.
	 */
	private boolean 						valid 									= 		false;
	Button 									submitButton, doLaterButton;
	/**
	 * JSON key under which the encrypted, "||"-joined compound string is posted.
	 */
	private static final String DATA_TAG 			= 				"compound_data";
	private static final String TAG_ERROR_MESSAGE 	= 				"message_details";
	private static final String TAG_ERROR_TITLE 	= 				"message_title";
	private static final String VALIDATION_STATUS 	= 				"isValid"; 
	private static final String TAG_EMAIL_ID_VERIFICATION_CODE 	= 				"email_id_verification_code";
	/**
	 * Verification code from a successful reply. It is stored with the student and passed to the
	 * verification dialog.
	 */
	String 				email_id_verification_code;
	JSONTransmitter 			transmitter;
	
	private static final String	PREF_NAME 				= 					"MyPref";
	/**
	 * 0 is the value of Context.MODE_PRIVATE, so the preferences file is readable only by this
	 * app.
	 */
	private static final int 	PRIVATE_MODE 			= 					0;
	private ProgressDialog 					pDialog;
	
	/**
	 * Holds the verification dialog most recently shown by showEmailVerificationDialog.
	 */
	private EmailVerificationDialogFragment newFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_regitration);
		
		// Supplies the "fullname" and "gender" values used when a new student row is built in
		// onTaskCompleted.
		pref = getApplicationContext().getSharedPreferences(PREF_NAME,	PRIVATE_MODE);
		
		/*ACTIVITY DECLARATIONS*/
		name = findViewById(R.id.registration_name_field);
		passport_no = findViewById(R.id.info_passport_no_field);
		nationality = findViewById(R.id.nationality_auto);
		email = findViewById(R.id.reg_email_field);
		email2 = findViewById(R.id.reg_email_field2);
		
		DatabaseHandler dh = new DatabaseHandler(this);
		// Id 1 is the single student row this activity reads and writes. Both the insert and the
		// update below also use id 1.
		Student student = dh.getStudent(1);
		Settings rememberMe = dh.getSettings("rememberme");		
		
		// Stored values go through Tools.decrypt before display. Name, passport and nationality
		// are locked, so only the email fields stay editable.
		if(student!=null)
		{
			try {
				name.setText(Tools.decrypt(student.getFullName()));
				name.setEnabled(false);
				passport_no.setText(Tools.decrypt(student.getTravelDoc()));
				passport_no.setEnabled(false);
				nationality.setText(Tools.decrypt(student.getNationality()));
				nationality.setEnabled(false);
				email.setText(Tools.decrypt(student.getEmail_id()));
				email2.setText(Tools.decrypt(student.getEmail_id()));
				// The null test is on the raw stored email, not the decrypted one. A stored email
				// opens the verification dialog at once, using the stored code.
				if(student.getEmail_id()!=null)
				{
					showEmailVerificationDialog(student.getEmail_id_verification_code());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(student == null && rememberMe!=null && rememberMe.getId()>0)
		{
			// Reached only when there is no student row and the remember-me setting has a positive
			// id. Both keys are read before either field is set, so if "nationality" is missing,
			// the JSONException leaves both fields unchanged.
			String valueJSON = rememberMe.getValue();
			try {
				JSONObject json = new JSONObject(valueJSON);
				String passport = json.getString("passport");
				String nation = json.getString("nationality");
				
				passport_no.setText(passport);
				nationality.setText(nation);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		// Extras are applied last, so they overwrite any prefill above. For an absent key,
		// getString returns null, which shows as empty text.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			name.setText(bundle.getString("name"));
			passport_no.setText(bundle.getString("passportno"));
			nationality.setText(bundle.getString("nationality"));
			email.setText(bundle.getString("email"));
			email2.setText(bundle.getString("email"));
		}
		
		/*Button EVENTS*/
		submitButton = findViewById(R.id.submit_reg_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitRegistration();
			}
		});
		
		doLaterButton = findViewById(R.id.reg_do_later_button);
		doLaterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without calling setResult, so the caller gets the default canceled
				// result.
				Tools.setFromProfile(false);
				finish();
			}
		});
		// Details handed in by the caller (a face match) are sent at once; an empty form waits for Submit.
		if(bundle!=null)
			submitRegistration();
	}

	protected void submitRegistration() {		
		boolean isFilled = false;
		boolean emailMatched = false;
		boolean validEmailAddress = false;		

		if (passport_no.getText().length() != 0 && nationality.getText().length() != 0 && name.getText().length() != 0 && email.getText().length() != 0 && email2.getText().length() != 0)
			isFilled = true;					
		//Mandatory items should be filled.
		if (isFilled){
			// Email address & confirmed email address should be the same
			if (email.getText().toString().trim().equalsIgnoreCase(email2.getText().toString().trim())){
				emailMatched = true;
			}
			if (emailMatched){
				// Valid Email address
				if (Tools.isValidEmail(email.getText().toString().trim())){
					validEmailAddress = true;
				}
				if (validEmailAddress){
					//CountryCode Not null
					if (nationality.getCountryCodeOfSelected().length() > 1){
						ConnectivityManager conMgr = (ConnectivityManager) getSystemService(
								CONNECTIVITY_SERVICE);
						// Only this alert's OK button has a listener, which dismisses the dialog.
						// The other alerts pass a null listener.
						if (conMgr.getActiveNetworkInfo() != null) {
							// Internet
							toStudent_info(name.getText().toString().trim(), nationality.getCountryCodeOfSelected(), 
									passport_no.getText().toString().trim(), email
													.getText().toString().trim());
						} else {
							// No Internet
							Map.Entry<String, DialogInterface.OnClickListener> ok = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
									getResources().getString(
											R.string.message_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.dismiss();
										}
									});
							// In every alert here, the OK entry fills the negativeButton slot and
							// positiveButton is null.
							displayAlert(
									getResources()
											.getString(
													R.string.title_alert_no_internet),
									getResources()
											.getString(
													R.string.message_alert_no_internet),
									R.drawable.alert, null, ok, true);

						}
					} else {
						// Country code empty
						// Country of nationality field must selected from the drop-down menu
						Map.Entry<String, DialogInterface.OnClickListener> ok = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
								getResources().getString(R.string.message_ok),
								null);
						displayAlert(
								getResources()
										.getString(
												R.string.title_alert_country),
								getResources()
										.getString(
												R.string.message_alert_country),
								R.drawable.alert, null, ok, true);
					}
				} else {
					// Invalid Email Address									
					Map.Entry<String, DialogInterface.OnClickListener> ok = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
							getResources().getString(
									R.string.message_ok),
							null);
					displayAlert(getResources()
							.getString(
									R.string.title_error_invalid_email),
									getResources()
									.getString(
											R.string.message_error_invalid_email),
									R.drawable.alert, null, ok, true);
				}
			} else {
				//Emails are not confirmed
				// Email Address and Email Address Confirmed fields should be the same
				Map.Entry<String, DialogInterface.OnClickListener> ok = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
						getResources().getString(R.string.message_ok),
						null);
				displayAlert(
						getResources().getString(
								R.string.title_alert_email_not_match),
						getResources().getString(
								R.string.message_alert_email_not_match),
						R.drawable.alert, null, ok, true);
			}
		} else {
			//Mandatory Info missing
			Map.Entry<String, DialogInterface.OnClickListener> ok = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
					getResources().getString(R.string.message_ok),
					null);
			displayAlert(getResources().getString(
					R.string.title_alert_missing_info),
					getResources().getString(
							R.string.message_alert_missing_info),
					R.drawable.alert, null, ok, true);
		}
	}

	/**
	 * 
	 * @param fullname
	 * @param nationality
	 * @param travel_no
	 * @param emailID
	 */
	private void toStudent_info(String fullname,
			String nationality, 			/*country code*/
			String travel_no, String emailID) {

		String compoundData = fullname.trim() + "||" + nationality.trim() + "||"
				+ travel_no.trim() + "||" + emailID.trim();
		JSONObject params = new JSONObject();

		try {
			Log.e("", "MY BEAUTIFUL STRING For Student " + Tools.encrypt(compoundData));
			// Only the value returned by Tools.encrypt for the joined string is sent, under
			// DATA_TAG.
			params.put(DATA_TAG, Tools.encrypt(compoundData)); //encrypted
			// create a new  instance
			transmitter = new JSONTransmitter(getResources().getString(R.string.StudentRegistrationURL),this);
			transmitter.execute(params);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
	        if (e instanceof JSONException) {
	            Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
	        } else if (e instanceof NullPointerException) {
	            Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");       	
	        } else {
	            Log.e("UNKNOWN ERROR", "An unknown error occurred");
	        }
			e.printStackTrace();
		}
	}
	

	/**
	 * @param messageTitle 		- title of the dialog
	 * @param messageContent	- message of the dialog
	 * @param messageIcon		- icon of the dialog
	 * @param positiveButton	- positive button of the dialog
	 * @param negativeButton	- negative button of the dialog
	 * @param setCancelable		- cancelable property of the dialog
	 * @return the shown dialog fragment
	 */
	public CustomDialogFragment displayAlert(
			String messageTitle,
			String messageContent,
			int messageIcon,
			Map.Entry<String, DialogInterface.OnClickListener> positiveButton,
			Map.Entry<String, DialogInterface.OnClickListener> negativeButton,
			boolean setCancelable) {
		// The dialog is shown under the tag "tag" and kept across configuration changes by
		// setRetainInstance.
		FragmentManager fm = getSupportFragmentManager();
		CustomDialogFragment fragment = new CustomDialogFragment(messageTitle, 						//title
				messageContent, 						//message
				messageIcon, 							//icon
				positiveButton, 						//positive button
				negativeButton, 						//negative button
				setCancelable);							//cancellable

		fragment.show(fm, "tag");
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	
	public void showEmailVerificationDialog(String email_id_verification_code)
	{
		// The from-registration flag is set before the dialog appears, whether the dialog comes
		// from onCreate or from a valid reply.
		Tools.setFromRegistration(true);		

		// Create an instance of the dialog fragment and show it		
		DialogInterface.OnClickListener emailVerified = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Marking the email as verified
					DatabaseHandler dh = new DatabaseHandler(getApplicationContext());
					dh.updateEmailIsVerified();
					//creating notification local here.
	            	Date date = new Date();
	            	dh.addNotification(new NotificationModel(1                				 		                      	                                     
	                        ,-1,
	                        "EMGS" 				/*hardcoded*/
	                        , "Your registration was successful!"
	                        , "You can now use the \"My Notifications\" screen to view all your notifications!"
	                        , null, null, null,
	                        0, "unread", 
	                        date));
					
					// The installation is updated only when it has a non-blank id. The save runs
					// in the background, and its callback ignores errors.
					if (ParseInstallation.getCurrentInstallation().getInstallationId().trim().length() != 0) {
						ParseInstallation.getCurrentInstallation().put("isEmailVerified", true);
						ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
							}
						});
					}									
					
					EMGSapplication.PUSHNOTIFICATION = true;
					SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();
					editor.putBoolean("isVerfied", true);
					// commit writes synchronously, so the flag is saved before finish runs.
					editor.commit();
					System.out.println("RegistrationActivity finish here");
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK,returnIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		FragmentManager fm = getSupportFragmentManager();
		// The dialog gets its title resource, the confirm listener above and the expected
		// verification code.
		newFragment 		= new EmailVerificationDialogFragment(R.string.emailVerificationDialogTitle, emailVerified, email_id_verification_code);		
		newFragment.setRetainInstance(true);
		newFragment.show(fm, "dialog");
	}
	
	@Override
	public void onTaskStarted() {
		mRunning = true;
		displayLoadingDialog(this);
	}

	@Override
	public void onTaskCancelled() {
		mRunning = false;
		closeLoadingDialog();
	}

	@Override
	public void onTaskCompleted(JSONObject data) {
		// A null reply or a missing isValid key lands in the catch blocks below and shows the
		// failure alert.
		try 
		{
			// get the 'isValid' param to see if the request was valid
			System.out.println(data);
			valid = data.getBoolean(VALIDATION_STATUS);										
			if(valid == false)
			{	
				Map.Entry<String, DialogInterface.OnClickListener> positiveButton;	
				positiveButton = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
				
				//Retrieve error title and message
				String errorTitle = data.getString(TAG_ERROR_TITLE);
				String errorMessage = data.getString(TAG_ERROR_MESSAGE);
				Log.e("TAG_ERROR_TITLE ", errorTitle);
				Log.e("TAG_ERROR_MESSAGE ", errorMessage);
				//calling the displayAlert method
				displayAlert(errorTitle, errorMessage, R.drawable.fail, null,
						positiveButton, true);
				valid = false;
				//registration is unsuccessful		
			}
			else // if valid is true
			{
			    // Without a code in the reply, JSONException skips all storage and shows the
			    // failure alert.
			    email_id_verification_code = data.getString(TAG_EMAIL_ID_VERIFICATION_CODE);  
			        
		        try{
		        	DatabaseHandler dh = new DatabaseHandler(this);
		        	Student student = dh.getStudent(1);
		        	// The raw code is sent to the installation, and an encrypted copy goes into
		        	// the student row.
		        	String nationCode = nationality.getCountryCodeOfSelected();
					// If there is no row, a full row is inserted. If a row exists without an
					// email, only the email and code are updated. If the row already has an email,
					// nothing is stored and only the dialog opens with the new code.
					if(student == null)
					{
						Log.i("Nationality", ("---"+nationality.getText().toString()));
						
						// Full name and gender come from pref, not from the name field. Both the
						// nationality text and its code are stored, each encrypted. The
						// registration date is now, and the verified value is 0.
						Student student1 = new Student(1,
								null,
								Tools.encrypt(pref.getString("fullname", "").trim()),
								Tools.encrypt(passport_no.getText().toString().trim()),
								null,
								Tools.encrypt(pref.getString("gender", "").trim()),
								Tools.encrypt(nationality.getText().toString().trim()),
								Tools.encrypt(nationCode.trim()), 
								Tools.encrypt(email.getText().toString().trim()),
								null, null, null, null, null, null, null, null, null, null,
								null, null, null, null, null, null, null, null, null, 
								new Date(), email_id_verification_code, 0, null, null);
						
						dh.addStudentInfo(student1);
						
						String installationID = ParseInstallation.getCurrentInstallation().getInstallationId().trim();
						if (installationID != null && installationID.length() != 0){
							// Locale.US keeps the upper-casing independent of the device locale.
							// The installation also joins the "global" channel, and its
							// isEmailVerified is reset to false until the dialog is confirmed.
							ParseInstallation.getCurrentInstallation().put("passport_no", passport_no.getText().toString().toUpperCase(Locale.US).trim());
							ParseInstallation.getCurrentInstallation().put("emailAddress", email.getText().toString().trim());	
							ParseInstallation.getCurrentInstallation().put("natCode", nationCode);
							ParseInstallation.getCurrentInstallation().put("isEmailVerified", false);
							ParseInstallation.getCurrentInstallation().addAllUnique("channels", Arrays.asList("global"));
							
							ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
								}
							});				            		
						}		
						
					}
					else if(student!=null && student.getEmail_id()==null)
					{
						Log.i("Nationality", ("---"+nationality.getText().toString()));
						
						// Only id 1, the encrypted email, the new code and 0 are given. All other
						// fields are passed as null.
						Student student2 = new Student(1,
								null, null,
								null, null, null, null, null, 
								Tools.encrypt(email.getText().toString().trim()),
								null, null, null, null, null, null, null, null, null,
								null, null, null, null, null, null, null, null, null,
								null, null, email_id_verification_code, 0, null, null);						
						
						dh.updateStudentInfo(student2);
						
						String installationID = ParseInstallation.getCurrentInstallation().getInstallationId().trim();
						if (installationID != null && installationID.length() != 0){
							ParseInstallation.getCurrentInstallation().put("emailAddress", email.getText().toString().trim());
							ParseInstallation.getCurrentInstallation().put("natCode", nationCode);	
							ParseInstallation.getCurrentInstallation().put("isEmailVerified", false);
							
							ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
								}
							});					            		
						}
					}
					// Reached on all three paths above, so every valid reply ends in the
					// verification dialog.
					showEmailVerificationDialog(email_id_verification_code);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					// A storage failure shows the failure alert. The inner finally below still
					// runs.
					displayRegistrationFailed();
				}
				finally
				{
					// Runs whether storage succeeded or failed. When coming from the application
					// status screen, the nationality and passport text are copied into Tools.
					if(Tools.isFromAppStatus()){

						Tools.setNationality(nationality.getText().toString().trim());
						Tools.setPassport_no(passport_no.getText().toString().trim());
						Log.e("","From Application Status Application");
					}						
					
					Tools.setFromProfile(false);
					Tools.setFromRegistration(true);
				}
		    }

		} 
		catch (NullPointerException e) 
		{
			e.printStackTrace();
			displayRegistrationFailed();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			displayRegistrationFailed();
		} 
		finally 
		{
			// Runs on every path, including valid replies, so the loading dialog always closes and
			// isRunning returns false afterward.
			closeLoadingDialog();
			mRunning = false;
		} //end of finally
	}//end of onTaskCompleted

	/**
	 * Tells the user that the registration did not go through: no reply, a bad one, or the student
	 * could not be stored.
	 */
	private void displayRegistrationFailed() {
		Map.Entry<String, DialogInterface.OnClickListener> ok = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(
				getResources().getString(R.string.message_ok), null);
		displayAlert("Registration Failed", "Your registration could not be completed. Please try again.",
				R.drawable.fail, null, ok, true);
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}
	
	/**
	 * Displays the loading dialog when submitting the user's registration
	 * @param context of the dialog
	 */
	public void displayLoadingDialog(Activity context) {
		// Not cancelable, so the user cannot dismiss it while the request runs; only
		// closeLoadingDialog removes it.
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(getResources().getString(
				R.string.message_registaring));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	/**
	 * Closes the loading dialog
	 */
	public void closeLoadingDialog() {
		// pDialog is set to null after dismissing, so a second call, such as after a cancellation,
		// does nothing.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

}
