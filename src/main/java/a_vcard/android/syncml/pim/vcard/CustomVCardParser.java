package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VDataBuilder;

import java.io.IOException;

/**
 * VCardParser for a backup file: the library reads one vCard, a backup holds one vCard per
 * contact, so the text is cut at each BEGIN:VCARD and every card is handed on in turn.
 */
public class CustomVCardParser extends VCardParser {

    /**
     * @return false when the text holds no vCard or one of them does not parse
     */
    @Override
    public boolean parse(String data, String charset, VDataBuilder builder) throws VCardException, IOException {
        boolean found = false;
        for (String card : data.split("(?im)^(?=BEGIN:VCARD)")) {
            if (card.trim().length() == 0) {
                continue;
            }
            if (!super.parse(card, charset, builder)) {
                return false;
            }
            found = true;
        }
        return found;
    }
}
