package com.dravomex.dynamicpdf;

class ControlFlags {

    // Always-false loop guard.
    static final boolean forceLoop = false;
}
