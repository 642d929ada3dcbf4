/*
 * Small working replacement of the a_vcard (android-vcard) library's VCardParser, written from
 * the project's callers: reads the first vCard of the text into a VNode of the builder. The
 * parsing itself is handed to ez-vcard, which also decodes quoted-printable values with the
 * charset they name.
 */
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.IOException;
import java.util.List;

public class VCardParser {

    /**
     * @return false when the text holds no vCard
     */
    public boolean parse(String data, String charset, VDataBuilder builder) throws VCardException, IOException {
        VCard card = Ezvcard.parse(data).first();
        if (card == null) {
            return false;
        }
        VNode node = new VNode();
        node.VName = "VCARD";
        FormattedName fn = card.getFormattedName();
        if (fn != null) {
            node.propList.add(new PropertyNode("FN", fn.getValue()));
        }
        StructuredName n = card.getStructuredName();
        if (n != null) {
            PropertyNode prop = new PropertyNode("N", n.getFamily());
            prop.propValue_vector.add(n.getFamily() == null ? "" : n.getFamily());
            prop.propValue_vector.add(n.getGiven() == null ? "" : n.getGiven());
            node.propList.add(prop);
        }
        for (Telephone tel : card.getTelephoneNumbers()) {
            node.propList.add(typed(new PropertyNode("TEL", tel.getText()), tel.getTypes()));
        }
        for (Email email : card.getEmails()) {
            node.propList.add(typed(new PropertyNode("EMAIL", email.getValue()), email.getTypes()));
        }
        builder.vNodeList.add(node);
        return true;
    }

    private static PropertyNode typed(PropertyNode prop, List<? extends VCardParameter> types) {
        for (VCardParameter type : types) {
            prop.paramMap_TYPE.add(type.getValue().toUpperCase());
        }
        return prop;
    }
}
