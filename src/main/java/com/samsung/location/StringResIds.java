package com.samsung.location;

public final class StringResIds {
    public static final int PRIMARY_STRING_RES_ID = 0x7f040000;
    public static final int SECONDARY_STRING_RES_ID = 0x7f040001;
}
