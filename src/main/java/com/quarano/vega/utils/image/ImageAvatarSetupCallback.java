package com.quarano.vega.utils.image;

/**
 * Progress of an avatar load started by ImageUtils.setAvatarImage or updateProfileAvatar.
 * onStartedFetch comes first when there is a URL, then onSuccess or onFailure; onEmpty alone means
 * there is no URL and the initials are shown.
 */
public interface ImageAvatarSetupCallback {
    void onStartedFetch();

    void onSuccess();

    void onFailure();

    void onEmpty();
}
