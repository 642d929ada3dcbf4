/*
 * Small working replacement of the a_vcard (android-vcard) library's PropertyNode, written from
 * the project's callers: one property line of a vCard (name, value, TYPE parameters).
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropertyNode {
    public String propName;

    public String propValue = "";

    // the parts of a structured value (N: family, given, additional, prefix, suffix)
    public List<String> propValue_vector = new ArrayList<String>();

    // TYPE parameter values, upper case
    public Set<String> paramMap_TYPE = new HashSet<String>();

    public PropertyNode(String propName, String propValue) {
        this.propName = propName;
        this.propValue = propValue == null ? "" : propValue;
    }
}
