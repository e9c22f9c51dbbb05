package net.robotmedia.billing;

/**
 * Provides constants for specifying permissions related to the component.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Same string as the ribbonmenu Manifest constant; callers inline it at compile time.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.example.apptoola.permission.C2D_MESSAGE";
	}
}
