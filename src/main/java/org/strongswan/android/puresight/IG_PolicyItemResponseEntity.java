/*
 * Holds one policy item for display: its screen id, description, footer and title, all set only
 * through the constructor. The getters turn a null title into "" and a null id into UNKNOWN or 0,
 * so callers such as the preset row can use the results without null checks.
 */
package org.strongswan.android.puresight;

public class IG_PolicyItemResponseEntity {
			private IG_ChildContentScreen mId;
			private String mDescription;
			private String mTitle;
			private String mFooter;
			private int mImageResId;

			public IG_PolicyItemResponseEntity(IG_ChildContentScreen id, String description, String footer, String title) {
				super();
				this.mId = id;
				this.mDescription = description;
				this.mFooter = footer;
				this.mTitle = title;
			}
		public String getDescription() {
			return mDescription;
		}

		public String getFooter() {
			return mFooter;
		}

		public String getTitle() {
			return mTitle == null ? "" : mTitle;
		}

		public IG_ChildContentScreen getId() {
			return mId == null ? IG_ChildContentScreen.UNKNOWN : mId;
		}

		public int getIdInt() {
			return mId == null ? 0 : mId.key();
		}

		public int getImage() {
			return mImageResId;
		}
}
