package com.velbevan.ribbonmenu;

/**
 * Provides constants for specifying permissions related to the component.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Compile-time constant, so referencing classes inline it; changing it requires
		 * recompiling them.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.example.apptoola.permission.C2D_MESSAGE";
	}
}
