/*
 * Stand-in for the Instagram sign-in library, which can't be had here: the error that the sign-in
 * dialog reports.
 */
package com.blinxbox.restig.auth;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
