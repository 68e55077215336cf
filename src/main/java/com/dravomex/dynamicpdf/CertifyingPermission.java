/*
 * Closed set of certifying permission levels: four constants that wrap the ints 0 to 3 on the
 * shared Enums base. The private constructor keeps callers from making other values.
 */
package com.dravomex.dynamicpdf;

/**
 * The changes allowed on a certified document; 0 writes no permissions.
 */
public final class CertifyingPermission extends Enums {

    public static final CertifyingPermission NONE = new CertifyingPermission(0);
    public static final CertifyingPermission NO_CHANGES = new CertifyingPermission(1);
    public static final CertifyingPermission FORM_FILLING = new CertifyingPermission(2);
    public static final CertifyingPermission ANNOTATIONS = new CertifyingPermission(3);

    private CertifyingPermission(int value) {
        super(value);
    }
}
