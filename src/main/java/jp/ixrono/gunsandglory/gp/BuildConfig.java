package jp.ixrono.gunsandglory.gp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
