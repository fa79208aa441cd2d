/*
 * Int codes 0 to 3 name the moment the caller's action runs, and the private constructor means the
 * class is never instantiated.
 */
package com.mivorio.dev710560.app760568;

/**
 * When InterstitialHelperBase.show runs the caller's action, as its getState() gives it.
 */
public final class InterstitialActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_AD_FAILED = 2;
    public static final int ON_AD_FAILED_OR_CLOSED = 3;

    private InterstitialActionTiming() {
    }
}
