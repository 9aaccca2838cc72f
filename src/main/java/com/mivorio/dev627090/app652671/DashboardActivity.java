package com.mivorio.dev627090.app652671;

/** Base of the screens that lead to others rather than play anything themselves. */
public abstract class DashboardActivity extends MivorioActivity {
}
