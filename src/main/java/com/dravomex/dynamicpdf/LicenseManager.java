package com.dravomex.dynamicpdf;

/**
 * Holds the licence state. No key is accepted, so only documents that use no
 * licensed feature (an empty flag mask) pass the check.
 */
public final class LicenseManager {

    private static int licensedFlags = 0;

    private LicenseManager() {
    }

    public static boolean addLicense(String licenseKey) {
        return false;
    }

    public static boolean isProductLicensed(int flags) {
        return (flags & ~licensedFlags) == 0;
    }
}
