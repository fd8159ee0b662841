package com.common.android.base;

/**
 * Error codes the custom events report to mediation.
 */
public class CustomEventErrorCode {

    public static final int UNKNOWN = 0;
    /** The server parameter holds no ad unit id. */
    public static final int NO_AD_ID = 101;
    /** A full-screen ad was asked to show without an Activity. */
    public static final int NO_ACTIVITY_CONTEXT = 102;
}
