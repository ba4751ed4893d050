/*
 * Tests the trip's group shop screen, which appears only when the static Debug.FUNCTION_SHOP flag
 * is on, so the flag is set before each test and cleared after it. ShopActivity shows its pages in
 * a pager, and the helpers find a page by a view id it contains instead of relying on the pager's
 * child order. One test follows the owner creating, reopening, saving again and deleting a shop.
 * The other follows a member's order, the owner's totals and the closing and reopening of
 * ordering, and each step is checked against the shops the back end stores.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.elvadex.karditravel.standin.BackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/** The group shop, behind Debug.FUNCTION_SHOP. */
public class ShopTest extends AppTestBase {

    @Before
    public void shopOn() {
        Debug.FUNCTION_SHOP = true;
    }

    @After
    public void shopOff() {
        Debug.FUNCTION_SHOP = false;
    }

    /** The shown pager page that holds a view with this id. */
    static View page(ShopActivity shop, int id) {
        // Only pages the pager currently holds as children are searched, and a missing id fails
        // with its resource name.
        ViewGroup pager = (ViewGroup) shop.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) return pager.getChildAt(i);
        }
        throw new AssertionError("no page with " + shop.getResources().getResourceEntryName(id));
    }

    /** The shop list is the page that is just its list. */
    static ListView shopList(ShopActivity shop) {
        // Returns null while no page holds a ListView as its first child, so callers check for
        // null while the shop list is still being built.
        ViewGroup pager = (ViewGroup) shop.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (((ViewGroup) p).getChildAt(0) instanceof ListView) return (ListView) ((ViewGroup) p).getChildAt(0);
        }
        return null;
    }

    static ListView listOn(ShopActivity shop, int id) {
        // The id picks the page: the order button marks the buy page and the switch button marks
        // the totals page.
        return (ListView) page(shop, id).findViewById(R.id.listView);
    }

    static ShopActivity openShop(String user) throws Exception {
        login(user);
        TravelDetailActivity detail = ScheduleTest.openFromList().get();
        tap(detail, "團購");
        ShopActivity shop = next(detail, ShopActivity.class);
        // The shop is ready once the loading layout is gone and the list page has an adapter.
        waitFor(() -> shop.findViewById(R.id.layout_loading).getVisibility() == View.GONE && shopList(shop) != null && shopList(shop).getAdapter() != null);
        return shop;
    }

    @Test
    public void ownerCreatesEditsAndDeletesAShop() throws Exception {
        String seq = ScheduleTest.ownerTrip("amy.shop@example.com");
        ShopActivity shop = openShop("amy.shop@example.com");
        // A new trip starts with no shops.
        assertEquals(0, shopList(shop).getAdapter().getCount());

        tap(shop, "編輯");
        View edit = page(shop, R.id.editText_shopName);
        tap(shop, "+ 新增商品");
        ListView items = (ListView) edit.findViewById(R.id.listView);
        View row = items.getAdapter().getView(0, null, items);
        // The item name field opens its input dialog on touch, so a down event is dispatched
        // instead of a click.
        long now = SystemClock.uptimeMillis();
        row.findViewById(R.id.editText_itemName).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(name).getView();
        // Masking keeps only the class bits, so the check is that the dialog's input uses the text
        // class whatever flags it adds.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        input.setText("鳳梨酥");
        // The negative button confirms the name and puts it into the row.
        press(name, BUTTON_NEGATIVE);
        assertEquals("鳳梨酥", text(row, R.id.editText_itemName));
        ((EditText) row.findViewById(R.id.editText_itemPrice)).setText("350");
        row.findViewById(R.id.imageView_add_photo).performClick();
        pickImage(shop);
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        // The item's image name is set after the upload, and the laid-out row must load it from
        // IMAGE_PATH followed by that name.
        String itemPhoto = ((Data_ShopItem) items.getAdapter().getItem(0)).itemImage;
        waitFor(() -> items.getChildCount() == 1);
        assertEquals(ServerUrl.IMAGE_PATH + itemPhoto, ((NetworkImageView) items.getChildAt(0).findViewById(R.id.imageView_add_photo)).getImageURL());
        tap(shop, "更換商店照片");
        pickImage(shop);
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        type(shop, R.id.editText_shopName, "鳳梨酥團購");
        type(shop, R.id.editText_shopDesc, "週五前下單");
        AlertDialog saved = tapForDialog(shop, "儲存");
        assertEquals("更新完成", messageOf(saved));
        // The stored shop for this trip must hold the name, the item and both images as files.
        BackEnd.Shop stored = backEnd.shops.values().stream().filter(s -> ("" + s.travelSeq).equals(seq)).findFirst().get();
        assertEquals("鳳梨酥團購", stored.shopName);
        assertTrue(new java.io.File("target/stand-in-photo", stored.shopImage).isFile());
        assertEquals("鳳梨酥", stored.items.get(0).getString("itemName"));
        assertTrue(new java.io.File("target/stand-in-photo", stored.items.get(0).getString("itemImage")).isFile());

        // The positive button on the saved dialog returns to the shop list, which now has one
        // shop.
        press(saved, BUTTON_POSITIVE);
        waitFor(() -> shopList(shop) != null && shopList(shop).getAdapter().getCount() == 1);
        View shopRow = shopList(shop).getAdapter().getView(0, null, shopList(shop));
        assertEquals("鳳梨酥團購", text(shopRow, R.id.textView_shop_name));

        // Reopening the shop for management loads its fields into the edit page before the
        // description is changed.
        shopRow.performClick();
        tap(shop, "管理商店");
        waitFor(() -> "鳳梨酥團購".equals(text(page(shop, R.id.editText_shopName), R.id.editText_shopName)));
        type(shop, R.id.editText_shopDesc, "週六前下單");
        tap(shop, "更換商店照片");
        pickImage(shop);
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals("更新完成", messageOf(tapForDialog(shop, "儲存")));
        assertEquals("週六前下單", stored.shopDesc);
        // Shops of other trips are subtracted from the total, so exactly one shop must be stored
        // for this trip: saving an existing shop updates it and adds no other.
        assertEquals(1, backEnd.shops.size() - backEnd.shops.values().stream().filter(s -> !("" + s.travelSeq).equals(seq)).count());

        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        waitFor(() -> shopList(shop) != null && shopList(shop).getAdapter().getCount() == 1);
        shopList(shop).getAdapter().getView(0, null, shopList(shop)).findViewById(R.id.imageView_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否刪除[鳳梨酥團購]", messageOf(confirm));
        // The neutral button confirms the delete, which empties both the list and the back end for
        // this trip.
        press(confirm, BUTTON_NEUTRAL);
        waitFor(() -> shopList(shop).getAdapter().getCount() == 0);
        assertTrue(backEnd.shops.values().stream().noneMatch(s -> ("" + s.travelSeq).equals(seq)));
    }

    @Test
    public void memberOrdersAndTheOwnerSeesTotalsAndClosesOrdering() throws Exception {
        String seq = ScheduleTest.ownerTrip("bob.shop@example.com");
        user("cid.shop@example.com", "pw", "Cid");
        join(seq, "cid.shop@example.com");
        // The shop is created on the back end with two items priced 500 and 300 and with empty
        // ids, which the back end then assigns.
        serve("AddShopService", "data=" + URLEncoder.encode("{\"travelSeq\":\"" + seq + "\",\"shopId\":\"\",\"shopName\":\"茶葉\",\"shopImage\":\"\",\"shopDesc\":\"高山茶\","
                + "\"shopItem\":[{\"itemId\":\"\",\"itemName\":\"烏龍\",\"itemImage\":\"\",\"itemPrice\":\"500\"},"
                + "{\"itemId\":\"\",\"itemName\":\"紅茶\",\"itemImage\":\"\",\"itemPrice\":\"300\"}]}", "utf8"));
        BackEnd.Shop stored = backEnd.shops.values().stream().filter(s -> ("" + s.travelSeq).equals(seq)).findFirst().get();

        ShopActivity member = openShop("cid.shop@example.com");
        buyPage(member);
        ListView buy = listOn(member, R.id.button_order);
        // Adding twice and taking once gives 1 for the first item, and taking from 0 must leave
        // "0". The Volley thread count must not grow from these taps.
        long threads = volleyThreads();
        View oolong = buy.getAdapter().getView(0, null, buy);
        oolong.findViewById(R.id.textView_add).performClick();
        oolong.findViewById(R.id.textView_add).performClick();
        oolong.findViewById(R.id.textView_sub).performClick();
        View black = buy.getAdapter().getView(1, null, buy);
        EditText qty = (EditText) black.findViewById(R.id.editText_itemQty);
        black.findViewById(R.id.textView_sub).performClick();
        assertEquals("0", qty.getText().toString());
        assertTrue(volleyThreads() <= threads);
        long now = SystemClock.uptimeMillis();
        // As with the item name field, a touch opens the quantity dialog, and the negative button
        // sets 3.
        qty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog quantity = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(quantity).getView()).setText("3");
        press(quantity, BUTTON_NEGATIVE);
        assertEquals("3", qty.getText().toString());
        assertEquals("更新完成", messageOf(tapForDialog(member, "送出訂單")));
        // Orders are kept per user and item id: 1 of the first item and 3 of the second.
        assertEquals(Integer.valueOf(1), stored.orders.get("cid.shop@example.com").get(stored.items.get(0).getString("itemId")));
        assertEquals(Integer.valueOf(3), stored.orders.get("cid.shop@example.com").get(stored.items.get(1).getString("itemId")));

        // The owner orders 2 of the second item, so its total is 3 + 2 = 5 at price 300.
        serve("UpdateOrderService", "data=" + URLEncoder.encode("{\"shopId\":\"" + stored.shopId + "\",\"userId\":\"bob.shop@example.com\",\"shopItem\":[{\"itemId\":\""
                + stored.items.get(1).getString("itemId") + "\",\"itemQty\":\"2\"}]}", "utf8"));
        ShopActivity owner = openShop("bob.shop@example.com");
        buyPage(owner);
        tap(owner, "訂單總覽");
        ListView totals = listOn(owner, R.id.button_switch_order);
        waitFor(() -> totals.getAdapter() != null && totals.getAdapter().getCount() == 2);
        View blackTotal = totals.getAdapter().getView(1, null, totals);
        assertEquals("紅茶 300 5", text(blackTotal, R.id.textView_item_name) + " " + text(blackTotal, R.id.textView_item_price) + " " + text(blackTotal, R.id.textView_item_qty));

        // While ordering is open the switch button reads close. Closing stores status "1" and
        // relabels the button to open.
        assertEquals("關閉訂購", text(page(owner, R.id.button_switch_order), R.id.button_switch_order));
        assertEquals("更新完成", messageOf(tapForDialog(owner, "關閉訂購")));
        assertEquals("1", stored.shopStatus);
        waitFor(() -> "開啟訂購".equals(text(page(owner, R.id.button_switch_order), R.id.button_switch_order)));

        ShopActivity closed = openShop("cid.shop@example.com");
        buyPage(closed);
        // A member then sees the deadline layout and no order button, and reopening stores status
        // "0" again.
        waitFor(() -> page(closed, R.id.button_order).findViewById(R.id.layout_deadline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(closed, R.id.button_order).findViewById(R.id.button_order).getVisibility());

        assertEquals("更新完成", messageOf(tapForDialog(owner, "開啟訂購")));
        assertEquals("0", stored.shopStatus);
    }

    /** Taps the first shop of the list and waits for its buy list. */
    static void buyPage(ShopActivity shop) throws Exception {
        // The shop list must hold exactly one shop before it is clicked, and the buy list is ready
        // once it has two items and loading has ended.
        waitFor(() -> shopList(shop).getAdapter().getCount() == 1);
        shopList(shop).getAdapter().getView(0, null, shopList(shop)).performClick();
        waitFor(() -> listOn(shop, R.id.button_order).getAdapter() != null && listOn(shop, R.id.button_order).getAdapter().getCount() == 2
                && shop.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
    }
}
