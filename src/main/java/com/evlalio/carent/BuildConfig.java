package com.evlalio.carent;

public final class BuildConfig {
    /** Whether this is a debug build. */
    public static final boolean DEBUG = true;
}
