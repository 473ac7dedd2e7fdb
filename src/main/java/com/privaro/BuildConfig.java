package com.privaro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
