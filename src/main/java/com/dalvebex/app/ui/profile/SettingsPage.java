package com.dalvebex.app.ui.profile;

/**
 * Pages of the settings surface.
 */
public enum SettingsPage {
    HOME,

    EDIT,

    FRIENDS,

    MY_VIDEOS,

    BIND_EMAIL,

    RECOVER,

    MY_QR;
}
