package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.GeneratorException;

/**
 * Thrown when a bar code value has the wrong length.
 */
public class InvalidValueBarCodeException extends GeneratorException {

    public InvalidValueBarCodeException(String message) {
        super(message);
    }
}
