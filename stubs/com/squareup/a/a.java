package com.squareup.a;

/**
 * Stand-in for an outside library class kept under a hidden name: the application only stores
 * its shared instance {@link #a}, which does nothing.
 */
public final class a {
	public static final a a = new a();

	private a() {
	}
}
