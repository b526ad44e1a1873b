/*
 * Holds one process-wide liveness string, empty until setLiveness is called and shared through
 * getInstance.
 */
package com.edu.emgs;

class Singleton
{

    private static final Singleton ourInstance = new Singleton();

    public static Singleton getInstance()
    {
        return ourInstance;
    }

    String liveness="";

    public void setLiveness(String p){this.liveness=p;}


    public String getLiveness(){return liveness;}


}
