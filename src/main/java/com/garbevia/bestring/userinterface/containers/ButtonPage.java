/*
 * Holds a named, ordered list of product buttons and lays them out on a GridLayout. displayButtons
 * places products in rows 2 through 9 of column 1 and onward. It passes each product a flag that
 * is set when the default display is exactly 2560 pixels wide, and it collects each product's
 * increment and decrement views. When every product fits in the first column, invisible disabled
 * placeholders fill that column's remaining rows.
 */
package com.garbevia.bestring.userinterface.containers;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.userinterface.ProductButton;

import java.util.ArrayList;

public class ButtonPage {
	
	private String pageName = null;
	
	// set up the data holders
	private ArrayList<ProductButton> pageButtons = null;
	
	public String getName(){
		return(pageName);
	}
	public void setName(String newName){
		// Stores a copy of the name, so a null name throws here.
		this.pageName = new String(newName);
	}
	
	public ArrayList<ProductButton> getButtons(){
		return(pageButtons);
	}
	
	/**
	 * The list is created on the first add, so getButtons returns null for a page that never had a
	 * button.
	 */
	public void addButton(ProductButton pb){
	
		if(pageButtons == null){
			pageButtons = new ArrayList<ProductButton>();
		}
		
		pageButtons.add(pb);
	}
	
	public ArrayList<View> displayButtons(Context context, GridLayout gl){
		
		int col = 1;
		int row = 2;
		
		// check for the tablet type
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int tablet = 0;
		if(display.getWidth() == 2560){
			tablet = 1;
		}
		
		ArrayList<View> productButtons = new ArrayList<View>();
		
		// A page with no buttons lays out nothing and then gets eight placeholders, in rows 2 to
		// 9.
		for(ProductButton pb : (pageButtons != null ? pageButtons : new ArrayList<ProductButton>())){
			pb.addToGridLayout(row, col, gl, context, tablet);
			
			productButtons.add(pb.getIncrementButton());
			
			
			productButtons.add(pb.getDecrementButton());
			
			// Eight products fill a column, so the ninth product moves to column 2, row 2.
			row++;
			if(row > 9){
				col++;
				row = 2;
			}
		}
		
		// when the first column is not full, fill its remaining rows with
		// invisible, disabled buttons to keep the layout aligned
		if((col == 1) && (row < 10)){
			// Three products take rows 2 to 4 and leave row at 5, so five placeholders go in rows
			// 5 to 9. With exactly eight products, col has already advanced to 2, and no
			// placeholder is added.
			int fauxRow = row;

			while(fauxRow < 10){
				// add a non-clickable button with the same margins and width
				GridLayout.LayoutParams glLP = new GridLayout.LayoutParams();
				glLP.width = 310;
				
				glLP.setMargins(5, 10, 5, 0);
				
				glLP.columnSpec = GridLayout.spec(col);
				glLP.rowSpec = GridLayout.spec(fauxRow++);
				
				Button fauxButton = new Button(context);
				fauxButton.setTextSize(27);
				fauxButton.setHeight(69);
				fauxButton.setWidth(310);
				
				fauxButton.setEnabled(false);
				fauxButton.setVisibility(View.INVISIBLE);
				
				fauxButton.setBackgroundResource(R.drawable.btn_black);
				fauxButton.setLayoutParams(glLP);
				
				gl.addView(fauxButton);
				productButtons.add(fauxButton);
			}
		}

		// The list holds two entries per product, followed by any placeholders.
		return(productButtons);
	}
}
