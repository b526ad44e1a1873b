/*
 * Holds one student record as an immutable value. All thirty-three fields are final, set once by
 * the single constructor and exposed only through getters, so changing any value means building a
 * new Student. Values are stored exactly as they are passed, with no decryption, parsing or null
 * checks, so callers decrypt what they read. The dates are kept as java.util.Date, and the two
 * ints, id and email_id_is_verified, are kept as plain numbers.
 */
package com.edu.emgs.model;

import java.util.Date;

/**
 * The stored student record (row 1 of student_details). Most text fields hold Tools.encrypt
 * output (photo is a Base64 JPEG); the constructor takes the columns in the order
 * DatabaseHandler.getStudent reads them.
 */
public class Student {

    private final int id;
    private final String appId;
    private final String fullName;
    private final String travelDoc;
    /**
     * The Date fields are kept as Date objects, not as encrypted text, and may be null. The test
     * record leaves every date null.
     */
    private final Date dob;
    private final String gender;
    private final String nationality;
    private final String nationality_code;
    private final String email_id;
    private final String uniId;
    private final String uniName;
    private final String uniAddr;
    private final String uniCity;
    private final String uniPostCode;
    private final String uniState;
    private final Date ikadExpity;
    private final String ikadID;
    private final String studentId;
    private final Date insStart;
    private final Date insVoid;
    private final String insType;
    private final String insAmount;
    private final String mdStatus;
    private final Date mdAttnDate;
    private final Date mdExpDate;
    private final String next;
    private final String photo;
    private final String pin;
    private final Date verified_at;
    /**
     * This code pairs with the flag below. The test sets "ABC123" here.
     */
    private final String email_id_verification_code;
    /**
     * This is an int flag rather than a boolean. The test stores 0 here and then marks the record
     * verified through DatabaseHandler.updateEmailIsVerified.
     */
    private final int email_id_is_verified;
    private final String courseName;
    private final String studentPassNumber;

    /**
     * Thirty-one of the parameters are Strings or Dates in one long positional run, so swapping
     * two of the same type still compiles but files the values under the wrong getters. Worked
     * positions from the test record: id 1 is argument 1, the encrypted email is argument 9,
     * "ABC123" is argument 30 and the verified flag 0 is argument 31, with null everywhere else.
     */
    public Student(int id, String appId, String fullName, String travelDoc, Date dob,
            String gender, String nationality, String nationality_code, String email_id,
            String uniId, String uniName, String uniAddr, String uniCity, String uniPostCode,
            String uniState, Date ikadExpity, String ikadID, String studentId, Date insStart,
            Date insVoid, String insType, String insAmount, String mdStatus, Date mdAttnDate,
            Date mdExpDate, String next, String photo, String pin, Date verified_at,
            String email_id_verification_code, int email_id_is_verified, String courseName,
            String studentPassNumber) {
        this.id = id;
        this.appId = appId;
        this.fullName = fullName;
        this.travelDoc = travelDoc;
        this.dob = dob;
        this.gender = gender;
        this.nationality = nationality;
        this.nationality_code = nationality_code;
        this.email_id = email_id;
        this.uniId = uniId;
        this.uniName = uniName;
        this.uniAddr = uniAddr;
        this.uniCity = uniCity;
        this.uniPostCode = uniPostCode;
        this.uniState = uniState;
        this.ikadExpity = ikadExpity;
        this.ikadID = ikadID;
        this.studentId = studentId;
        this.insStart = insStart;
        this.insVoid = insVoid;
        this.insType = insType;
        this.insAmount = insAmount;
        this.mdStatus = mdStatus;
        this.mdAttnDate = mdAttnDate;
        this.mdExpDate = mdExpDate;
        this.next = next;
        this.photo = photo;
        this.pin = pin;
        this.verified_at = verified_at;
        this.email_id_verification_code = email_id_verification_code;
        this.email_id_is_verified = email_id_is_verified;
        this.courseName = courseName;
        this.studentPassNumber = studentPassNumber;
    }

    public int getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getTravelDoc() {
        return travelDoc;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this record.
     */
    public Date getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNationality_code() {
        return nationality_code;
    }

    public String getEmail_id() {
        return email_id;
    }

    public String getUniId() {
        return uniId;
    }

    public String getUniName() {
        return uniName;
    }

    public String getUniAddr() {
        return uniAddr;
    }

    public String getUniCity() {
        return uniCity;
    }

    public String getUniPostCode() {
        return uniPostCode;
    }

    public String getUniState() {
        return uniState;
    }

    public Date getIkadExpity() {
        return ikadExpity;
    }

    public String getIkadID() {
        return ikadID;
    }

    public String getStudentId() {
        return studentId;
    }

    public Date getInsStart() {
        return insStart;
    }

    public Date getInsVoid() {
        return insVoid;
    }

    public String getInsType() {
        return insType;
    }

    public String getInsAmount() {
        return insAmount;
    }

    public String getMdStatus() {
        return mdStatus;
    }

    public Date getMdAttnDate() {
        return mdAttnDate;
    }

    public Date getMdExpDate() {
        return mdExpDate;
    }

    public String getNext() {
        return next;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPin() {
        return pin;
    }

    public Date getVerified_at() {
        return verified_at;
    }

    public String getEmail_id_verification_code() {
        return email_id_verification_code;
    }

    /**
     * Callers compare this value as an int. Nothing here limits it to 0 and 1.
     */
    public int getEmail_id_is_verified() {
        return email_id_is_verified;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getStudentPassNumber() {
        return studentPassNumber;
    }
}
