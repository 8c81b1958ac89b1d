/*
 * Keeps one shared manager that turns a product catalog into category buttons and pages of product
 * buttons, shows them, and handles custom-priced items. popluateCategoryButtonManager must run
 * first: it builds one ProductButtonCategory per catalog category, with this manager as product
 * button listener, plus a CategoryButton wrapping each. The context and both grid layouts must be
 * set before displayCategoryButtons lays category buttons into the scroll grid and displayCatPage
 * swaps the product grid to one page. A custom button press opens a details dialog whose positive
 * answer adds a new item to the shopping cart, and wipeout drops all state and the shared
 * instance.
 */
package com.garbevia.bestring.userinterface.containers;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ProductCategory;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.CustomProductDetailsDialogListener;
import com.garbevia.bestring.interfaces.ProductButtonListener;
import com.garbevia.bestring.userinterface.CategoryButton;
import com.garbevia.bestring.userinterface.CustomProductDetailsDialog;
import com.garbevia.bestring.userinterface.ProductButton;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

public class CategoryButtonManager implements ProductButtonListener, CustomProductDetailsDialogListener
{

    /**
     * Shared instance handed out by getInstance; wipeout sets it back to null so the next call
     * builds a fresh manager.
     */
    private static CategoryButtonManager        cbManagerInstance   = null;
    /**
     * One button per category, filled in the same order as pbcList by
     * popluateCategoryButtonManager; null until that runs and again after wipeout.
     */
    private ArrayList<CategoryButton>           categoryButtons     = null;
    /**
     * Category containers that hold the button pages; getPBC searches them by name and
     * clearButtons walks them.
     */
    private ArrayList<ProductButtonCategory>    pbcList             = null;
    /**
     * Views the last displayCatPage added to gl, kept so removeProductButtons can take exactly
     * those out before the next page is shown.
     */
    private ArrayList<View>                     displayedButtons    = null;
    private Context                             context             = null;
    /**
     * Grid that shows the product buttons of the current page.
     */
    private GridLayout                          gl                  = null;
    /**
     * Grid inside the scroll view that receives the category buttons.
     */
    private GridLayout                          gl2                 = null;
    /**
     * Name of the category whose button is highlighted, or null before any selection.
     */
    private String                              selectedCategoryButton = null;
    private FCSLogger                           logger              = null;
    /**
     * Open custom product dialog, kept so the dialog callbacks can dismiss or cancel it, and
     * cleared once they do.
     */
    private CustomProductDetailsDialog          cpdd                = null;
    private CustomProductDetailsDialogListener  cpddListener        = null;
    /*****************************************************************************/



    private CategoryButtonManager()
    {
        logger = FCSLogger.getInstance();
    }//====================================================================
    /*****************************************************************************/



    public static CategoryButtonManager getInstance()
    {
        // No arguments are needed to build it, because all state arrives later through the setters
        // and popluateCategoryButtonManager; a new instance after wipeout needs its context and
        // grids set again.
        if(cbManagerInstance == null)
        {
            cbManagerInstance = new CategoryButtonManager();
        }//IF
        return cbManagerInstance;
    }//====================================================================
    /*****************************************************************************/



    public void setContext(Context newContext)
    {
       context = newContext;
    }//====================================================================
    /*****************************************************************************/



    public void setGridLayout(GridLayout newGL)
    {
        gl = newGL;
    }//====================================================================
    /*****************************************************************************/



    public void setScrollViewGridLayout(GridLayout newGL2)
    {
        gl2 = newGL2;
    }//====================================================================
    /*****************************************************************************/



    private void addCatButton(CategoryButton cb)
    {
        // The list is created on demand so buttons can be added even if it was never initialised.
        if(categoryButtons == null)
        {
            categoryButtons = new ArrayList<CategoryButton>();
        }//IF
        categoryButtons.add(cb);
    }//====================================================================
    /*****************************************************************************/



    public ArrayList<CategoryButton> getButtons()
    {
        return categoryButtons;
    }//==================================================================
    /*****************************************************************************/



