/*
 * Round-trips menu and tab data through the DAOs. A menu parsed from server-style JSON is saved
 * with MenuDao and read back EAGER. A tab built from cart lines is saved, listed, reloaded, edited
 * and deleted with TabDao and TabProductDao. Every test saves the menu first through savedMenu, so
 * lookups in getProductMap resolve against rows that exist. Each DAO is built fresh per call on
 * the same Application, so all shared state lives in the database rather than in DAO instances.
 */
package com.garbevia.bestring.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TabAndMenuDaosTest {

    /** A menu as the server sends it (DownloadUtils.syncMenus parses it with Gson). */
    private static final String MENU_JSON = "{\"id\":500,\"name\":\"Bar Menu\",\"orderSendingType\":\"BATCH\",\"tabEnabled\":true,"
            + "\"receiptOptions\":{\"menuId\":500,\"enabled\":true,\"address1\":\"1 Harbour Street\",\"address2\":\"\","
            + "\"header\":\"Hello\",\"footer\":\"Bye\",\"defaultReceiptType\":\"PRINT\",\"printableTenders\":[\"CASH\"],"
            + "\"merchantCopies\":1,\"customerCopies\":2},"
            + "\"categories\":[{\"id\":600,\"name\":\"Drinks\",\"pages\":["
            + "{\"id\":610,\"name\":\"Beer\",\"displayProducts\":[" + product(2001, "Lager", "6.00") + "," + product(2002, "IPA", "7.00") + "]},"
            + "{\"id\":611,\"name\":\"Wine\",\"displayProducts\":[" + product(2003, "House Red", "9.00") + "]}]},"
            + "{\"id\":601,\"name\":\"Food\",\"pages\":[{\"id\":612,\"name\":\"Snacks\",\"displayProducts\":["
            + product(2005, "Fries", "4.50") + "," + product(2001, "Lager", "6.00") + "]}]}]}";

    /**
     * Builds one page cell with price and displayPrice set to the same unquoted string, so both
     * read back as the same JSON number whichever field a caller uses.
     */
    private static String product(long id, String name, String price) {
        return "{\"pageProductType\":\"PRODUCT\",\"product\":{\"id\":" + id + ",\"displayName\":\"" + name + "\",\"price\":" + price
                + ",\"displayPrice\":" + price + ",\"taxRate\":8.25,\"productClass\":\"REGULAR\",\"modifiers\":[]}}";
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Menu savedMenu() {
        // Nothing here assigns ids, so the ids written in the JSON become the row keys that the
        // example lookups match on.
        new MenuDao(app).saveList(Collections.singletonList(new Gson().fromJson(MENU_JSON, Menu.class)));
        return savedMenuRow();
    }

    private Menu savedMenuRow() {
        // Only the id is set on the example, so the match is on id 500 alone; EAGER makes the DAO
        // also fill categories, pages, products and receipt options.
        Menu example = new Menu();
        example.setId(500);
        return new MenuDao(app, FetchType.EAGER).findOneByExample(example);
    }

    /** MenuActivity's EAGER load: categories, pages and cells, the product map, the receipt options; a refresh replaces the row. */
    @Test
    public void menuEagerLoadsCatalogProductMapAndReceiptOptions() {
        Menu menu = savedMenu();
        assertEquals("Bar Menu BATCH true", menu.getName() + " " + menu.getOrderSendingType() + " " + menu.isTabEnabled());
        assertEquals("Wine", menu.getCategories().get(0).getPages().get(1).getName());
        Product fries = menu.getCategories().get(1).getPages().get(0).getDisplayProducts().get(0).getProduct();
        assertEquals("Fries 4.50", fries.getDisplayName() + " " + fries.getPrice());
        // Keys come in first-seen order across pages: 2001 and 2002 from Beer, 2003 from Wine,
        // 2005 from Snacks, with the second 2001 folded into its first entry.
        assertEquals(Arrays.asList(2001L, 2002L, 2003L, 2005L), new ArrayList<>(menu.getProductMap().keySet()));
        assertEquals("Lager", menu.getProductMap().get(2001L).getProduct().getDisplayName());
        assertEquals("PRINT 2", menu.getReceiptOptions().getDefaultReceiptType() + " " + menu.getReceiptOptions().getCustomerCopies());

        menu.setName("Renamed");
        // Saving a menu that already has id 500 replaces the row, so findAll stays at one and the
        // reloaded product map still holds four products.
        new MenuDao(app).save(menu);
        assertEquals(1, new MenuDao(app).findAll().size());
        assertEquals("Renamed 4", savedMenuRow().getName() + " " + savedMenuRow().getProductMap().size());
    }

    /** A tab opened from cart lines (TabsHomeActivity.createTab), listed, loaded EAGER, changed as the cart and tab list change it, deleted. */
    @Test
    public void tabWithProductsRoundTrip() {
        Menu menu = savedMenu();
        Tab tab = new Tab();
        // Two Lager units and one IPA unit, so the listed tab counts three items.
        tab.setTabProducts(new ArrayList<>(Arrays.asList(new TabProduct(cartLine(menu.getProductMap().get(2001L), 2)),
                new TabProduct(cartLine(menu.getProductMap().get(2002L), 1)))));
        tab.setMenuId(500);
        tab.setLocationId(100);
        tab.setName("Pat");
        TabDao tabDao = new TabDao(app);
        // save gives the tab its id, which findOneByExample and the extra product row further down
        // both depend on.
        tabDao.save(tab);
        // Captured after save, so the later listings are checked against the total the tab itself
        // reported.
        BigDecimal grandTotal = tab.getGrandTotal();
        // getDisplayTabs filters by menu id, then location id; the one saved tab is the only
        // match.
        DisplayTab listed = tabDao.getDisplayTabs(500, 100).get(0);
        assertEquals("Pat 3 " + grandTotal, listed.getTabName() + " " + listed.getTotalItemsCount() + " " + listed.getGrandTotal());

        TabDao eager = new TabDao(app, FetchType.EAGER);
        Tab loaded = eager.findOneByExample(tab);
        assertEquals(2, loaded.getTabProducts().size());
        TabProduct lager = loaded.getTabProducts().get(0);
        // Quantity carries the 2 while the final price reads back per unit as 6.00, so the Lager
        // line keeps its cart values through the round trip.
        assertEquals("Lager 2 6.00", lager.getProduct().getDisplayName() + " " + lager.getQuantity() + " " + lager.getFinalPrice());
        assertEquals(grandTotal, loaded.getGrandTotal());

        lager.setQuantity(3);
        // The quantity changes through TabProductDao, not through the tab, so the tab is reloaded
        // before its own update; otherwise the stale line would be written back.
        new TabProductDao(app).update(lager);
        loaded = eager.findOneByExample(tab);
        loaded.setName("Pat B");
        eager.update(loaded);
        listed = tabDao.getDisplayTabs(500, 100).get(0);
        assertEquals("Pat B 4", listed.getTabName() + " " + listed.getTotalItemsCount());
        // One more Lager raises the count to four and pushes the grand total above the one
        // captured at creation.
        assertTrue(listed.getGrandTotal().compareTo(grandTotal) > 0);

        TabProduct unnamed = new TabProduct();
        // A bare Product with no price set checks that the stored display price reads back as zero
        // rather than failing.
        unnamed.setProduct(new Product());
        unnamed.setQuantity(1);
        unnamed.setTabId(tab.getId());
        new TabProductDao(app).save(unnamed);
        TabProduct example = new TabProduct();
        example.setId(unnamed.getId());
        assertEquals(0, BigDecimal.ZERO.compareTo(new TabProductDao(app).findOneByExample(example).getProduct().getDisplayPrice()));

        // Deleting the tab also removes its product rows, as the empty findAll shows.
        tabDao.delete(loaded);
        assertEquals(0, tabDao.getTabsCount(500, 100));
        assertEquals(0, new TabProductDao(app).findAll().size());
    }

    /** As ShoppingCart.addProductItem builds a line. */
    private static ShoppingCartItem cartLine(DisplayProduct displayProduct, int quantity) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(displayProduct.getProduct());
        item.setQuantity(quantity);
        for (int i = 0; i < quantity; i++) {
            // One timestamp per unit (1000, 1001 and so on), so the timestamp list always matches
            // the quantity.
            item.getAddingTimestamps().add(1000L + i);
        }
        return item;
    }
}
