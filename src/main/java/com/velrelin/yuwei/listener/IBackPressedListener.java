/*
 * Single-method contract whose onBack call returns a boolean to the caller.
 */
package com.velrelin.yuwei.listener;

public interface IBackPressedListener {

    boolean onBack();

}
