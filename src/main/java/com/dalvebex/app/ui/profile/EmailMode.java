/*
 * Selects whether the email form binds an address or recovers.
 */
package com.dalvebex.app.ui.profile;

/**
 * Which email flow the bind/recover form is running.
 */
public enum EmailMode {

    BIND,

    RECOVER;
}
