/*
 * Callback that hands a listener the new auth token after it changes.
 */
package com.landafen.mobile;

public interface AuthListener {
    public void onAuthChanged(String token);
}
