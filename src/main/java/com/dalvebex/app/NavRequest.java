package com.dalvebex.app;

/**
 * Lightweight cross-tab navigation requests.
 */
public interface NavRequest {
}
