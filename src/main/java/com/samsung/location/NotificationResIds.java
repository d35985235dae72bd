package com.samsung.location;

public final class NotificationResIds {
    public static final int NOTIFICATION_ICON_RES_ID = 0x7f020000;
}
