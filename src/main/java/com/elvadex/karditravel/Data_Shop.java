/*
 * A shop with its items, written as JSON for a given trip sequence in two shapes. toJsonString
 * uses each item's full form with name, image and price, while toBuyJsonString uses each item's
 * short buy form with ID and quantity; both share the same shop header. The trip sequence is only
 * written out, never stored.
 */
package com.elvadex.karditravel;

public class Data_Shop extends BaseDataModel {
    public String shopId = "";
    public String shopName = "";
    public String shopImage = "";
    public String shopDesc = "";
    public Data_ShopItem[] shopItem;

    Data_Shop() {
    }

    /**
     * A null item array gives "shopItem":[]; commas go only between items.
     */
    String toJsonString(String travelSeqData) {
        StringBuffer sbShopItem = new StringBuffer();
        if (shopItem!=null) {
            for (int i = 0; i < shopItem.length; i++) {
                if (i != 0) {
                    sbShopItem.append(",");
                }
                sbShopItem.append(shopItem[i].toJsonString());
            }
        }
        String shopJsonString = "{ \"travelSeq\":\""+travelSeqData+"\",\"shopId\":\""+shopId+"\",\"shopName\":\""+shopName+"\",\"shopImage\":\""+shopImage+"\",\"shopDesc\":\""+shopDesc+"\",\"shopItem\":["+sbShopItem.toString()+"]}";
        return shopJsonString;
    }

    /**
     * Same header as toJsonString; only the item form differs.
     */
    String toBuyJsonString(String travelSeqData) {

        StringBuffer sbShopItem = new StringBuffer();
        if (shopItem!=null) {
            for (int i = 0; i < shopItem.length; i++) {
                if (i != 0) {
                    sbShopItem.append(",");
                }
                sbShopItem.append(shopItem[i].toBuyJsonString());
            }
        }
        String shopBuy = "{ \"travelSeq\":\""+travelSeqData+"\",\"shopId\":\""+shopId+"\",\"shopName\":\""+shopName+"\",\"shopImage\":\""+shopImage+"\",\"shopDesc\":\""+shopDesc+"\",\"shopItem\":["+sbShopItem.toString()+"]}";
        return shopBuy;
    }

    /**
     * Stores the given name as the shop image and returns true.
     */
    @Override
    public boolean setImageName(String setImage) {
        shopImage = setImage;
        return true;
    }
}
