/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.fenvozo.scadamessupport;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenvozo.scadamessupport.permission.C2D_MESSAGE";
	}
}
