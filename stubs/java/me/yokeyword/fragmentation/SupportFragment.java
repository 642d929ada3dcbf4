/*
 * Small working replacement of the Fragmentation library's SupportFragment (served by no registry
 * here): the app's fragments use only the plain support Fragment API.
 */
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;

public class SupportFragment extends Fragment {
}
