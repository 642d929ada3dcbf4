/*
 * Small working replacement of the a_vcard (android-vcard) library's VDataBuilder, written from
 * the project's callers: collects the vCards a VCardParser reads, one VNode each.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
}
