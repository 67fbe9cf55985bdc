package com.belsarex;

/**
 * Permission constants used for C2DM.
 */

public final class Manifest
{
	/**
	 * Holds the app's own C2DM message permission name, referenced as
	 * Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.belsarex.permission.C2D_MESSAGE";
	}
}
