/*
 * Picks which bubble type a chat message is rendered as.
 */
package com.dalvebex.app.data.chat;

/**
 * Kind of bubble to render.
 */
public enum MessageKind {
    TEXT,
    IMAGE,
    LOCATION
}
