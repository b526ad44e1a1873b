package com.edu.emgs.selfie;

/**
 * State of the selfie flow shared across screens: which picture FaceActivity took last (3 for a
 * selfie) and whether a picture upload is running.
 */
public class Application {

    public static int WHICH;
    public static boolean pictureUploading;
}
