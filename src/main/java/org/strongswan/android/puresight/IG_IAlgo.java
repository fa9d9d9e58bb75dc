package org.strongswan.android.puresight;

/**
 * Defines a base contract for each custom algorithms that follow this pattern.
 */
public interface IG_IAlgo
{
    /**
     * Setting the implementation and necessary customization.
     */
    void enable();
}
