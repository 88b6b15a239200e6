package com.fenvozo.scadamessupport;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
