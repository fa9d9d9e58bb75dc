/*
 * Callback handed the changed profile picture path as a string.
 */
package org.strongswan.android.puresight;

public interface IG_IOnProfilePictureImagePathChanged {
    void onProfilePictureImagePathChanged(final String uri);
}
