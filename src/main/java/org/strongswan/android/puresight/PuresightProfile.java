/*
 * Groups a header entity with lists of allowed and blocked category entities.
 */
package org.strongswan.android.puresight;

import java.util.ArrayList;

public class PuresightProfile
{
	PuresightEntity mProfileHeader;
	ArrayList<PuresightEntity> mAllowedCategories;
	ArrayList<PuresightEntity> mBlockedCategories;
}
