/*
 * Profile setup variant whose data loading only sets up the avatar.
 */
package com.quarano.vega.profile

class RegisteringProfileActivity : ProfileSetupActivity() {
    override fun loadData() {
        setupAvatar()
    }
}
