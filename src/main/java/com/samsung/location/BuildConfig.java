package com.samsung.location;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
