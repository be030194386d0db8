package com.zalnezo.CribbageLite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
