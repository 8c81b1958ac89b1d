/*
 * Builds and drives a pair of grid buttons for one product: a wide increment button showing
 * description and price and, for SKUs above 99910000, a narrow decrement button placed at the
 * right edge of the same grid cell that shows the running count. addToGridLayout must run before
 * the click handlers or the count methods touch decrementButton, because it is the only place
 * either button is created. Each increment adds a copy of the product to the shared ShoppingCart
 * singleton and each decrement removes the product from it, while productCount tracks how many
 * were added through this button. SKUs at or below the threshold get no decrement button, and
 * their clicks go to the registered listener instead.
 */
package com.garbevia.bestring.userinterface;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.ProductButtonListener;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ProductButton
   implements View.OnClickListener
{
   /**
    * Created on the first addToGridLayout call and reused afterwards, so adding the button to a
    * grid again keeps the same view and click listener.
    */
   private Button incrementButton = null;
   private Button decrementButton = null;
   private ProductItem productItem = null;
   private ShoppingCart shoppingCart = null;
   private FCSLogger logger = null;
   /**
    * Units added through this button; it never drops below zero because every path that lowers it
    * either clamps it or checks it first.
    */
   private int productCount = 0;
   /**
    * Pixel sizes for the default layout; resIndex 1 doubles all four (310 to 620, 69 to 138, 75 to
    * 150, 50 to 100).
    */
   private int buttonWidth = 310;
   private int buttonHeight = 69;
   private int decButtonWidth = 75;
   private int decButtonWidth2 = 50;

   private ProductButtonListener listener = null;

   public ProductButton(ProductItem newItem)
   {
      productItem = newItem;
      shoppingCart = ShoppingCart.getInstance();
      logger = FCSLogger.getInstance();
   }

   public ProductItem getItem()
   {
      return productItem;
   }

   public Button getIncrementButton()
   {
      return incrementButton;
   }

   public Button getDecrementButton()
   {
      return decrementButton;
   }

   /**
    * Resets only the counter; the decrement button's text and the cart stay as they were, so the
    * label shows the old count until resetCountText or decrementProductCount refreshes it.
    */
   public void zeroProductCount()
   {
      productCount = 0;
   }

   /**
    * Lowers the count with a floor of zero and refreshes the label, where blank text stands for
    * zero: a count of 1 becomes 0 and clears the label, and 0 stays 0. Unlike a decrement click,
    * this leaves the cart alone, and decrementButton must already exist.
    */
   public void decrementProductCount()
   {
      productCount--;

      if(productCount < 0)
      {
         productCount = 0;
      }

      if(productCount > 0)
      {
         decrementButton.setText(Integer.valueOf(productCount).toString());
      }
      else
      {
         decrementButton.setText("");
      }
   }

   /**
    * row and col put both buttons in the same cell, and resIndex 1 picks the doubled sizes and
    * wider margins. Any exception is logged and swallowed, so views added before the failure stay
    * in the grid.
    */
   public void addToGridLayout(int row, int col, GridLayout gl, Context context, int resIndex) 
   {
      try
      {
         // Overwrites the size fields, so the larger sizes persist for later calls on this
         // instance even if they pass another resIndex.
         if(resIndex == 1)
         {
            buttonWidth = 620;
            buttonHeight = 138;
            decButtonWidth2 = 100;
            decButtonWidth = 150;
         }
         //------------------------------------
         GridLayout.LayoutParams glLP = new GridLayout.LayoutParams();
         glLP.width = buttonWidth;
         glLP.height = buttonHeight;
         glLP.setMargins(5, 5, 5, 0);
         if(resIndex == 1)
         {
            glLP.setMargins(10, 0, 10, 0);
         }
         glLP.columnSpec = GridLayout.spec(col);
         glLP.rowSpec = GridLayout.spec(row);
         //--------------------------------
         if(incrementButton == null)
         {
            incrementButton = new Button(context);
         }
         // Groups thousands and always shows two decimals, e.g. 1234.5 becomes "1,234.50" and 0.5
         // becomes "0.50".
         NumberFormat formatter = new DecimalFormat("##,##0.00");
         String styledText = "<font color='#000020'>"+productItem.getDescription()+"</font><br /><small><small>$"+formatter.format(productItem.getRegularPrice())+"</small></small>";
         // Items at or below the threshold get their type appended to the description line.
         if(productItem.getSKU() <= 99910000L)
         {
            styledText = "<font color='#000020'>"+productItem.getDescription() +" "+productItem.getType()+"</font><br /><small><small>$"+formatter.format(productItem.getRegularPrice())+"</small></small>";
         }
         incrementButton.setText(Html.fromHtml(styledText));
         //-------------------------------------------------------------
         // Resize the text to fit in the button
         //-------------------------------------------------------------
         float tSize = GeneralUtilities.getFittingTextSize(context, productItem.getDescription(), 215.0f, 15.0f, 26.0f);
         // The size was fitted to the description alone, so the appended type and the price line
         // do not affect it.
         incrementButton.setTextSize(tSize);
         //-------------------------------------------------------------
         incrementButton.setBackgroundResource(R.drawable.btn_product);
         incrementButton.setHeight(buttonHeight);
         incrementButton.setWidth(buttonWidth);
         incrementButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
         incrementButton.setTextColor(context.getResources().getColor(R.color.Black));
         incrementButton.setLayoutParams(glLP);
         incrementButton.setOnClickListener(this);
         gl.addView(incrementButton);
         // Only products above the threshold get a decrement button; for the rest decrementButton
         // stays null.
         if(productItem.getSKU() > 99910000L)
         {
            GridLayout.LayoutParams glLP2 = new GridLayout.LayoutParams();
            glLP2.width = decButtonWidth;
            glLP.height = buttonHeight;
            glLP2.setMargins(5, 10, 5, 0);
            if(resIndex == 1)
            {
               glLP2.setMargins(10, 12, 10, 0);
            }
            // GridLayout.RIGHT pins the narrow button to the right edge of the increment button's
            // cell; it is added after the increment button, so it draws over that button's right
            // side.
            glLP2.columnSpec = GridLayout.spec(col, GridLayout.RIGHT);
            glLP2.rowSpec = GridLayout.spec(row);
            if(decrementButton == null)
            {
               decrementButton = new Button(context);
            }
            decrementButton.setTextSize(27.0f);
            decrementButton.setBackgroundResource(R.drawable.btn_blue);
            decrementButton.setHeight(buttonHeight);
            decrementButton.setWidth(decButtonWidth2);
            decrementButton.setTextColor(context.getResources().getColor(R.color.White));
            decrementButton.setLayoutParams(glLP2);
            // Both buttons share this listener, and onClick tells them apart by reference.
            decrementButton.setOnClickListener(this);
            gl.addView(decrementButton);
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void onClick(View v) 
   {
      Button b = (Button)v;
      if(b == incrementButton)
      {
         // Uses the same threshold as addToGridLayout, so only products that got a decrement
         // button reach the else branch, which writes to it; for the custom-product branch a
         // listener must have been set.
         if(productItem.getSKU() <= 99910000L)
         {
            //Launch custom product dialog
            listener.customButtonPressed(productItem.getType(), productItem.getTaxRate());
         }
         else //increment product count
         {
            productCount++;
            // The cart receives a copy, so each unit added is a separate object.
            ProductItem pi = productItem.copy();
            shoppingCart.addToCart(pi);
            decrementButton.setText(Integer.valueOf(productCount).toString());
            logger.debug(null, "Increment "+productItem.getDescription()+" to :"+productCount);
         }
      }
      else if(b == decrementButton)
      {
         // Clicks at zero are ignored, so the cart is only asked to remove units this button
         // added.
         if(productCount > 0)
         {
            productCount--;
            // Passes the button's own item rather than one of the copies added, so the matching
            // done inside removeFromCart decides which entry is removed.
            shoppingCart.removeFromCart(productItem);
            if(productCount == 0)
            {
               decrementButton.setText("");
            }
            else
            {
               decrementButton.setText(Integer.valueOf(productCount).toString());
            }
            logger.debug(null, "Decrement "+productItem.getDescription()+" to :"+productCount);
         }
      }
   }

   /**
    * Unlike the click paths, shows "0" rather than blank text when the count is zero.
    */
   public void resetCountText()
   {
      decrementButton.setText(Integer.valueOf(productCount).toString());
   }

   public void setProductButtonListener(ProductButtonListener listener)
   {
      this.listener = listener;
   }
}
