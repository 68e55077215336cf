/*
 * Wraps one Signature built from the field name. Both getters return that same instance, typed
 * differently.
 */
package com.dravomex.dynamicpdf.pageelements.forms;

import com.dravomex.dynamicpdf.Resource;

/**
 * A form field that holds a signature.
 */
public class SignatureField {

    private final Signature signature;

    public SignatureField(String name) {
        signature = new Signature(name);
    }

    public Signature getSignature() {
        return signature;
    }

    public Resource getSignatureReference() {
        return signature;
    }
}
