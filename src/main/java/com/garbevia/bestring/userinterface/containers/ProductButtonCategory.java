/*
 * Builds, for one product category, the ordered list of button pages that hold its product
 * buttons. The constructor takes the category and a product button listener and fills the pages at
 * once; buttons come from the shared ButtonRepository keyed by SKU, so an item that appears on
 * several pages or categories reuses one ProductButton. Callers then fetch pages by index or name,
 * and wipeout empties the list.
 */
package com.garbevia.bestring.userinterface.containers;

import com.garbevia.bestring.datamodel.CategoryPage;
import com.garbevia.bestring.datamodel.ProductCategory;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.interfaces.ProductButtonListener;
import com.garbevia.bestring.userinterface.ProductButton;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

public class ProductButtonCategory
{
    /**
     * Taken from the ProductCategory during construction; setName can replace it later.
     */
    private String                  categoryName        = null;
    private ArrayList<ButtonPage>   buttonPages         = null;
    private ButtonRepository        br                  = null;
    private FCSLogger               logger              = null;
    private ProductButtonListener   productButtonListener = null;
    /*****************************************************************************/



    public ProductButtonCategory(ProductCategory pc,
                                 ProductButtonListener listener)
    {
        logger = FCSLogger.getInstance();
        productButtonListener = listener;
        // The listener is stored before pages are built because populateButtonPages hands it to
        // each qualifying button.
        populateButtonPages(pc);
    }//====================================================================
    /*****************************************************************************/



    public String getName()
    {
        return categoryName;
    }//====================================================================
    /*****************************************************************************/



    public void setName(String newName)
    {
        categoryName = new String(newName);
    }//====================================================================
    /*****************************************************************************/



    public ButtonPage getButtonPage(int index)
    {
        ButtonPage bp = null;
        // Out-of-range indexes, including negatives, return null instead of throwing; for example
        // with three pages, index 3 gives null.
        if ((index > -1) && (index < buttonPages.size()))
        {
            bp = buttonPages.get(index);
        }

        return bp;
    }//====================================================================
    /*****************************************************************************/



    public ButtonPage getButtonPage(String pageName)
    {
        ButtonPage bp = null;
        int i = 0;
        boolean found = false;
        // The first page with a matching name wins, and no match returns null. An empty page
        // list throws, so callers must handle that.
        while (!found)
        {
            ButtonPage bpLoop = buttonPages.get(i++);
            if (bpLoop.getName().compareTo(pageName) == 0)
            {
                found = true;
                bp = bpLoop;
            }
            if (i >= buttonPages.size())
            {
                found = true;
            }
        }

        return bp;
    }//====================================================================
    /*****************************************************************************/



    public ArrayList<ButtonPage> getButtonPages()
    {
        return buttonPages;
    }//====================================================================
    /*****************************************************************************/



    public int getNumberOfPages()
    {
        // Throws if buttonPages was never created, for instance when populateButtonPages failed
        // before creating it.
        return buttonPages.size();
    }//====================================================================
    /*****************************************************************************/



    /**
     * Builds the button pages of the category, reusing buttons from the repository.
     *
     * @param pc 
     */
    private void populateButtonPages(ProductCategory pc)
    {
        try
        {
            categoryName = pc.getName();

            // The page list and repository are created for every category. With no pages, the
            // loop below does not run and buttonPages stays empty.
            if (pc != null)
            {
                if (buttonPages == null)
                {
                    buttonPages = new ArrayList<>();
                }//IF

                if (br == null)
                {
                    br = ButtonRepository.getInstance();
                }//IF
            }//IF

            // Pages are added in the catalog's order, and each page's buttons in the order of its
            // items.
            for (CategoryPage cp : pc.getPages())
            {
                ButtonPage bp = new ButtonPage();
                String bpName = cp.getName();
                bp.setName(bpName);
                ArrayList<ProductItem> piList = cp.getItems();
                for (ProductItem beverage : piList)
                {
                    // A button already made for this SKU, possibly by another category, is reused;
                    // otherwise one is built around a copy of the item and registered, so later
                    // lookups of that SKU return it.
                    ProductButton pb = br.getButton(beverage.getSKU());
                    if (pb == null)
                    {
                        pb = new ProductButton(beverage.copy());
                        br.addButton(pb);
                    }//IF

                    //set the button listener
                    if(beverage.getSKU() <= 99910000L)
                    {
                        pb.setProductButtonListener(productButtonListener);
                    }//IF

                    bp.addButton(pb);
                }
                buttonPages.add(bp);
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    public void wipeout()
    {
        try
        {
            // If pages were never built, buttonPages is null and the exception is only logged; the
            // buttons themselves stay in the repository either way.
            buttonPages.clear();
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/

}
