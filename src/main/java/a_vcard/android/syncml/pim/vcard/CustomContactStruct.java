package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VNode;

import java.util.Set;

/**
 * ContactStruct read back from a backup vCard: the name (FN, else N), the phones with their
 * Android type and the e-mail addresses (kind 1), the reverse of what VCardComposer writes.
 */
public class CustomContactStruct extends ContactStruct {

    // ContactStruct.ContactMethod.kind of an e-mail address
    private static final int KIND_EMAIL = 1;
    // name order of N without FN: 1 = family name first, no space between
    private static final int NAME_ORDER_TYPE_JAPANESE = 1;

    public static CustomContactStruct constructContactFromVNode(VNode node, int nameOrder) {
        CustomContactStruct contact = new CustomContactStruct();
        String structuredName = null;
        for (PropertyNode prop : node.propList) {
            if ("FN".equals(prop.propName)) {
                contact.name = prop.propValue;
            } else if ("N".equals(prop.propName) && prop.propValue_vector.size() >= 2) {
                String family = prop.propValue_vector.get(0);
                String given = prop.propValue_vector.get(1);
                structuredName = nameOrder == NAME_ORDER_TYPE_JAPANESE ? family + given
                        : (given + " " + family).trim();
            } else if ("TEL".equals(prop.propName)) {
                contact.addPhone(getPhoneType(prop.paramMap_TYPE), prop.propValue, prop.propValue,
                        prop.paramMap_TYPE.contains("PREF"));
            } else if ("EMAIL".equals(prop.propName)) {
                contact.addContactmethod(KIND_EMAIL, getEmailType(prop.paramMap_TYPE), prop.propValue,
                        prop.propValue, prop.paramMap_TYPE.contains("PREF"));
            }
        }
        if ((contact.name == null || contact.name.length() == 0) && structuredName != null) {
            contact.name = structuredName;
        }
        return contact;
    }

    // Android phone types: 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other
    private static int getPhoneType(Set<String> types) {
        if (types.contains("CELL")) {
            return 2;
        } else if (types.contains("PAGER")) {
            return 6;
        } else if (types.contains("FAX")) {
            return types.contains("WORK") ? 4 : 5;
        } else if (types.contains("WORK")) {
            return 3;
        } else if (types.contains("HOME")) {
            return 1;
        }
        return 7;
    }

    // Android e-mail types: 1 home, 2 work, 3 other
    private static int getEmailType(Set<String> types) {
        if (types.contains("HOME")) {
            return 1;
        } else if (types.contains("WORK")) {
            return 2;
        }
        return 3;
    }
}
