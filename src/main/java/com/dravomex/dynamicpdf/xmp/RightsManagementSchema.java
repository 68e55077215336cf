/*
 * Holds rights-management values for a resource and writes them as one description block through
 * an XmpWriter. The setters fill the fields, and the getters for owner and usage terms create
 * their collections on first call. draw then writes each part between fixed text fragments from
 * the strings table and skips any part whose field is still null. The marked flag is written in
 * every case, so a fresh instance still outputs it as false. URL values pass through
 * DublinCoreSchema.escape before they are written.
 */
package com.dravomex.dynamicpdf.xmp;

import java.net.URL;

/**
 * Rights management metadata schema.
 */
public class RightsManagementSchema extends XmpSchema {

    private boolean marked;
    private URL certificate;
    private XmpArray owner;
    private XmpLangAltList usageTerms;
    private URL webStatement;
    /**
     * Fixed text fragments, built once at class load; draw picks them by index and pairs an
     * opening and a closing fragment around each value.
     */
    private static String[] strings = {
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey(""))
    };

    /**
     * Rewrites the array in place, XOR-ing each char with one of five fixed values chosen by index
     * modulo 5, then interns the result.
     */
    private static String decode(char[] a) {
        int len = a.length;
        for (int i = 0; len > i; i++){
            char c = a[i];
            int p = 0;
            switch(i%5) {
            case 0:
                p = 0x04C;
                break;
            case 1:
                p = 0x004;
                break;
            case 2:
                p = 0x075;
                break;
            case 3:
                p = 0x02D;
                break;
            default:
                p = 0x026;
                break;
            }
            a[i] = (char)(c ^ p);
        }
        return new String(a).intern();
    }

    private static char[] prepareKey(String k) {
        char[] keys = k.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x026);
        }
        return keys;
    }

    @Override
    protected void draw(XmpWriter xw) {
        // Opens the description that endDescription closes at the end of this method, so any new
        // property must be written between those two calls.
        xw.beginDescription(strings[3], strings[1], " ");
        if (certificate != null){
            xw.draw(strings[6] + DublinCoreSchema.escape(certificate.toString()) + strings[5]);
        }
        xw.draw(strings[11]);
        // Written without a null check because a boolean always has a value, even when setMarked
        // was never called.
        xw.draw(marked);
        xw.draw(strings[0]);
        // owner is non-null once getOwner has been called, so merely reading it creates the array
        // and causes its wrapper fragments to be written even when no items were added.
        if (owner != null){
            xw.draw(strings[9]);
            owner.draw(xw);
            xw.draw(strings[4]);
        }
        if (usageTerms != null){
            xw.draw(strings[10]);
            usageTerms.draw(xw);
            xw.draw(strings[2]);
        }
        if (webStatement != null){
            xw.draw(strings[8] + DublinCoreSchema.escape(webStatement.toString()) + strings[7]);
        }
        xw.endDescription();
    }

    /**
     * Gets certificate.
     *
     * @return Certificate.
     */
    public URL getCertificate() {
        return certificate;
    }

    /**
     * Gets indicator of resource status.
     *
     * @return Whether resource is marked.
     */
    public boolean getMarked() {
        return marked;
    }

    /**
     * Gets owner.
     *
     * @return Owner.
     */
    public XmpArray getOwner() {
        // Created on first access so callers can add entries straight to the returned array; later
        // calls return the same instance, which draw then writes.
        if (owner == null){
            owner = new XmpArray(XmpArrayKind.DEFAULT_KIND);
        }
        return owner;
    }

    /**
     * Gets usage terms.
     *
     * @return Usage terms.
     */
    public XmpLangAltList getUsageTerms() {
        if (usageTerms == null){
            usageTerms = new XmpLangAltList();
        }
        return usageTerms;
    }

    /**
     * Gets a value of WebStatement.
     *
     * @return Web statement URL.
     */
    public URL getWebStatemet() {
        return webStatement;
    }

    /**
     * Sets the certificate value.
     *
     * @param certificate Certificate.
     */
    public void setCertificate(URL certificate) {
        this.certificate = certificate;
    }

    /**
     * Specifies if resource is marked as having managed rights.
     *
     * @param marked Indicator of whether resource is marked.
     */
    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Sets the WebStatement value.
     *
     * @param webStatemet Web statement URL.
     */
    public void setWebStatemet(URL webStatemet) {
        this.webStatement = webStatemet;
    }
}
