package org.strongswan.android.puresight;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, which the user turns on in the accessibility settings that
 * IG_ApproveAccessibility opens. PSUtils.isAccessibilityEnable looks for it by its name.
 */
public class IG_AccessibilityService extends AccessibilityService
{
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}
}
