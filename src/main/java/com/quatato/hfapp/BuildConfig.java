package com.quatato.hfapp;

/**
 * The build constants that Android's build generates for this app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
