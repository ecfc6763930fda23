/*
 * Wraps explicit integers in enum constants for the native side.
 */
package com.beldanix.onsight.supportclasses;

/**
 * Values shared with the native core.
 */
public class CoreApi
{
    /**
     * Illumination modes a camera supports, each a distinct bit so that they can be OR'd.
     */
    public enum EIlluminationModeFlags
    {
        IllumModeOff(0x01),
        IllumModeOn(0x02),
        IllumModeAuto(0x04),
        IllumModeTorchOn(0x08),
        IllumModeRedeye(0x10);

        private final int mValue;

        EIlluminationModeFlags(int value)
        {
            mValue = value;
        }

        /**
         * Combine these values, not ordinal(): Off, On, Auto and TorchOn OR'd give
         * 0x01|0x02|0x04|0x08 = 0x0F.
         */
        public int getValue()
        {
            return mValue;
        }
    }
}
