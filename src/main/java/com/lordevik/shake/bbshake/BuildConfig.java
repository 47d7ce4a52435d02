package com.lordevik.shake.bbshake;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
