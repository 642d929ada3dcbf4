/*
 * Small working replacement of the a_vcard (android-vcard) library's VNode, written from the
 * project's callers: one parsed vCard as its list of properties.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {
    // the component's name, "VCARD"
    public String VName;

    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
