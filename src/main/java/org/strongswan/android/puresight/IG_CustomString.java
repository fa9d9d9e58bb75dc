/*
 * Small string helpers: one swaps a placeholder key for a child's name, and the other picks a
 * gender-specific entry from a string-array resource.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.Resources;

public final class IG_CustomString {

	public static String insertChildName(String moduleName, String childName) {
		return moduleName.replace(Keys.CHILD_NAME, childName);
	}

	public static String byGender(int arrayResourceId, Constants.Gender gender, Context context) {
		Resources res = context.getApplicationContext().getResources();
		final String[] stringArray;
		try {
			stringArray = res.getStringArray(arrayResourceId);
		} catch (Resources.NotFoundException e) {
			return null;
		}

		if (stringArray == null || stringArray.length == 0) {
			return null;
		}

		// A single entry or a null gender yields entry 0.
		if (stringArray.length == 1 || gender == null) {
			return stringArray[0];
		}

		// An index past the end, such as 2 on a two-entry array, also falls back to entry 0.
		if (gender.stringArrayListIndex() > stringArray.length - 1) {
			return stringArray[0];
		}

		return stringArray[gender.stringArrayListIndex()];
	}

	private static final class Keys {
		private static final String CHILD_NAME = "%pn";
	}

}
