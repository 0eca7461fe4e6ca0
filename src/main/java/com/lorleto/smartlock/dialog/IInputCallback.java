/*
 * Receives the text typed into an input dialog when its OK button is pressed.
 */
package com.lorleto.smartlock.dialog;

public interface IInputCallback {
    void onInputString(String text);
}
