/*
 * SMS OTP registration opens PhoneNumberLoginActivity and lets the user edit the phone number.
 */
package com.quarano.vega.login;

public class SMSOTPRegistrationStrategy extends RegistrationStrategy {
    @Override
    public Class<?> getRegistrationActivityClass() {
        return PhoneNumberLoginActivity.class;
    }

    @Override
    public boolean canEditPhone() {
        return true;
    }
}
