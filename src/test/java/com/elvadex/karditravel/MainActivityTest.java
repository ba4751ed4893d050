/*
 * Checks MainActivity started with no signed-in user: the empty-list placeholder shows, the user
 * panel is hidden, and the drawer lists 關於 and 登入.
 */
package com.elvadex.karditravel;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void loggedOutStartShowsPlaceholderAndLoginMenu() {
        MainActivity main = start(MainActivity.class, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_item).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_login_info).getVisibility());
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        // MainScreenTest clicks position 3 of this menu to reach LoginActivity.
        assertEquals("登入", menu.getAdapter().getItem(3));
        assertEquals("關於", menu.getAdapter().getItem(2));
    }
}
