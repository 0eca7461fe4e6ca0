/*
 * Each constant implements check(str, args). The public check(str) passes null arguments, so it
 * works directly only for a rule that needs none. getEntity binds fixed arguments into a wrapper
 * that keeps the constant's error id. Callers such as a field checker then use the wrapper like
 * any other IEditTextStyle.
 */
package com.lorleto.smartlock;

import android.widget.EditText;

/**
 * The input rules. BOUND and EQUAL take their arguments through getEntity: BOUND.getEntity(min, max)
 * for a length range, EQUAL.getEntity(otherEditText) for the same text as another field.
 */
public enum EditTextStyle implements IEditTextStyle {
    /** a mobile number: 11 digits starting with 1 */
    PHONE(R.string.hint_mobile) {
        @Override
        boolean check(String str, Object[] args) {
            // matches needs the whole string to fit. "12345678901" passes; ten digits, or a
            // leading "+", fail.
            return str.matches("1\\d{10}");
        }
    },
    BOUND(R.string.hint_password_length) {
        @Override
        boolean check(String str, Object[] args) {
            // Both ends are inclusive and the arguments must be Integers. With getEntity(6, 16),
            // lengths 6 and 16 pass and 5 fails.
            return str.length() >= (Integer) args[0] && str.length() <= (Integer) args[1];
        }
    },
    EQUAL(R.string.hint_password_not_equal) {
        @Override
        boolean check(String str, Object[] args) {
            // Reads the other field at check time, so later edits to it are taken into account.
            return str.equals(((EditText) args[0]).getText().toString());
        }
    };

    private final int errorId;

    EditTextStyle(int errorId) {
        this.errorId = errorId;
    }

    abstract boolean check(String str, Object[] args);

    @Override
    public boolean check(String str) {
        // With null arguments, BOUND and EQUAL must be used through getEntity instead.
        return check(str, null);
    }

    @Override
    public IEditTextStyle getEntity(final Object... objArr) {
        return new IEditTextStyle() {
            @Override
            public boolean check(String str) {
                return EditTextStyle.this.check(str, objArr);
            }

            @Override
            public IEditTextStyle getEntity(Object... args) {
                // Calling getEntity on a wrapper binds the new arguments in place of the old ones;
                // it does not add to them.
                return EditTextStyle.this.getEntity(args);
            }

            @Override
            public int getErrorId() {
                return errorId;
            }
        };
    }

    @Override
    public int getErrorId() {
        return errorId;
    }
}
