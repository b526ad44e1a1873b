/*
 * Stores one student profile, pushed notifications and option/value settings in a local SQLite
 * database through Android's SQLiteOpenHelper. The helper creates three tables in onCreate and
 * brings older schemas forward in onUpgrade, one version step at a time. Most public methods open
 * the database, build ContentValues or a query from the column constants, run one statement and
 * close the database before returning. Dates pass through two shared formats, a day/month/year one
 * for student dates and a sortable date-time one for verified_at and the created times, so each
 * column must be written and read with the same one. Every student update method targets the row
 * with id 1.
 */
package com.edu.emgs.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.edu.emgs.model.NotificationModel;
import com.edu.emgs.model.Settings;
import com.edu.emgs.model.Student;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * SQLiteOpenHelper calls onCreate when no database file exists yet and onUpgrade when the stored
 * version is lower than DATABASE_VERSION; the file is opened lazily on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the helper run onUpgrade on existing installs with the old number
	 * as oldVersion; a new version needs its own step at the end of onUpgrade, since the steps
	 * chain upward from 1.
	 */
	private static final int DATABASE_VERSION = 6;

	private static final String DATABASE_NAME = "studentManager";

	/**
	 * Column names of the student table, shared by onCreate, the ALTER steps in onUpgrade and the
	 * projection in getStudent, so renaming a constant renames the stored column and existing
	 * databases would not have it.
	 */
	private static final String TABLE_STUDENT_DETAILS = "student_details";
	private static final String KEY_ID = "id";
	private static final String TAG_APP_ID = "app_id";
	private static final String TAG_FULL_NAME = "fullname";
	private static final String TAG_TRAVEL_DOC = "travel_doc_no";
	private static final String TAG_DOB = "dob";
	private static final String TAG_GENDER = "gender";
	private static final String TAG_EMAIL_ID = "email_id";
	private static final String TAG_NATIONALITY_LABEL = "nationality_label";
	private static final String TAG_NATIONALITY_CODE = "nationality_code";
	private static final String TAG_UNI_ID = "ihe_id";
	private static final String TAG_UNI_NAME = "ihe_name";
	private static final String TAG_UNI_ADDR = "ihe_addr";
	private static final String TAG_UNI_CITY = "ihe_city";
	private static final String TAG_UNI_STATE = "ihe_state";
	private static final String TAG_UNI_POST_CODE = "ihe_postcode";
	private static final String TAG_STUDENT_ID = "student_id";
	private static final String TAG_IKAD_ID = "ikad_id";
	private static final String TAG_IKAD_EXPIRY = "expired_on";
	private static final String TAG_INS_START = "insurance_started_on";
	private static final String TAG_INS_VOID = "insurance_voided_on";
	private static final String TAG_INS_TYPE = "insurance";
	private static final String TAG_INS_AMOUNT = "insurance_amount";
	private static final String TAG_MD_STATUS = "mc_status";
	private static final String TAG_MD_ATTND_DATE = "mc_at";
	private static final String TAG_MD_EXP_DATE = "mc_exp";
	private static final String TAG_WHAT_TO_DO = "mc_what_todo";
	private static final String TAG_PHOTO = "photo";
	private static final String TAG_PIN = "pin";
	private static final String TAG_COURSE_NAME = "course_name";
	private static final String TAG_STUDENT_PASS_NUMBER = "student_pass_number";
	
	/**
	 * Added to existing databases by step 2 of onUpgrade; onCreate declares email_id_is_verified
	 * as INTEGER while that step adds it as TEXT.
	 */
	private static final String TAG_EMAIL_ID_VERIFICATION_CODE = "email_id_verification_code";
	private static final String TAG_EMAIL_ID_IS_VERIFIED = "email_id_is_verified";

	private static final String TAG_VERIFIED_AT = "verified_at";

	/**
	 * The local id is the autoincrement key used by the status, important and delete methods,
	 * while notification_id is a separate, non-unique column used for lookups and
	 * updateNotification.
	 */
	private static final String TABLE_NOTIFICATION = "notification";
	// Notification table column names
	private static final String KEY_ID_N = "id";
	private static final String TAG_FROM_N = "n_from";
	private static final String TAG_TITLE_N = "title";
	private static final String TAG_ALERT_N = "alert";
	private static final String TAG_PICTURE_N = "picture";
	private static final String TAG_URI_N = "uri";
	private static final String TAG_POST_IMAGE_N = "post_image";
	private static final String TAG_IS_IMPORTANT_N = "is_important";
	private static final String TAG_STATUS_N = "status";
	private static final String TAG_CREATEDATETIME_N = "create_datetime";
	private static final String TAG_NOTIFICATION_ID = "notification_id";

	/**
	 * Settings rows are free-form option/value text pairs; option has no unique constraint, so
	 * nothing in the schema stops two rows with the same option.
	 */
	private static final String TABLE_SETTINGS = "settings";
	private static final String KEY_ID_S = "id";
	private static final String TAG_OPTION_S = "option";
	private static final String TAG_VALUE_S = "value";
	private static final String TAG_CREATEDATETIME_S = "create_datetime";

	/**
	 * Student date columns (dob, expiry, insurance and medical dates) are stored as day/month/year
	 * text in this pattern, and getStudent parses them back with the same pattern.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
			Locale.getDefault());
	/**
	 * Used for verified_at and both create_datetime columns. Its fields run from year down to
	 * seconds, zero-padded, so sorting these strings as text also sorts them in time, which the
	 * ORDER BY in getAllNotification relies on.
	 */
	private static final SimpleDateFormat datetimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * Used only by getStudent; every other query method declares its own local cursor, which hides
	 * this field.
	 */
	Cursor cursor;

	/**
	 * The column order id, option, value, create_datetime matters because getSettings reads SELECT
	 * * by positions 0 to 3.
	 */
	private static final String CREATE_SETTINGS_TABLE = "CREATE TABLE "
			+ TABLE_SETTINGS + "(" + KEY_ID_S
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + TAG_OPTION_S + " TEXT,"
			+ TAG_VALUE_S + " TEXT," + TAG_CREATEDATETIME_S + " DATE" + ")";

	/**
	 * Used by onCreate and by upgrade step 1. Because it already holds every current column, a
	 * table created by step 1 makes the later ALTERs for notification_id, n_from, picture,
	 * post_image and is_important fail, and their catches treat that as the column already
	 * existing.
	 */
	private static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE "
			+ TABLE_NOTIFICATION + "(" + KEY_ID_N
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + TAG_NOTIFICATION_ID
			+ " INTEGER, " + TAG_FROM_N + " TEXT, " + TAG_TITLE_N
			+ " TEXT,"
			+ TAG_ALERT_N
			+ " TEXT, "
			+ TAG_PICTURE_N
			+ " TEXT, "
			+ TAG_URI_N
			+ " TEXT, "
			+ TAG_POST_IMAGE_N
			+ " TEXT, "
			+ TAG_IS_IMPORTANT_N
			+ " INTEGER,"
			+ TAG_STATUS_N
			+ " TEXT, " + TAG_CREATEDATETIME_N + " DATE) ";

	/**
	 * Only records the name and version; no file is touched until a method asks for a database.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is INTEGER PRIMARY KEY without AUTOINCREMENT, so the caller supplies it and the
		// update methods address it as 1. The DATE columns hold the formatted text from dateFormat
		// or datetimeFormat.
		String CREATE_IKAD_TABLE = "CREATE TABLE " + TABLE_STUDENT_DETAILS
				+ "(" + KEY_ID + " INTEGER PRIMARY KEY," + TAG_APP_ID
				+ " TEXT," + TAG_FULL_NAME + " TEXT," + TAG_TRAVEL_DOC
				+ " TEXT," + TAG_DOB + " DATE," + TAG_GENDER + " TEXT,"
				+ TAG_NATIONALITY_LABEL + " TEXT," + TAG_NATIONALITY_CODE
				+ " TEXT," + TAG_EMAIL_ID + " TEXT," + TAG_UNI_ID + " TEXT,"
				+ TAG_UNI_NAME + " TEXT," + TAG_UNI_ADDR + " TEXT,"
				+ TAG_UNI_CITY + " TEXT," + TAG_UNI_POST_CODE + " TEXT,"
				+ TAG_UNI_STATE + " TEXT," + TAG_IKAD_EXPIRY + " DATE,"
				+ TAG_IKAD_ID + " TEXT," + TAG_STUDENT_ID + " TEXT,"
				+ TAG_INS_START + " DATE," + TAG_INS_VOID + " DATE,"
				+ TAG_INS_TYPE + " TEXT," + TAG_INS_AMOUNT + " TEXT,"
				+ TAG_MD_STATUS + " TEXT," + TAG_WHAT_TO_DO + " TEXT,"
				+ TAG_MD_ATTND_DATE + " DATE," + TAG_MD_EXP_DATE + " DATE,"
				+ TAG_PHOTO + " TEXT," + TAG_PIN + " TEXT," + TAG_VERIFIED_AT
				+ " DATE," + TAG_EMAIL_ID_VERIFICATION_CODE 
				+ " TEXT," + TAG_EMAIL_ID_IS_VERIFIED 
				+ " INTEGER,"+ TAG_COURSE_NAME + " TEXT,"
				+ TAG_STUDENT_PASS_NUMBER + " TEXT" +")";

		// Each table is created in its own try, so a failure on one is logged and the other two
		// are still attempted.
		try {
			db.execSQL(CREATE_IKAD_TABLE);
		} catch (SQLException e) {
			Log.e(e.getMessage(), "CREATE_IKAD_TABLE ERROR ");
		}

		try {
			db.execSQL(CREATE_NOTIFICATION_TABLE);
		} catch (SQLException e) {
			Log.e("Notification table", CREATE_NOTIFICATION_TABLE);
			Log.e(e.getMessage(), "CREATE_NOTIFICATION_TABLE ERROR ");
		}
		try {
			db.execSQL(CREATE_SETTINGS_TABLE);
		} catch (SQLException e) {
			Log.e(e.getMessage(), "CREATE_SETTINGS_TABLE ERROR ");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Steps run as a chain: each block that succeeds sets oldVersion to the next number, so
		// the following if continues from there. From version 3, for example, step 3 sets 4, step
		// 4 sets 5 and step 5 runs, all in one call.
		if (oldVersion == 1) {
			try {
				// The ihe_id and app_id additions are caught one by one so that a column already
				// present does not stop the step; any SQLException here is taken to mean the
				// column exists.
				try {
					db.execSQL("ALTER TABLE " + TABLE_STUDENT_DETAILS + " ADD COLUMN " + TAG_UNI_ID  + " TEXT");
				} catch (SQLException sqlE1) {
					Log.i("ADD COLUMN ihe_id", "ihe_id already exists");
				}
				try {
					db.execSQL("ALTER TABLE " + TABLE_STUDENT_DETAILS + " ADD COLUMN " + TAG_APP_ID + " TEXT");
				} catch (SQLException e) {
					Log.i("ADD COLUMN app_id", "app_id already exists");
				}

				// Unlike the two above, a failure here or in the table creation goes to the outer
				// catch with oldVersion still 1, so none of the later steps run in this call.
				db.execSQL("ALTER TABLE " + TABLE_STUDENT_DETAILS + " ADD COLUMN " + TAG_EMAIL_ID  + " TEXT");
				db.execSQL(CREATE_NOTIFICATION_TABLE);
				oldVersion = 2;
				Log.e("CREATE_NOTIFICATION_TABLE", "Succeed");
			} catch (SQLException sqlE) {
				Log.e("SQLite DB Operation Error", sqlE.getMessage());
			}

		}
		if (oldVersion == 2) {
			try {
				try {
					db.execSQL("ALTER TABLE " + TABLE_STUDENT_DETAILS + " ADD COLUMN " + TAG_EMAIL_ID_VERIFICATION_CODE  + " TEXT");
				} catch (SQLException e) {
					Log.i("ADD COLUMN email_id_verification_code", "email_id_verification_code already exists");
				}
				try {
				db.execSQL("ALTER TABLE " + TABLE_STUDENT_DETAILS + " ADD COLUMN " + TAG_EMAIL_ID_IS_VERIFIED  + " TEXT");
				} catch (SQLException e) {
					Log.i("ADD COLUMN email_id_is_verified", "email_id_is_verified already exists");
				}
				// Both additions are caught individually, so this step always advances to 3.
				oldVersion = 3;
			} catch (SQLException sqlE) {
				Log.e("SQLite DB Operation Error", sqlE.getMessage());
			}

		}
		// Both paths set version 4: a failed ALTER is taken to mean notification_id already
		// exists.
		if(oldVersion==3){
			try {
				db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " +TAG_NOTIFICATION_ID+ " INTEGER");
				oldVersion = 4;
			}catch (SQLException sqlE) {
				try {
					Log.i("ADD COLUMN notification_id", "notification_id already exists");
					oldVersion = 4;
				} catch (SQLException sqlEE) {
					Log.e("SQLite DB Operation Error", sqlEE.getMessage());
				}
			}
		}
		
		// oldVersion moves to 5 even when the table creation fails, so that failure is only logged
		// and step 5 still runs.
		if(oldVersion==4){			
			try {
				db.execSQL(CREATE_SETTINGS_TABLE);				
			} catch (SQLException e) {
				Log.e("CREATE_SETTINGS_TABLE ERROR ", e.getMessage());
			}
			oldVersion = 5;
		}
		// Last step, so it does not set oldVersion. Each ALTER is caught separately, so columns
		// that are already present are skipped without stopping the rest.
		if (oldVersion == 5) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + TAG_FROM_N + " TEXT ");
			} catch (SQLException e) {
				Log.i("ADD COLUMN n_from", "n_from already exists");
			}
			try {
				db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + TAG_PICTURE_N + " TEXT ");
			} catch (SQLException e) {
				Log.i("ADD COLUMN picture", "picture already exists");
			}
			try {
				db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + TAG_POST_IMAGE_N + " TEXT");
			} catch (SQLException e) {
				Log.i("ADD COLUMN post_image", "post_image already exists");
			}
			try {
				db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + TAG_IS_IMPORTANT_N + " INTEGER");
			} catch (SQLException e) {
				Log.i("ADD COLUMN is_important", "is_important already exists");
			}
			// onCreate has these student columns and no earlier step adds them.
			for (String column : new String[] { TAG_COURSE_NAME, TAG_STUDENT_PASS_NUMBER }) {
				try {
					db.execSQL("ALTER TABLE " + TABLE_STUDENT_DETAILS + " ADD COLUMN " + column + " TEXT");
				} catch (SQLException e) {
					Log.i("ADD COLUMN " + column, column + " already exists");
				}
			}
		}
	}

	/**
	 * Inserts a full profile row under the caller's id. Each date getter's result goes straight to
	 * a formatter, so none of them may be null. insert's return value is ignored, so if a row with
	 * this id already exists the primary key rejects the new row and the old row stays as it was.
	 */
	public void addStudent(Student student) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, student.getId());
		values.put(TAG_APP_ID, student.getAppId());
		values.put(TAG_FULL_NAME, student.getFullName());
		values.put(TAG_TRAVEL_DOC, student.getTravelDoc());
		values.put(TAG_DOB, dateFormat.format(student.getDob()));
		values.put(TAG_GENDER, student.getGender());
		values.put(TAG_NATIONALITY_LABEL, student.getNationality());
		values.put(TAG_NATIONALITY_CODE, student.getNationality_code());
		values.put(TAG_EMAIL_ID, student.getEmail_id());

		values.put(TAG_UNI_ID, student.getUniId());
		values.put(TAG_UNI_NAME, student.getUniName());
		values.put(TAG_UNI_ADDR, student.getUniAddr());
		values.put(TAG_UNI_CITY, student.getUniCity());
		values.put(TAG_UNI_POST_CODE, student.getUniPostCode());
		values.put(TAG_UNI_STATE, student.getUniState());
		values.put(TAG_IKAD_EXPIRY, dateFormat.format(student.getIkadExpity()));
		values.put(TAG_IKAD_ID, student.getIkadID());

		values.put(TAG_STUDENT_ID, student.getStudentId());

		values.put(TAG_INS_START,
				dateFormat.format(student.getInsStart()));
		values.put(TAG_INS_VOID,
				dateFormat.format(student.getInsVoid()));
		values.put(TAG_INS_TYPE, student.getInsType());
		values.put(TAG_INS_AMOUNT, student.getInsAmount());

		values.put(TAG_WHAT_TO_DO, student.getNext());
		values.put(TAG_MD_STATUS, student.getMdStatus());
		values.put(TAG_MD_ATTND_DATE,
				dateFormat.format(student.getMdAttnDate()));
		values.put(TAG_MD_EXP_DATE, dateFormat.format(student.getMdExpDate()));

		values.put(TAG_PHOTO, student.getPhoto());
		values.put(TAG_PIN, student.getPin());

		// verified_at uses the date-time pattern, unlike the other student dates, and getStudent
		// parses column 28 with that same pattern.
		values.put(TAG_VERIFIED_AT,
				datetimeFormat.format(student.getVerified_at()));

		// Any code held by the Student is not stored here; updateStudentInfo and addStudentInfo
		// are the methods that write the real verification code.
		values.put(TAG_EMAIL_ID_VERIFICATION_CODE, "");
		values.put(TAG_EMAIL_ID_IS_VERIFIED, student.getEmail_id_is_verified());		
		
		values.put(TAG_COURSE_NAME, student.getCourseName());
		values.put(TAG_STUDENT_PASS_NUMBER, student.getStudentPassNumber());

		db.insert(TABLE_STUDENT_DETAILS, null, values);
		db.close();
	}

	/**
	 * Inserts a partial row with only identity, nationality and email fields. Every other column,
	 * including all the date columns, stays NULL, which getStudent handles by checking for null
	 * before parsing. As in addStudent, an id clash leaves the existing row unchanged.
	 */
	public void addStudentInfo(Student student) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TAG_EMAIL_ID_IS_VERIFIED, student.getEmail_id_is_verified());
		values.put(TAG_EMAIL_ID_VERIFICATION_CODE, student.getEmail_id_verification_code());
		values.put(TAG_EMAIL_ID, student.getEmail_id());		
		values.put(KEY_ID, student.getId());
		values.put(TAG_FULL_NAME, student.getFullName());
		values.put(TAG_TRAVEL_DOC, student.getTravelDoc());
		values.put(TAG_NATIONALITY_LABEL, student.getNationality());
		values.put(TAG_NATIONALITY_CODE, student.getNationality_code());

		db.insert(TABLE_STUDENT_DETAILS, null, values);
		db.close();
	}

	/**
	 * Reads the row with the given id into a Student. Returns null when no row matches or when a
	 * value fails to parse.
	 */
	public Student getStudent(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		cursor = db.query(TABLE_STUDENT_DETAILS, new String[] { KEY_ID,
				TAG_APP_ID, TAG_FULL_NAME, TAG_TRAVEL_DOC, TAG_DOB, TAG_GENDER,
				TAG_NATIONALITY_LABEL, TAG_NATIONALITY_CODE, TAG_EMAIL_ID,
				TAG_UNI_ID, TAG_UNI_NAME,

				TAG_UNI_ADDR, TAG_UNI_CITY, TAG_UNI_POST_CODE, TAG_UNI_STATE,
				TAG_IKAD_EXPIRY, TAG_IKAD_ID,

				TAG_STUDENT_ID,

				TAG_INS_START, TAG_INS_VOID, TAG_INS_TYPE, TAG_INS_AMOUNT,

				TAG_MD_STATUS, TAG_MD_ATTND_DATE, TAG_MD_EXP_DATE,
				TAG_WHAT_TO_DO, TAG_PHOTO, TAG_PIN, TAG_VERIFIED_AT, 
				TAG_EMAIL_ID_VERIFICATION_CODE, TAG_EMAIL_ID_IS_VERIFIED, TAG_COURSE_NAME, TAG_STUDENT_PASS_NUMBER}, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		if (cursor != null)
			if (cursor.moveToFirst())
				try {
					// Arguments are read by position, so the projection order above must match the
					// Student constructor order. Date columns are parsed only when they are
					// non-null. If id is NULL or not a number, Integer.parseInt throws, and the
					// method returns null. A NULL email_id_is_verified, as step 2 of onUpgrade
					// leaves it, reads as 0.
					Student student = new Student(
							Integer.parseInt(cursor.getString(0)),

							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							( cursor.getString(4)==null)? null:dateFormat
									.parse(cursor.getString(4)),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),

							cursor.getString(9),
							cursor.getString(10),
							cursor.getString(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getString(14),

							(cursor.getString(15)==null)? null: dateFormat
									.parse(cursor.getString(15)),

							cursor.getString(16),

							cursor.getString(17),

							(cursor.getString(18)==null)? null: dateFormat
									.parse(cursor.getString(18)),
							(cursor.getString(19)==null)? null: dateFormat
									.parse(cursor.getString(19)),
							cursor.getString(20),
							cursor.getString(21),

							cursor.getString(22),
							(cursor.getString(23)==null)? null: dateFormat
									.parse(cursor.getString(23)),
							 (cursor.getString(24)==null)? null:dateFormat
									.parse(cursor.getString(24)),
							cursor.getString(25),
							cursor.getString(26),
							cursor.getString(27),
							(cursor.getString(28)==null)? null: datetimeFormat
									.parse(cursor.getString(28)),
							cursor.getString(29),
							cursor.isNull(30) ? 0 : Integer.parseInt(cursor.getString(30)),							
							cursor.getString(31),
							cursor.getString(32)
							); 					
					// Returning from inside the try still runs the finally block, so the cursor
					// and database are closed before the caller receives the Student.
					return student;
				} catch (NumberFormatException | ParseException e) {
					e.printStackTrace();
				} finally {
					cursor.close();
					db.close();
				}

		// Reached when no row matches, or after a parse failure.
		cursor.close();
		return null;
	}

	/**
	 * Overwrites every profile column except id, email_id and the two verification columns. It
	 * always targets the row with id 1, whatever student.getId() holds, and the date getters must
	 * be non-null, as in addStudent. Returns the number of rows changed; this is 0 when row 1 does
	 * not exist, and nothing is inserted in that case.
	 */
	public int updateStudent(Student student) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TAG_APP_ID, student.getAppId());
		values.put(TAG_FULL_NAME, student.getFullName());
		values.put(TAG_TRAVEL_DOC, student.getTravelDoc());
		values.put(TAG_DOB, dateFormat.format(student.getDob()));
		values.put(TAG_GENDER, student.getGender());
		values.put(TAG_NATIONALITY_LABEL, student.getNationality());
		values.put(TAG_NATIONALITY_CODE, student.getNationality_code());

		values.put(TAG_UNI_ID, student.getUniId());
		values.put(TAG_UNI_NAME, student.getUniName());
		values.put(TAG_UNI_ADDR, student.getUniAddr());
		values.put(TAG_UNI_CITY, student.getUniCity());
		values.put(TAG_UNI_POST_CODE, student.getUniPostCode());
		values.put(TAG_UNI_STATE, student.getUniState());

		values.put(TAG_IKAD_EXPIRY, dateFormat.format(student.getIkadExpity()));
		values.put(TAG_IKAD_ID, student.getIkadID());

		values.put(TAG_STUDENT_ID, student.getStudentId());

		values.put(TAG_INS_START,
				dateFormat.format(student.getInsStart()));
		values.put(TAG_INS_VOID,
				dateFormat.format(student.getInsVoid()));
		values.put(TAG_INS_TYPE, student.getInsType());
		values.put(TAG_INS_AMOUNT, student.getInsAmount());

		values.put(TAG_WHAT_TO_DO, student.getNext());
		values.put(TAG_MD_STATUS, student.getMdStatus());
		values.put(TAG_MD_ATTND_DATE,
				dateFormat.format(student.getMdAttnDate()));
		values.put(TAG_MD_EXP_DATE, dateFormat.format(student.getMdExpDate()));

		values.put(TAG_PHOTO, student.getPhoto());
		values.put(TAG_PIN, student.getPin());

		values.put(TAG_VERIFIED_AT,
				datetimeFormat.format(student.getVerified_at()));
		
		values.put(TAG_COURSE_NAME, student.getCourseName());
		values.put(TAG_STUDENT_PASS_NUMBER, student.getStudentPassNumber());

		int i = db.update(TABLE_STUDENT_DETAILS, values, KEY_ID + " = ?",
				new String[] { String.valueOf(1) });

		db.close();

		return i;
	}
	
	/**
	 * Replaces only the pin of row 1 and returns the changed-row count, which is 1 or 0 because id
	 * is the primary key.
	 */
	public int updateStudentPIN(String pin) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();		
		values.put(TAG_PIN, pin);
		
		int i = db.update(TABLE_STUDENT_DETAILS, values, KEY_ID + " = ?",
				new String[] { String.valueOf(1) });
		
		db.close();
		
		return i;
	}
	/**
	 * Writes the email and both verification fields together on row 1, leaving the rest of the
	 * profile as stored.
	 */
	public int updateStudentInfo(Student student) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();		
		values.put(TAG_EMAIL_ID, student.getEmail_id());
		values.put(TAG_EMAIL_ID_VERIFICATION_CODE, student.getEmail_id_verification_code());
		values.put(TAG_EMAIL_ID_IS_VERIFIED, student.getEmail_id_is_verified());
		
		int i = db.update(TABLE_STUDENT_DETAILS, values, KEY_ID + " = ?",
				new String[] { String.valueOf(1) });
		
		db.close();
		
		return i;
	}
	
	/**
	 * Refreshes only the fields listed here on row 1; the date, university, insurance, medical and
	 * pin columns keep their stored values.
	 */
	public int updateStudentInfoSync(Student student) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();		
		values.put(TAG_APP_ID,student.getAppId() );
		values.put(TAG_FULL_NAME,student.getFullName());
		values.put(TAG_TRAVEL_DOC, student.getTravelDoc());
		values.put(TAG_GENDER, student.getGender());
		values.put(TAG_NATIONALITY_CODE, student.getNationality_code());
        values.put(TAG_NATIONALITY_LABEL, student.getNationality());
        values.put(TAG_COURSE_NAME, student.getCourseName());
         values.put(TAG_PHOTO, student.getPhoto());
		
		int i = db.update(TABLE_STUDENT_DETAILS, values, KEY_ID + " = ?",
				new String[] { String.valueOf(1) });
		
		db.close();
		
		return i;
	}
	
	/**
	 * Sets email_id_is_verified to 1 on row 1 without reading any Student; getStudent then reads
	 * it back as 1.
	 */
	public int updateEmailIsVerified() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();		
		values.put(TAG_EMAIL_ID_IS_VERIFIED, 1);		
		
		int i = db.update(TABLE_STUDENT_DETAILS, values, KEY_ID + " = ?",
				new String[] { String.valueOf(1) });
		db.close();
		return i;
	}

	// add notification
	public void addNotification(NotificationModel notification) {		
		// Inserts under an auto-assigned local id. The model's notification_id goes into its own
		// non-unique column, so the same notification_id can be stored twice unless
		// isNotificationExist is checked first. createdatetime must be non-null because it goes
		// straight to the formatter.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAG_TITLE_N, notification.getTitle());
		values.put(TAG_NOTIFICATION_ID, notification.getNotification_id());
		values.put(TAG_FROM_N, notification.getFrom());
		values.put(TAG_ALERT_N, notification.getAlert());
		values.put(TAG_PICTURE_N, notification.getPicture());
		values.put(TAG_URI_N, notification.getUri());
		values.put(TAG_POST_IMAGE_N, notification.getPost_image());
		values.put(TAG_IS_IMPORTANT_N, notification.isImportant());
		values.put(TAG_STATUS_N, notification.getStatus());
		values.put(TAG_CREATEDATETIME_N,
				datetimeFormat.format(notification.getCreatedatetime()));

		db.insert(TABLE_NOTIFICATION,

				null, values);
		db.close();
	}

	// update notification
	public void updateNotification(NotificationModel notification) {
		// Matches on notification_id, not on the local id, so every stored row that shares that
		// notification_id receives the same values.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAG_TITLE_N, notification.getTitle());
		values.put(TAG_NOTIFICATION_ID, notification.getNotification_id());
		values.put(TAG_FROM_N, notification.getFrom());		
		values.put(TAG_ALERT_N, notification.getAlert());
		values.put(TAG_PICTURE_N, notification.getPicture());
		values.put(TAG_URI_N, notification.getUri());
		values.put(TAG_POST_IMAGE_N, notification.getPost_image());
		values.put(TAG_IS_IMPORTANT_N, notification.isImportant());
		values.put(TAG_STATUS_N, notification.getStatus());
		values.put(TAG_CREATEDATETIME_N,
				datetimeFormat.format(notification.getCreatedatetime()));

		db.update(TABLE_NOTIFICATION,

				values, TAG_NOTIFICATION_ID + " = ?",

				new String[] { String.valueOf(notification.getNotification_id()) });		
		db.close();
		
	}

	// get all notification
	public ArrayList<NotificationModel> getAllNotification() {
		// Returns every notification, newest create_datetime first; an empty table gives an empty
		// list. A numeric or date column that fails to parse is logged and its setter is skipped,
		// so one bad value does not drop the row.
		ArrayList<NotificationModel> list = new ArrayList<NotificationModel>();
		// The columns are listed by name so that the position indexes below stay fixed, even
		// though the upgrade steps appended several of them to the table in a different physical
		// order.
		String selectQuery = "SELECT id,notification_id,n_from,title,alert,picture,uri,post_image,is_important,status,create_datetime FROM "
				+ TABLE_NOTIFICATION + " ORDER BY " + TAG_CREATEDATETIME_N + " DESC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		NotificationModel notification;
		if (cursor.moveToFirst()) {
			do {
				notification = new NotificationModel();				
				try {
					// A NULL here, as in notification_id on rows stored before step 3 of
					// onUpgrade, makes parseInt throw NumberFormatException. The exception is
					// caught and that field is left unset.
					notification.setId(Integer.parseInt(cursor.getString(0)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}		
				try {
					notification.setNotification_id(Integer.parseInt(cursor.getString(1)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}			
				notification.setFrom(cursor.getString(2));
				notification.setTitle(cursor.getString(3));			
				notification.setAlert(cursor.getString(4));
				notification.setPicture(cursor.getString(5));
				notification.setUri(cursor.getString(6));				
				notification.setPost_image(cursor.getString(7));
				try {
					notification.setImportant(Integer.parseInt(cursor.getString(8)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}				
				notification.setStatus(cursor.getString(9));
				try {
					notification.setCreatedatetime(datetimeFormat
							.parse(cursor.getString(10)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				list.add(notification);
				
				Log.e("Notification", "ID:"+ cursor.getString(1));
				Log.e("Notification ", "FROM:"+ cursor.getString(2));
				Log.e("Notification ", "TITLE:"+ cursor.getString(3));		
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Opens and closes a readable database of its own, and the result is only logged.
		Log.e("Notification Count", "Number:"+getUnreadNotificationCount());
		return list;
	}
	
	public NotificationModel getNotificationById(int id) {		
		// Looks up by the local primary key. The int is concatenated into the SQL, so only digits
		// and a sign can appear, and the INTEGER column's affinity lets the quoted text '5' match
		// id 5.
		String query = "SELECT id,notification_id,n_from,title,alert,picture,uri,post_image,is_important,status,create_datetime FROM "
						+ TABLE_NOTIFICATION
						+ " WHERE "
						+ KEY_ID_N
						+ " ='"
						+ id
						+ "'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// A model is created before the lookup, so when nothing matches the caller gets an
		// unfilled NotificationModel rather than null, and absence has to be judged from its
		// fields.
		NotificationModel notification = new NotificationModel();
		if (cursor.moveToFirst()) {
			do {
				try {
					notification.setId(Integer.parseInt(cursor.getString(0)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}		
				try {
					notification.setNotification_id(Integer.parseInt(cursor.getString(1)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}			
				notification.setFrom(cursor.getString(2));
				notification.setTitle(cursor.getString(3));			
				notification.setAlert(cursor.getString(4));
				notification.setPicture(cursor.getString(5));
				notification.setUri(cursor.getString(6));
				notification.setPost_image(cursor.getString(7));
				try {
					notification.setImportant(Integer.parseInt(cursor.getString(8)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}				
				notification.setStatus(cursor.getString(9));
				try {
					notification.setCreatedatetime(datetimeFormat
							.parse(cursor.getString(10)));
				} catch (ParseException e) {
					e.printStackTrace();
				}				
			}while (cursor.moveToNext()) ;
		}
		cursor.close();		
		return notification;
	}
	public NotificationModel getNotificationByNotification_id(int notification_id) {	
		// Maps the row the same way as getNotificationById but filters on notification_id, which
		// is not unique. With duplicates, the loop leaves the fields of whichever matching row
		// comes last, and the query has no ORDER BY to fix which one that is.
		String query = "SELECT id,notification_id,n_from,title,alert,picture,uri,post_image,is_important,status,create_datetime FROM "
						+ TABLE_NOTIFICATION
						+ " WHERE "
						+ TAG_NOTIFICATION_ID
						+ " ='"
						+ notification_id
						+ "'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		NotificationModel notification = new NotificationModel();
		if (cursor.moveToFirst()) {
			do {
				try {
					notification.setId(Integer.parseInt(cursor.getString(0)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}		
				try {
					notification.setNotification_id(Integer.parseInt(cursor.getString(1)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}			
				notification.setFrom(cursor.getString(2));
				notification.setTitle(cursor.getString(3));			
				notification.setAlert(cursor.getString(4));
				notification.setPicture(cursor.getString(5));
				notification.setUri(cursor.getString(6));
				notification.setPost_image(cursor.getString(7));
				try {
					notification.setImportant(Integer.parseInt(cursor.getString(8)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}				
				notification.setStatus(cursor.getString(9));
				try {
					notification.setCreatedatetime(datetimeFormat
							.parse(cursor.getString(10)));
				} catch (ParseException e) {
					e.printStackTrace();
				}				
			}while (cursor.moveToNext()) ;
		}
		cursor.close();		
		return notification;
	}

	/**
	 * Counts rows whose status is exactly the text unread. The comparison is case-sensitive, so
	 * NULL, other values or other letter cases are not counted.
	 */
	public int getUnreadNotificationCount (){
		String countQuery = "SELECT  * FROM "
				+ TABLE_NOTIFICATION + " WHERE " + TAG_STATUS_N + "='unread'";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}
	
	// check whether a notification with the given notification id is stored
	public boolean isNotificationExist(int id) {
		// Fetches the matching ids only to count them, and returns true for one or more rows with
		// this notification_id.
		String countQuery = "SELECT  id FROM " + TABLE_NOTIFICATION + " WHERE "+ TAG_NOTIFICATION_ID +"='" + id + "'";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count > 0;
	}
	
	// set status of notification from unread to read
	public int updateNotificationStatus(NotificationModel notification) {
		// Writes whatever status the model currently holds, so the caller sets it first. The row
		// is found by local id, and the return value is the number of rows changed.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TAG_STATUS_N, notification.getStatus());

		int i = db.update(TABLE_NOTIFICATION,

		values, "id = ?",
				new String[] { String.valueOf(notification.getId()) });
		db.close();

		return i;
	}
	
	// set the important flag of a notification
	public int updateNotificationImportant(NotificationModel notification) {
		// Changes only is_important on the row with the model's local id, and returns 1 when that
		// row exists or 0 otherwise.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TAG_IS_IMPORTANT_N, notification.isImportant());

		int i = db.update(TABLE_NOTIFICATION,

		values, "id = ?",
				new String[] { String.valueOf(notification.getId()) });
		db.close();

		return i;
	}

	// delete notification
	public void deleteNotification(NotificationModel notification) {
		// Deletes by local id, so the model's id must be the one read back from the table;
		// addNotification does not set it on the model.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NOTIFICATION, KEY_ID_N + " = ?",
				new String[] { String.valueOf(notification.getId()) });
		db.close();
	}
	
	public boolean addSettings(Settings setting) {		
		
		// Returns true only when insert reports a new row id, since insert yields -1 on failure.
		// Because option is not unique, adding an option that is already stored creates a second
		// row; hasSettings can tell whether one exists.
		SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();		
        values.put(TAG_OPTION_S, setting.getOption());
        values.put(TAG_VALUE_S, setting.getValue());	
        values.put(TAG_CREATEDATETIME_S, datetimeFormat.format(setting.getCreateDateTime()) ) ;            
        
                
        try {
        	long row = db.insert(TABLE_SETTINGS, null, values);
			db.close();
			return row != -1;
		} catch (SQLException e) {
			Log.e("Adding settings faild ", e.getMessage()); 
			db.close();
			return false;
		}        
		
	}
	public boolean updateSettings(Settings setting){
		// Changes only value on the row found by id, so the Settings must carry the stored id, for
		// example one returned by getSettings. create_datetime keeps its original time. Returns
		// false when no row has that id.
		SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();		        
        values.put(TAG_VALUE_S, setting.getValue());         	

        int i = db.update(TABLE_SETTINGS, values, "id = ?",
                new String[] { String.valueOf(setting.getId()) });
        db.close();

        return i>0;
	}
	
	public Settings getSettings(String option) {		
		// Returns the first row for the option, or null when none exists. A null option becomes
		// the text null through String.valueOf, so it matches only rows whose option is literally
		// that word.
		String query = "SELECT  * FROM "
						+ TABLE_SETTINGS
						+ " WHERE "
						+ TAG_OPTION_S
						+ "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(option) });
		// With duplicate options and no ORDER BY, which row comes first is left to SQLite.
		if (cursor.moveToFirst()) {
			Settings setting = new Settings();      
			 try {
				setting.setId(Integer.parseInt(cursor.getString(0)));
			} catch (Exception e) {			
				e.printStackTrace();
			}       
			 setting.setOption(cursor.getString(1));
			 setting.setValue(cursor.getString(2));			 
			 try {
				setting.setCreateDateTime(datetimeFormat.parse(cursor.getString(3)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 cursor.close();
			 db.close();
			return setting;
		}else{			
			cursor.close();
			db.close();
			return null;			
		}
	}
	
	public boolean hasSettings(String option) {		
		// True when at least one row has this option; whole rows are fetched only to be counted.
		String query = "SELECT  * FROM "
						+ TABLE_SETTINGS
						+ " WHERE "
						+ TAG_OPTION_S
						+ "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(option) });
		int count = cursor.getCount();	
		cursor.close();
		db.close();
		return count > 0;		 
	}
	
	public boolean deleteSettings(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// delete returns the number of removed rows, so the method gives true when a row with this
		// id existed and false when none matched.
		int count = db.delete(TABLE_SETTINGS, KEY_ID_S + " = ?",  new String[] { String.valueOf(id) });
		
		if(count > 0){
			db.close();
			return true;			
		}else{
			db.close();
			return false;
		}
	}
	
}
