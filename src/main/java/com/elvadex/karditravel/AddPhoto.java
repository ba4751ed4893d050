/*
 * Callback base: subclasses receive a chosen BaseDataModel through onSelect.
 */
package com.elvadex.karditravel;

abstract class AddPhoto {
    abstract void onSelect(BaseDataModel bm);
}
