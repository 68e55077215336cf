package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.TimestampServer;
import com.dravomex.dynamicpdf.pageelements.forms.Signature;

/**
 * Where a signature's byte range and contents were reserved in the output. It
 * stays empty (no signature) unless a signature field was written.
 */
public class SignaturePlaceholder {

    Signature signature;
    int byteRangeOffset;
    int contentsOffset;
    int contentsLength;
    TimestampServer timestampServer;

    public Signature getSignature() {
        return signature;
    }

    public int getByteRangeOffset() {
        return byteRangeOffset;
    }

    public int getContentsOffset() {
        return contentsOffset;
    }

    public int getContentsLength() {
        return contentsLength;
    }

    public TimestampServer getTimestampServer() {
        return timestampServer;
    }
}
