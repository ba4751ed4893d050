/*
 * Base for data models that take an image file name and return a boolean result.
 */
package com.elvadex.karditravel;

public abstract class BaseDataModel {

    /**
     * 設定圖片檔名
     */
    public abstract boolean setImageName(String fileName);
}
