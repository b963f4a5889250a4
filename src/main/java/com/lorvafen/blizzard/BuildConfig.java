package com.lorvafen.blizzard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
