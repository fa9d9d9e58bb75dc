/*
 * Holds a policy summary's title, footer and item list for the preset overview screen. The item
 * list is static, so every instance reads and writes the same list: clearPolicyItems on any
 * instance empties it for all of them, and items stay across instances until cleared.
 */
package org.strongswan.android.puresight;

import java.util.ArrayList;
import java.util.List;

public class IG_PolicySummaryResponseEntity {

			private String mTitle;
			private String mFooter;
			public static List<IG_PolicyItemResponseEntity> mPolicyItems = new ArrayList<IG_PolicyItemResponseEntity>();
			public List<IG_PolicyItemResponseEntity> getPolicyItems() {
				return mPolicyItems;
			}
			public void clearPolicyItems() {
				 mPolicyItems.clear();
			}
			public void addPolicyItem(IG_PolicyItemResponseEntity PolicyItem) {
				 mPolicyItems.add(PolicyItem);
			}
			public String getFooter() {
				return mFooter;
			}
			public void setFooter(String footer) {
				this.mFooter = footer;
			}
			public String getTitle() {
				return mTitle;
			}
			public void setTitle(String title) {
				this.mTitle = title;
			}
}
