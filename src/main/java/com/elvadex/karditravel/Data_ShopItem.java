/*
 * One item for sale, with a full JSON form describing it and a short buy form holding only its ID
 * and quantity.
 */
package com.elvadex.karditravel;

/**
 * 購買項目
 */
public class Data_ShopItem extends BaseDataModel {
    String itemId = "";
    String itemName = "";
    String itemImage = "";
    String itemPrice = "";
    int itemQty = 0;

    Data_ShopItem() {
    }

    String toJsonString() {
        String itemJsonString = "{ \"itemId\":\""+itemId+"\",\"itemName\":\""+itemName+"\",\"itemImage\":\""+itemImage+"\",\"itemPrice\":\""+itemPrice+"\"}";
        return itemJsonString;
    }

    String toBuyJsonString() {
        // The int quantity is written quoted, e.g. 3 gives "itemQty":"3".
        String itemBuy = "{ \"itemId\":\""+itemId+"\",\"itemQty\":\""+itemQty+"\"}";
        return itemBuy;
    }

    /**
     * Stores the name as the item image and returns true.
     */
    @Override
    public boolean setImageName(String setImage) {
        itemImage = setImage;
        return true;
    }
}