    /**
     * Searches all category buttons; the last one whose category name matches is returned.
     */
    public CategoryButton getButton(String name)
    {
        // i indexes the list and j counts visited entries; the loop stops once j reaches the size,
        // so every button is checked and a later match overwrites an earlier one.
        int i = 0;
        int j;
        boolean found = false;
        CategoryButton returnValue = null;

        try
        {
            // A null list or name returns null without searching; an empty list makes get throw,
            // which is caught and logged, also giving null.
            if ((categoryButtons != null) && (name != null))
            {
                j = 0;
                while (!found)
                {
                    CategoryButton cb = categoryButtons.get(i++);
                    if (cb.getCategory().getName().compareTo(name) == 0)
                    {
                        returnValue = cb;
                    }
                    j++;
                    if (j >= categoryButtons.size())
                    {
                        found = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }

        return returnValue;
    }//====================================================================
    /*****************************************************************************/



    public void popluateCategoryButtonManager(ClientProducts cp)
    {
        try
        {
            // Both lists are replaced, not appended to, so a second call discards the buttons of
            // an earlier catalog. They are created before cp is read, so a null cp leaves them
            // empty after the logged exception.
            pbcList = new ArrayList<ProductButtonCategory>();
            categoryButtons = new ArrayList<CategoryButton>();
            ArrayList<ProductCategory> pcList = cp.getCategories();
            if (pcList != null)
            {
                for (ProductCategory pc : pcList)
                {
                    // Each category is given this manager as listener, which is how a custom
                    // product button press reaches customButtonPressed.
                    ProductButtonCategory pbc = new ProductButtonCategory(pc, this);
                    pbcList.add(pbc);
                    CategoryButton cb = new CategoryButton(pbc);
                    addCatButton(cb);
                }
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    public void displayCategoryButtons()
    {
        try
        {
            logger.method_entry_trace();
            // If popluateCategoryButtonManager has not run, categoryButtons is null, this throws
            // and is logged, and nothing is laid out.
            logger.debug(null, "Cat Buttons Size :" + categoryButtons.size());
            // Each button goes into the next row of column 0, so the categories form one vertical
            // column in gl2.
            int row = 0, col = 0, resIndex = 0;
            //the resIndex changes based on the width of the displayed screen
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Only a display exactly 2560 pixels wide selects index 1; every other width keeps 0.
            if(display.getWidth() == 2560)
            {
                resIndex = 1;
            }//IF

            for(CategoryButton cb: categoryButtons)
            {
                cb.addToScrollView(row++, col, gl2, context, resIndex);
            }//FOR
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    /**
     * Displays the named page of the given category in the grid layout.
     *
     * @param category 
     * @param pageName 
     */
    public void displayCatPage(String category, String pageName)
    {
        try
        {
            // The previous page's views are removed first so pages never stack in gl.
            removeProductButtons();
            // An unknown category gives a null pbc and an unknown page a null bp; either ends in
            // an exception that is caught and logged, after the old buttons are already gone.
            ProductButtonCategory pbc = getPBC(category);
            ButtonPage bp = pbc.getButtonPage(pageName);
            // The views returned are remembered so the next call can remove them.
            displayedButtons = bp.displayButtons(context, gl);
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }

    }//====================================================================
    /*****************************************************************************/



    public void setSelectedCategoryButton(String name)
    {
        //remove existing selected button
          if(selectedCategoryButton != null)
          {
              //only need to do this if we are hitting a different button
              //not hit to the same button
              if(selectedCategoryButton.compareTo(name) != 0)
              {
                  // Only a different name resets the old button to normal; pressing the same
                  // category leaves it highlighted and just reapplies the highlight below.
                  CategoryButton cb = getButton(selectedCategoryButton);
                  if(cb != null)
                  {
                      cb.setNormalState();
                  }
              }//IF
          }//IF

          selectedCategoryButton = name;
          // The new name is stored even if no button matches it, in which case nothing is
          // highlighted.
          CategoryButton cb = getButton(selectedCategoryButton);
          if(cb != null)
          {
              cb.setHightlightedState();
          }//IF
    }//====================================================================
    /*****************************************************************************/



    public void clearButtons()
    {
        try
        {
            // A null pbcList, before any catalog is loaded, throws here and is only logged.
            for(ProductButtonCategory pbc: pbcList)
            {
                for(ButtonPage bp: pbc.getButtonPages())
                {
                    if(bp.getName().length() == 0)
                    {
                        logger.debug(null, pbc.getName() + " :NO PAGE NAME");
                    }//IF
                    else
                    {
                        logger.debug(null, pbc.getName() + ":" + bp.getName());
                    }//ELSE
                    for(ProductButton pb: bp.getButtons())
                    {
                        // Only buttons that have a decrement button are reset: the decrement label
                        // is blanked and the product count set to zero.
                        if(pb.getDecrementButton()!= null)
                        {
                            pb.getDecrementButton().setText("");
                            pb.zeroProductCount();
                        }//IF
                    }//FOR
                }//FOR
            }//FOR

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
            // Counts are reset while the lists still exist, because clearButtons walks pbcList.
            clearButtons();
            if(categoryButtons != null)
            {
                categoryButtons.clear();
            }//IF

            categoryButtons = null;

            if(pbcList != null)
            {
                pbcList.clear();
            }//IF

            pbcList = null;

            if(displayedButtons != null)
            {
                displayedButtons.clear();
            }//IF
            displayedButtons = null;

            // Dropping the shared instance means the next getInstance returns a new manager with
            // no context, grids or selection.
            cbManagerInstance = null;
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//---------------------------------------------------------------------
    /*****************************************************************************/



    private ProductButtonCategory getPBC(String category)
    {
        int i = 0;
        boolean found = false;
        ProductButtonCategory pbc = null;
        // The first matching name wins and no match returns null; an empty or null pbcList throws
        // here, which only the caller's catch handles.
        while (!found)
        {
            ProductButtonCategory pbcLoop = pbcList.get(i++);
            if (pbcLoop.getName().compareTo(category) == 0)
            {
                found = true;
                pbc = pbcLoop;
            }
            if (i >= pbcList.size())
            {
                found = true;
            }
        }

        return pbc;
    }//====================================================================
    /*****************************************************************************/



    private void removeProductButtons()
    {
        try
        {
            // Nothing has been shown before the first page, so the null check skips removal then.
            if (displayedButtons != null)
            {
                for (View v : displayedButtons)
                {
                    gl.removeView(v);
                }
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/

   /*****************************************************************************/
  /*******      BEGIN CUSTOM BUTTON PRESSED METHODS      ***/
 /*****************************************************************************/



    /********** PRODUCT BUTTON LISTENER METHODS  **********************************/
    @Override
    public void customButtonPressed(String itemType, double catTax)
    {
        try
        {
            logger.method_entry_trace();
            // A new dialog is built on each press and this manager is its listener, so its buttons
            // call back into the two methods below.
            cpdd = new CustomProductDetailsDialog(context, itemType, catTax);
            cpdd.setListener(this);
            cpdd.show();
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



   /******** CUSTOM PRODUCT DETAILS DIALOG LISTENER METHODS  **************************/
   @Override
    public void cpddPositiveButtonClicked(String productItemDesc,
                                          double productItemPrice,
                                          String itemType,
                                          double catTax)
    {
       try
       {
           logger.method_entry_trace();
           ProductItem customPI = new ProductItem();
           customPI.setDescription(productItemDesc);
           customPI.setRegularPrice(productItemPrice);
           customPI.setSalePrice(productItemPrice);
           // The custom item gets the fixed SKU 99910000, the same value ProductButtonCategory
           // compares against when deciding which buttons receive a listener.
           customPI.setSKU(99910000L);
           customPI.setType(itemType);
           customPI.setTaxRate(catTax);

           // The item is added before the dialog is dismissed; if adding throws, the dialog stays
           // open and cpdd is kept.
           ShoppingCart.getInstance().addToCart(customPI);
           cpdd.dismiss();
           cpdd = null;
       }
       catch (Exception e)
       {
           logger.exception(null, e);
       }
    }//====================================================================
    /*****************************************************************************/



   @Override
    public void cpddNegativeButtonClicked()
    {
       try
       {
           logger.method_entry_trace();
           // If no dialog was opened, cpdd is null, this throws and the exception is only logged.
           cpdd.cancel();
           cpdd = null;
       }
       catch (Exception e)
       {
           logger.exception(null, e);
       }
    }//====================================================================
    /*****************************************************************************/
    
}
