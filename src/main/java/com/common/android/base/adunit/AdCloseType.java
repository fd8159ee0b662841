package com.common.android.base.adunit;

public enum AdCloseType {
    /** A rewarded ad watched to the end. */
    COMPLETED,
    /** Any other close. */
    CLOSED
}
