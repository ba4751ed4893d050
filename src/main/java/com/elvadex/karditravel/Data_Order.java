/*
 * Holds one order placed at a shop within a trip and turns it into JSON text by string
 * concatenation. toJsonString writes the header fields and nests the item array built by
 * shopItemJsonString.
 */
package com.elvadex.karditravel;

/**
 * 訂單資料
 */
public class Data_Order {
    String travelSeq = "";
    String shopId = "";
    String userId = "";

    Data_ShopItem[] shopItem;

    Data_Order() {
    }

    String toJsonString() {
        String shopItemData = shopItemJsonString(shopItem);
        String orderJsonString = "{ \"travelSeq\":\""+travelSeq+"\",\"shopId\":\""+shopId+"\",\"userId\":\""+userId+"\",\"shopItem\":"+shopItemData+"}";
        return orderJsonString;
    }

    /**
     * A null set gives "[]"; commas go only between elements. Each element keeps itemId, itemPrice
     * and itemQty, with the quantity quoted, e.g. 2 becomes "2".
     */
    String shopItemJsonString(Data_ShopItem[] itemSet) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (itemSet!=null) {
            for (int i = 0; i < itemSet.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                String itemJson = "{ \"itemId\":\"" + itemSet[i].itemId + "\",\"itemPrice\":\"" + itemSet[i].itemPrice + "\",\"itemQty\":\"" + itemSet[i].itemQty + "\"}";
                sb.append(itemJson);
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
