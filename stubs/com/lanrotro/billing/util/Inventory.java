// Stand-in for the in-app billing helper's Inventory (com.lanrotro.billing.util): the purchases owned, by SKU.
// The stand-in store owns nothing, so IabHelper hands out an empty one.
package com.lanrotro.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
