package com.samsung.location;

public final class ConfigFlags {
    public static final boolean DEBUG = false;
}
