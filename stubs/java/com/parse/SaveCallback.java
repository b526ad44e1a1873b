// Plain stand-in for the Parse SDK's SaveCallback: the push/backend service is not reachable here.
package com.parse;

/** Told when a save has finished; e is null on success. */
public interface SaveCallback {
    void done(ParseException e);
}
