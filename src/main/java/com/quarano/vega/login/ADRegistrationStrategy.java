/*
 * Sends registration to ADLoginActivity and reports that the phone number cannot be edited.
 */
package com.quarano.vega.login;

public class ADRegistrationStrategy extends RegistrationStrategy {

    @Override
    public Class<?> getRegistrationActivityClass() {
        return ADLoginActivity.class;
    }

    @Override
    public boolean canEditPhone() {
        return false;
    }
}
