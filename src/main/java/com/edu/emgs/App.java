package com.edu.emgs;

/**
 * Values shared for the life of the process: the student shown on the check-in screens, the
 * state of the check-in replay, and the flag that stops SyncService.
 */
public class App {

    public static String NAME = "";
    public static String NATIONALITY = "";
    public static String PASSPORT_NO = "";
    public static String PHONE = "";
    /**
     * Sent as secure_hash with each replayed check-in; replaced by the server's "calchash".
     */
    public static String SECURE_HASH = "";
    public static String STUDENT_ID = "";
    public static String STUDENT_PASSPORT_REF_NO = "";
    /**
     * Index of the queued check-in that ConnectivityChangeReceiver sends next.
     */
    public static int SYNCTIME = 0;
    /**
     * Set when the network is lost; SyncService stops itself on its next tick.
     */
    public static boolean stopSyncService = false;
}
