/*
 * Small working replacement of the a_vcard (android-vcard) library's VCardComposer, written from
 * the project's callers: turns a ContactStruct into the text of one vCard (version 1 = 2.1,
 * 2 = 3.0). The writing itself is handed to ez-vcard.
 */
package a_vcard.android.syncml.pim.vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public class VCardComposer {
    public static final int VERSION_VCARD21_INT = 1;
    public static final int VERSION_VCARD30_INT = 2;

    // ContactStruct.ContactMethod.kind of an e-mail address
    private static final int KIND_EMAIL = 1;

    public String createVCard(ContactStruct struct, int vcardversion) throws VCardException {
        if (struct.name == null || struct.name.trim().length() == 0) {
            throw new VCardException("Name is empty");
        }
        VCardVersion version;
        if (vcardversion == VERSION_VCARD21_INT) {
            version = VCardVersion.V2_1;
        } else if (vcardversion == VERSION_VCARD30_INT) {
            version = VCardVersion.V3_0;
        } else {
            throw new VCardException("Unknown vCard version: " + vcardversion);
        }

        VCard vcard = new VCard();
        vcard.setFormattedName(struct.name);
        StructuredName n = new StructuredName();
        n.setFamily(struct.name);
        vcard.setStructuredName(n);

        if (struct.phoneList != null) {
            for (ContactStruct.PhoneData phone : struct.phoneList) {
                Telephone tel = new Telephone(phone.data);
                addPhoneTypes(tel, phone.type);
                if (phone.isPrimary) {
                    tel.getTypes().add(TelephoneType.PREF);
                }
                vcard.addTelephoneNumber(tel);
            }
        }
        if (struct.contactmethodList != null) {
            for (ContactStruct.ContactMethod method : struct.contactmethodList) {
                if (method.kind != KIND_EMAIL) {
                    continue;
                }
                Email email = new Email(method.data);
                email.getTypes().add(EmailType.INTERNET);
                if (method.type == 1) {
                    email.getTypes().add(EmailType.HOME);
                } else if (method.type == 2) {
                    email.getTypes().add(EmailType.WORK);
                }
                if (method.isPrimary) {
                    email.getTypes().add(EmailType.PREF);
                }
                vcard.addEmail(email);
            }
        }
        return Ezvcard.write(vcard).version(version).prodId(false).go();
    }

    private static void addPhoneTypes(Telephone tel, int type) {
        switch (type) {
            case 1:
                tel.getTypes().add(TelephoneType.HOME);
                break;
            case 2:
                tel.getTypes().add(TelephoneType.CELL);
                break;
            case 3:
                tel.getTypes().add(TelephoneType.WORK);
                break;
            case 4:
                tel.getTypes().add(TelephoneType.WORK);
                tel.getTypes().add(TelephoneType.FAX);
                break;
            case 5:
                tel.getTypes().add(TelephoneType.HOME);
                tel.getTypes().add(TelephoneType.FAX);
                break;
            case 6:
                tel.getTypes().add(TelephoneType.PAGER);
                break;
            default:
                tel.getTypes().add(TelephoneType.VOICE);
                break;
        }
    }
}
