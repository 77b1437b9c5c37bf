/*
 * Names the activity that performs a registration variant and whether that variant allows editing
 * the phone number.
 */
package com.quarano.vega.login;

public abstract class RegistrationStrategy {
    public static final String CONFIRMATION_CODE = "CONFIRMATION_CODE";

    public abstract Class<?> getRegistrationActivityClass();

    public abstract boolean canEditPhone();
}
