/*
 * Small working replacement of the a_vcard (android-vcard) library's VCardException, written from
 * the project's callers.
 */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
