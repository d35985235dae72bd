package com.samsung.location;

public final class LayoutResIds {
    public static final int LAYOUT_RES_ID = 0x7f030000;
}
