/*
 * Classifies a product model string by exact match or by prefix against the constants below. Each
 * check returns false for a null model.
 */
package com.velrelin.yuwei.activity;

public class ProduceUtils {

    public static final String PRODUCT_TYPE_SD100 = "SD100";
    public static final String PRODUCT_TYPE_PD4000 = "PD4000";
    public static final String APPLE_BOX_PREFIX = "SC1";
    public static final String APPLE_CARD_PREFIX = "SD10";
    public static final String APPLE_PAN_PREFIX = "SD11";
    public static final String APPLE_SDC_PREFIX = "SDC";

    /**
     * True only for an exact, case-sensitive match; a null model gives false because equals is
     * called on the constant.
     */
    public static boolean checkReadCard(String productModel) {
        return PRODUCT_TYPE_SD100.equals(productModel);
    }

    public static boolean checkNAS(String productModel) {
        boolean isNASDevice = false;
        try {
            // Example: "PD4000" and any model beginning with "SC1" count as NAS devices, while
            // "SD100" does not.
            isNASDevice = productModel != null
                    && (PRODUCT_TYPE_PD4000.equals(productModel)
                    || productModel.startsWith(APPLE_BOX_PREFIX));
        } catch (Exception ignored) {
        }
        return isNASDevice;
    }

    public static boolean checkBattery(String productModel) {
        boolean isBattery = false;
        try {
            // "PD4000" counts as both NAS and battery. "SD100" is neither, since it starts with
            // "SD10", not "SD11" or "SDC".
            isBattery = productModel != null
                    && (PRODUCT_TYPE_PD4000.equals(productModel)
                    || isAppleDisk(productModel));
        } catch (Exception ignored) {
        }
        return isBattery;
    }

    public static boolean isAppleDisk(String productModel) {
        boolean isAppleDisk = false;
        try {
            isAppleDisk = productModel != null
                    && (productModel.startsWith(APPLE_PAN_PREFIX)
                    || productModel.startsWith(APPLE_SDC_PREFIX));
        } catch (Exception ignored) {
        }
        return isAppleDisk;
    }
}
