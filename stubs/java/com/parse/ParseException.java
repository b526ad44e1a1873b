// Plain stand-in for the Parse SDK's ParseException: the push/backend service is not reachable
// here.
package com.parse;

/** A failed Parse operation. */
public class ParseException extends Exception {
}
