// Stand-in for the in-app billing helper's Purchase (com.lanrotro.billing.util): item type, the purchase's
// original JSON data (its "productId" is the SKU) and the store's signature of that data.
package com.lanrotro.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String mItemType;
    final String mOriginalJson;
    final String mSignature;
    private final String mSku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
