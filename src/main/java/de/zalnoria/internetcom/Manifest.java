/*
 * Holds the name of the permission group as a string constant.
 */
package de.zalnoria.internetcom;

public final class Manifest {

	public static final class permission_group {
		public static final String Internet_Commander_PG = "Internet_Commander_PG";
	}

}
