package com.edu.emgs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MyIKadFragment extends MyFragment {

	public static final String TITLE = "My i-Kad";
	public static final int INDEX = 3;
	/**
	 * Locale.US fixes the digits and format regardless of the device locale.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy",
		Locale.US);

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private static final String PREF_NAME = "MyPref";
	private static final String PIN_VALUE = "pin_value";
	private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

	private static Bitmap decodedByte = null;

	// ImageView to display image of the i-Kad/Student card
	private ImageView card;
	private PinDialogFragment newFragment;
	private Bitmap bitmap; // Use to Display Details on the card image of my iKad fragment
	private String pinVal = "";
	private static final int GRID_COUNT = 200;

	public MyIKadFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_my_ikad, container, false);

		try {
			card = view.findViewById(R.id.my_ikad);         // Instantiating the ImageView object
		} catch (Exception e) {
			if (e instanceof ClassCastException) {
				Log.e("CAST ERROR", "Unable to cast one of the objects in the view");
			} else {
				Log.e("UNKNOWN ERROR", "An unknown error occurred");
				e.printStackTrace();
			}
		}

		// Getting the student object from database
		DatabaseHandler db = new DatabaseHandler(getActivity());        // Instantiate DatabaseHandler object
		// The stored student is always read with id 1.
		Student student = db.getStudent(1);

		// Get the printed student details
		Bitmap bitmap = printStudentDetails(getActivity(), student);

		if (bitmap != null) {
			// Setting Bitmap to the ImageView
			card.setImageBitmap(bitmap);
		}

		pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// Once either the PIN or biometrics succeeds, the flag persists and later visits show the
		// card without prompting.
		if (pref.contains("authenticated") && pref.getBoolean("authenticated", false)) {
			card.setVisibility(View.VISIBLE);
		} else {
			// Restore the entered pin value when the fragment is recreated, e.g. after screen rotation
			if (savedInstanceState != null) {
				// This can be null: onSaveInstanceState stores the key only once a PIN dialog
				// exists.
				pinVal = savedInstanceState.getString(PIN_VALUE);
			}
			showFingerPrint();

		}

		Tracker t = ((EMGSapplication)getActivity().getApplication())
			.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
		t.setScreenName(TITLE);
		t.send(new HitBuilders.AppViewBuilder().build());

		return view;
	}

	private void showPinDialog(String pinVal) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same effect as a biometric success: persist the flag and reveal the card.
				editor = pref.edit();
				editor.putBoolean("authenticated", true);
				editor.apply();
				card.setVisibility(View.VISIBLE);
			}
		};
		newFragment = new PinDialogFragment(R.string.pinDialogTitle, listener, pinVal); //instantiate it with listener
		// Keeps the dialog instance and its listener across configuration changes. It is this
		// fragment's child, so it goes when this fragment (whose card the listener shows) goes.
		newFragment.setRetainInstance(true);
		newFragment.show(getChildFragmentManager(), "dialog"); //show the dialog fragment

	}

	private void showFingerPrint() {
		Executor executor = ContextCompat.getMainExecutor(requireContext());
		// Callbacks run on the main executor, so they may touch the card view.
		BiometricPrompt biometricPrompt = new BiometricPrompt(MyIKadFragment.this,
			executor, new BiometricPrompt.AuthenticationCallback() {

			@Override
			public void onAuthenticationError(int errorCode,
											  @NonNull CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				Log.i("onAuthenticationError", "TRUE");
				// Every error ends here, including the "Use PIN" negative button and user cancel,
				// so all of them fall back to the PIN dialog.
				showPinDialog(pinVal);
			}

			@Override
			public void onAuthenticationSucceeded(
				@NonNull BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				Log.i("onAuthenticateSucceeded", "TRUE");
				editor = pref.edit();
				editor.putBoolean("authenticated", true);
				editor.apply();
				card.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAuthenticationFailed() {
				// An unrecognised attempt keeps the prompt open for another try and grants
				// nothing.
				super.onAuthenticationFailed();
				Log.i("onAuthenticationFailed", "TRUE");
			}
		});

		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
			.setTitle("Unlock feature")
			.setSubtitle("Unlock using your biometric credential")
			.setNegativeButtonText("Use PIN")
			.build();

		// Displays the "log in" prompt.
		biometricPrompt.authenticate(promptInfo);


	}

	private Bitmap printStudentDetails(Context context, Student item) {

		Bitmap result = null;
		try {
			// Get the density of the primary display in the current context.
			float scale = context.getResources().getDisplayMetrics().density;
			// Decode the card background image
			Bitmap bitmapFromDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.my_ikad);
			Bitmap.Config bitmapConfig = bitmapFromDrawable.getConfig();
			// set default bitmap config if none
			if(bitmapConfig == null) {
				// getConfig can return null for some decoded formats, and copy needs a concrete
				// config.
				bitmapConfig = Bitmap.Config.ARGB_8888;
			}
			// decodeResource returns an immutable bitmap and a Canvas needs a mutable one, so the
			// copy comes before the original is recycled.
			bitmap = bitmapFromDrawable.copy(bitmapConfig, true);
			bitmapFromDrawable.recycle();
			Canvas canvas = new Canvas(bitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(getResources().getColor(android.R.color.black));
			// Set the font to add the details on the image of i-kad card

			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

			// Converts 18 dp to its equivalent px
			paint.setTextSize((int) (18 * scale));

			Log.e("checking only", canvas.getWidth()+" and height is "+canvas.getHeight());

			// Integer division before the float store: a 1080 px wide canvas gives 5, not 5.4.
			// Every position below is a multiple of this truncated unit out of a 200-unit grid. A
			// canvas narrower than 200 px gives 0, the photo scaling then throws, and the method
			// returns null.
			float width_ratio = canvas.getWidth() / GRID_COUNT;


			// Decode base64 string from student photo to an image
			byte[] decodedString = Base64.decode(item.getPhoto(), Base64.DEFAULT);
			decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

			// Draw Student Photo
			decodedByte = Bitmap.createScaledBitmap(decodedByte, (int) (62*width_ratio), (int) (78*width_ratio), true);
			canvas.drawBitmap(decodedByte, 16*width_ratio, 40*width_ratio, paint);
			// decodedByte is static and is recycled again in the catch block and in onDestroy.
			// Recycling an already recycled bitmap has no effect.
			decodedByte.recycle();

			// Draw Student Name
			paint.setTextSize((int) (18 * scale));
			// The name sits at grid row 45, below its "Name:" label at row 40, even though it is
			// drawn first.
			canvas.drawText(Tools.decrypt(item.getFullName()), 83*width_ratio, 45*width_ratio, paint);

			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			// The cast truncates. At density 2.625, 14 dp gives 36.75, which becomes 36 px.
			float smallScale = (int) (14 * scale);
			paint.setTextSize(smallScale);

			// Horizontal layout items
			// Name label
			canvas.drawText("Name:", 83*width_ratio, 40*width_ratio, paint);

			// First column items
			// Passport number label
			paint.setTextSize(smallScale);
			canvas.drawText("Passport number:", 83*width_ratio, 50*width_ratio, paint);
			// Passport number
			paint.setTextSize((int) (16 * scale));
			canvas.drawText(Tools.decrypt(item.getTravelDoc()).toUpperCase(Locale.ENGLISH), 83*width_ratio, 55*width_ratio, paint);

			// Second column items
			// Nationality label
			paint.setTextSize(smallScale);
			canvas.drawText("Nationality:", 150*width_ratio, 50*width_ratio, paint);
			// Nationality
			paint.setTextSize((int) (16 * scale));
			canvas.drawText(Tools.decrypt(item.getNationality()).toUpperCase(Locale.ENGLISH), 150*width_ratio, 55*width_ratio, paint);

			// First column items
			// Date of birth label
			paint.setTextSize(smallScale);
			canvas.drawText("Date of birth:", 83*width_ratio, 60*width_ratio, paint);
			// Date of birth
			paint.setTextSize((int) (16 * scale));
			canvas.drawText(df.format(item.getDob()), 83*width_ratio, 65*width_ratio, paint);

			// Second column items
			// Gender label
			paint.setTextSize(smallScale);
			canvas.drawText("Gender:", 150*width_ratio, 60*width_ratio, paint);
			// Gender
			paint.setTextSize((int) (16 * scale));
			canvas.drawText(Tools.decrypt(item.getGender()).toUpperCase(Locale.ENGLISH), 150*width_ratio, 65*width_ratio, paint);

            System.out.println("STUDENT_PASSPORT_REF_NO"+App.STUDENT_PASSPORT_REF_NO);

			// First column items
			// Reference number label
			paint.setTextSize(smallScale);
			canvas.drawText("Reference number:", 83*width_ratio, 70*width_ratio, paint);
			// Reference number
			paint.setTextSize((int) (16 * scale));
			try {
				// A failure decrypting or upper-casing the reference number leaves that field
				// blank instead of discarding the whole card.
				canvas.drawText(Tools.decrypt(item.getStudentPassNumber()).toUpperCase(Locale.ENGLISH), 83*width_ratio, 75*width_ratio, paint);
			}catch (Exception e){
			}

			// First column items
			// Institution label
			paint.setTextSize(smallScale);
			canvas.drawText("Institution:", 83*width_ratio, 80*width_ratio, paint);
			// Institution
			paint.setTextSize((int) (16 * scale));
			canvas.drawText(Tools.decrypt(item.getUniName()).toUpperCase(Locale.ENGLISH), 83*width_ratio, 85*width_ratio, paint);

			// First column items
			// Expiry date label
			paint.setTextSize(smallScale);
			// Expiry is placed at row 110, below the address block starting at row 90, leaving
			// room for wrapped address lines.
			canvas.drawText("Expiry date:", 83*width_ratio, 110*width_ratio, paint);
			// Expiry date
			paint.setTextSize((int) (16 * scale));
			canvas.drawText(df.format(item.getIkadExpity()), 83*width_ratio, 115*width_ratio, paint);

			// TextView properties initialization for address details
			TextView tv;
			LinearLayout linear;
			String tempAddr2 = "";

			// First column items
			// Address label
			paint.setTextSize(smallScale);
			canvas.drawText("Address:", 83*width_ratio, 90*width_ratio, paint);
			// Address
			paint.setTextSize((int) (16 * scale));
			System.out.println("uniAddr2");

			if (item.getUniCity() != null) {
				tempAddr2 += Tools.decrypt(item.getUniCity()) + " ";
				System.out.println(Tools.decrypt(item.getUniCity()));
			}

			if (item.getUniPostCode() != null) {
				tempAddr2 += Tools.decrypt(item.getUniPostCode()) + " ";
				System.out.println(Tools.decrypt(item.getUniPostCode()));
			}

			if (item.getUniState() != null) {
				tempAddr2 += Tools.decrypt(item.getUniState());
				System.out.println(Tools.decrypt(item.getUniState()));
			}

			// Must do this layout logic in order to add mutiline address into the canvas
			linear = new LinearLayout(getActivity());
			tv = new TextView(getActivity());
			tv.setVisibility(View.VISIBLE);
			//This is the address
			tv.setText(Tools.decrypt(item.getUniAddr()) +
				(tempAddr2.length() > 0 ? ", " : "") +
				tempAddr2);

			// The address wraps at 83 grid units wide.
			tv.setMaxWidth((int)(83*width_ratio)); //set the max width
			// TextView sizes are in sp, unlike the Paint sizes above, which are in px.
			tv.setTextSize(16); //set the text size
			tv.setTextColor(getResources().getColor(android.R.color.black)); //set the text color
			tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)); //set font
			linear.addView(tv); //add the textview with address details
			System.out.println(tv.getText());
			// Plain pixel counts passed as measure specs carry the UNSPECIFIED mode, so only
			// setMaxWidth limits the width and the address wraps.
			linear.measure(canvas.getWidth(), canvas.getHeight()); //measure linear layout
			linear.layout(0, 0, canvas.getWidth(), canvas.getHeight()); //set linear layout width/height
			// This shifts the origin for everything drawn afterwards, so it must stay after all
			// drawText calls. The layout at (0, 0) then lands at grid point (83, 90).
			canvas.translate(83*width_ratio, 90*width_ratio); //move renderer to location so that the address is displayed in the correct place on the bitmap
			linear.draw(canvas); //draw linear layout onto the canvas

			// Assigned only after every draw has succeeded. Any exception above returns null, and
			// the ImageView is then left without an image.
			result = bitmap;
			
		}catch(Exception e) {
			e.printStackTrace();
			if(decodedByte != null) {
				decodedByte.recycle();
			}
			return null;
		}
		
		return result;
	}

	// Saves the pin value
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (newFragment != null) {
			outState.putString(PIN_VALUE, newFragment.getPinVal());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("dang", "bang");
		if (decodedByte != null) {
			decodedByte.recycle();
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	@Override
	public void backPressed(MainActivity activity) {
		activity.goTo(new ProfileFragment());
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	public int getIndex() {
		return INDEX;
	}

}
