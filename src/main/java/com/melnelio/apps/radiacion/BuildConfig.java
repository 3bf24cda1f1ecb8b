package com.melnelio.apps.radiacion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
