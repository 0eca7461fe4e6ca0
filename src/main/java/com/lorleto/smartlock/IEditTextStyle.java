/*
 * Input-rule contract: validates a string and supplies an error id.
 */
package com.lorleto.smartlock;

public interface IEditTextStyle {
    boolean check(String str);

    IEditTextStyle getEntity(Object... objArr);

    int getErrorId();
}
