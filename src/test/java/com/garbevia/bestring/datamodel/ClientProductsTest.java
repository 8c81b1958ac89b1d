/*
 * Parses a product file through the ClientProducts singleton and checks the client settings, item
 * list and category pages it yields. The XML test resource is first copied into the app's files
 * directory, because parseFromXMLFile reads it by name through the Context.
 */
package com.garbevia.bestring.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class ClientProductsTest {

    @Test
    public void productFileGivesSettingsItemsAndCategoryPages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = getClass().getResourceAsStream("main_bar.xml")) {
            // REPLACE_EXISTING lets the copy overwrite a file left behind by an earlier run.
            Files.copy(in, context.getFileStreamPath("main_bar.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ClientProducts cp = ClientProducts.getInstance();
        // The singleton keeps its items between tests, so it is wiped before parsing.
        cp.wipeout();

        cp.parseFromXMLFile(context, "main_bar.xml");

        assertEquals("Main Bar", cp.getName());
        assertEquals("Summer_Fest_2", cp.getTableName());
        assertTrue(cp.areTabsAllowed());
        assertFalse(cp.cloudTabsAllowed());
        assertTrue(cp.LooksForPrinters());
        assertEquals(ClientProducts.EMAIL_RECEIPT, cp.getDefaultReceiptMode());
        // the second item with SKU 101 is dropped
        assertEquals(2, cp.getItemss().size());
        assertNull(cp.getItem("Lager Twin"));
        // items get the file's employee discount
        ProductItem lager = cp.getItem("House Lager");
        lager.Discount();
        assertEquals(4.0, lager.getSalePrice(), 0);
        // Page items equal the ones in the item list: the Lager on this page equals the one
        // fetched by name, even after Discount changed it.
        CategoryPage draft = cp.getCategory("Beer").getPages().get(0);
        assertEquals("Draft", draft.getName());
        assertEquals("Pale Ale", draft.getItems().get(0).getDescription());
        assertEquals(lager, draft.getItems().get(1));
    }
}
