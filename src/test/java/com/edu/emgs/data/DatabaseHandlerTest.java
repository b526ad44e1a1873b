/*
 * Tests DatabaseHandler on the "studentManager" SQLite file of Robolectric's application context.
 * The tests cover upgrading a version-1 file, round trips of student, notification and settings
 * rows, and the update, delete and count queries. The upgrade test compares the column sets of a
 * freshly created database and an upgraded one, so a column added at creation must also be added
 * by the upgrade path. The null reads at the start of some tests show that each test begins with
 * no stored rows.
 */
package com.edu.emgs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.edu.emgs.model.NotificationModel;
import com.edu.emgs.model.Settings;
import com.edu.emgs.model.Student;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static List<TreeSet<String>> columns(SQLiteDatabase db) {
        List<TreeSet<String>> tables = new ArrayList<>();
        for (String table : new String[] {"student_details", "notification", "settings"}) {
            TreeSet<String> names = new TreeSet<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) names.add(c.getString(1));
            }
            tables.add(names);
        }
        return tables;
    }

    @Test
    public void versionOneDatabaseUpgradedToSixHasTheColumnsOfANewOne() {
        // The reference column sets come from a newly created database; the file is then deleted
        // so that the version-1 file below starts empty.
        List<TreeSet<String>> created = columns(new DatabaseHandler(context).getWritableDatabase());
        context.deleteDatabase("studentManager");

        // Version 1: the student table without the columns that later versions added.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("studentManager"), null);
        // Only student_details exists at version 1, so the upgrade must also create the
        // notification and settings tables for the column sets to match.
        v1.execSQL("CREATE TABLE student_details(id INTEGER PRIMARY KEY, fullname TEXT, travel_doc_no TEXT,"
                + " dob DATE, gender TEXT, nationality_label TEXT, nationality_code TEXT, ihe_name TEXT,"
                + " ihe_addr TEXT, ihe_city TEXT, ihe_postcode TEXT, ihe_state TEXT, expired_on DATE,"
                + " ikad_id TEXT, student_id TEXT, insurance_started_on DATE, insurance_voided_on DATE,"
                + " insurance TEXT, insurance_amount TEXT, mc_status TEXT, mc_what_todo TEXT, mc_at DATE,"
                + " mc_exp DATE, photo TEXT, pin TEXT, verified_at DATE)");
        // A row with a PIN shows that the upgrade keeps the stored data instead of dropping and
        // recreating the table.
        v1.execSQL("INSERT INTO student_details(id, fullname, pin) VALUES (?, ?, ?)", new Object[] { 1, "name", "1234" });
        // Marking the file as version 1 makes SQLiteOpenHelper run the handler's upgrade on its
        // next open; closing first lets the handler open the file itself.
        v1.setVersion(1);
        v1.close();

        assertEquals(created, columns(new DatabaseHandler(context).getWritableDatabase()));
        // The student stored before the upgrade is still read.
        assertEquals("1234", new DatabaseHandler(context).getStudent(1).getPin());
    }

    @Test
    public void studentNotificationAndSettingsRowsRoundTrip() throws Exception {
        DatabaseHandler db = new DatabaseHandler(context);
        assertNull(db.getStudent(1));

        // Both dates are parsed in the default time zone, and the expected text below is built
        // from these same Date objects' toString, so the check holds in any zone.
        Date day = new java.text.SimpleDateFormat("dd/MM/yyyy").parse("05/03/2001");
        Date time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05");
        db.addStudent(new Student(1, "app", "name", "doc", day, "1", "Malaysia", "MY", "a@b.c",
                "ihe", "uni", "addr", "city", "50000", "state", day, "ikad", "sid", day, day,
                "type", "100", "mc", day, day, "next", "photo", "pin", time, "code", 1, "course", "pass"));
        Student s = db.getStudent(1);
        // The expected list follows the constructor's argument order one field at a time. The
        // email verification code is expected empty even though "code" was passed.
        assertEquals("[1, app, name, doc, " + day + ", 1, Malaysia, MY, a@b.c, ihe, uni, addr, city, 50000, state, "
                + day + ", ikad, sid, " + day + ", " + day + ", type, 100, mc, " + day + ", " + day
                + ", next, photo, pin, " + time + ", , 1, course, pass]",
                List.of(s.getId(), s.getAppId(), s.getFullName(), s.getTravelDoc(), s.getDob(), s.getGender(),
                        s.getNationality(), s.getNationality_code(), s.getEmail_id(), s.getUniId(),
                        s.getUniName(), s.getUniAddr(), s.getUniCity(), s.getUniPostCode(), s.getUniState(),
                        s.getIkadExpity(), s.getIkadID(), s.getStudentId(), s.getInsStart(), s.getInsVoid(),
                        s.getInsType(), s.getInsAmount(), s.getMdStatus(), s.getMdAttnDate(),
                        s.getMdExpDate(), s.getNext(), s.getPhoto(), s.getPin(), s.getVerified_at(),
                        s.getEmail_id_verification_code(), s.getEmail_id_is_verified(), s.getCourseName(),
                        s.getStudentPassNumber()).toString());

        // The first argument, 0, is the local row id; 42 is the notification id that lookups and
        // updates use.
        db.addNotification(new NotificationModel(0, 42, "EMGS", "title", "alert", "pic", "https://x.example/p",
                "img", 1, "unread", time));
        NotificationModel n = db.getNotificationByNotification_id(42);
        assertEquals("[42, EMGS, title, alert, pic, https://x.example/p, img, 1, unread, " + time + "]",
                List.of(n.getNotification_id(), n.getFrom(), n.getTitle(), n.getAlert(), n.getPicture(),
                        n.getUri(), n.getPost_image(), n.isImportant(), n.getStatus(),
                        n.getCreatedatetime()).toString());

        Settings setting = new Settings();
        setting.setOption("notification_on_off");
        setting.setValue("1");
        setting.setCreateDateTime(time);
        db.addSettings(setting);
        Settings stored = db.getSettings("notification_on_off");
        assertEquals("1", stored.getValue());
        assertEquals(time, stored.getCreateDateTime());
    }

    @Test
    public void notificationsUpdateByNotificationId_statusByLocalId_unreadCounted() {
        DatabaseHandler db = new DatabaseHandler(context);
        Date time = new Date();
        db.addNotification(new NotificationModel(0, 42, "", "old", "a", null, null, null, 0, "unread", time));
        db.addNotification(new NotificationModel(0, 43, "", "other", "b", null, null, null, 0, "unread", time));
        assertTrue(db.isNotificationExist(42));
        assertFalse(db.isNotificationExist(44));

        // The match is by notification id 42, not by the local id 0 passed. Row 43 keeps its
        // title, and the unread count stays 2 because both rows are still "unread".
        db.updateNotification(new NotificationModel(0, 42, "EMGS Connect", "new", "a", null, null, null, 1, "unread", time));
        assertEquals("new", db.getNotificationByNotification_id(42).getTitle());
        assertEquals("other", db.getNotificationByNotification_id(43).getTitle());
        assertEquals(2, db.getUnreadNotificationCount());

        NotificationModel n = db.getNotificationByNotification_id(43);
        n.setStatus("read");
        // The status update is keyed on the local id read back from the row, and it returns the
        // number of rows changed, here 1.
        assertEquals(1, db.updateNotificationStatus(n));
        assertEquals("read", db.getNotificationById(n.getId()).getStatus());
        assertEquals(1, db.getUnreadNotificationCount());
    }

    @Test
    public void settingsUpdateAndDeleteById_hasSettingsFollows() {
        DatabaseHandler db = new DatabaseHandler(context);
        Settings setting = new Settings();
        setting.setOption("notification_on_off");
        setting.setValue("yes");
        setting.setCreateDateTime(new Date());
        db.addSettings(setting);
        Settings stored = db.getSettings("notification_on_off");
        stored.setValue("no");
        // Update and delete are keyed on the id that getSettings read back. Once the row is gone,
        // both find nothing and return false, hasSettings is false and getSettings gives null.
        assertTrue(db.updateSettings(stored));
        assertEquals("no", db.getSettings("notification_on_off").getValue());

        assertTrue(db.deleteSettings(stored.getId()));
        assertFalse(db.hasSettings("notification_on_off"));
        assertNull(db.getSettings("notification_on_off"));
        assertFalse(db.deleteSettings(stored.getId()));
        assertFalse(db.updateSettings(stored));
    }

    @Test
    public void pinAndEmailVerifiedChangeOnlyTheStoredStudentsRow() {
        DatabaseHandler db = new DatabaseHandler(context);
        // With no student stored, both updates take no id and change 0 rows.
        assertEquals(0, db.updateStudentPIN("pin"));
        assertEquals(0, db.updateEmailIsVerified());

        db.addStudentInfo(new Student(1, null, "name", "doc", null, null, "Malaysia", "MY", "a@b.c", null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "old", null, "code", 0, null, null));
        // Each update changes only its own column, as the unchanged full name shows.
        assertEquals(1, db.updateStudentPIN("new"));
        assertEquals(1, db.updateEmailIsVerified());
        Student s = db.getStudent(1);
        assertEquals("new", s.getPin());
        assertEquals(1, s.getEmail_id_is_verified());
        assertEquals("name", s.getFullName());
    }
}
