package norrania.nJoyLite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
