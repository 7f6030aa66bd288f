/*
 * Parses a product's JSON description into fields. The constructor keeps the sku key and the raw
 * JSON text, then reads each field with optString. toString returns that raw JSON behind a prefix.
 */
package com.zalretro.book.giaotieptiengduc.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String type;
    String price;
    String title;
    String description;
    String sku;
    String json;
    String productId;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject object = new JSONObject(json);
        // optString yields an empty string for a missing key, so only malformed JSON makes the
        // constructor throw.
        productId = object.optString("productId");
        type = object.optString("type");
        price = object.optString("price");
        title = object.optString("title");
        description = object.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
