package com.samsung.location;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int NOTIFICATION_ICON_RES_ID = 0x7f020000;
    }

    public static final class layout {
        public static final int LAYOUT_RES_ID = 0x7f030000;
    }

    public static final class string {
        public static final int PRIMARY_STRING_RES_ID = 0x7f040000;
        public static final int SECONDARY_STRING_RES_ID = 0x7f040001;
    }
}
