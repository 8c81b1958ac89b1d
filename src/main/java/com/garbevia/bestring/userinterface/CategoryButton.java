/*
 * Builds one category row in a GridLayout: a main button labelled with the category name and its
 * current page name, plus left and right arrow buttons when the category has more than one page.
 * Both add methods create the buttons and register this object as their click listener, so one of
 * them must run before onClick, setHightlightedState or setNormalState use catButton. Clicks move
 * a page index within the category's pages, ask the shared CategoryButtonManager to show that
 * page, relabel the main button, and mark this category as selected.
 */
package com.garbevia.bestring.userinterface;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.userinterface.containers.ButtonPage;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.userinterface.containers.ProductButtonCategory;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

public class CategoryButton implements View.OnClickListener {
	private Button leftButton = null;
	private Button catButton = null;
	private Button rightButton = null;
	private ProductButtonCategory buttonCategory = null;
	private CategoryButtonManager cbManager = null;
	private FCSLogger logger = null;
	/**
	 * Index into the category's pages; starts at the first page and onClick keeps it between 0 and
	 * the page count minus one.
	 */
	private int currentPage = 0;

	/**
	 * Default sizes in pixels; a resIndex of 1 in either add method doubles all four (300 to 600,
	 * 69 to 138, 50 to 100, 70 to 140) and leaves them doubled for this instance.
	 */
	private int buttonWidth = 300;
	private int buttonHeight = 69;
	private int arrowButtonWidth = 50;
	private int layoutWidth = 70 ;
	
	public CategoryButton(ProductButtonCategory pbc) {
		buttonCategory = pbc;
		cbManager = CategoryButtonManager.getInstance();
		logger = FCSLogger.getInstance();
	}

	public ProductButtonCategory getCategory() {
		return buttonCategory;
	}
	
	/**
	 * Any exception while building is logged and swallowed, so views already added to the layout
	 * stay there.
	 */
	public void addToGridLayout(int row, int col, GridLayout gl, Context context, int resIndex) {
		try {
			if(resIndex == 1) {
				buttonWidth = 600;
				buttonHeight = 138;
				arrowButtonWidth = 100;
				layoutWidth = 140 ;
			}
			
			// Add the main category/sub-category button
			GridLayout.LayoutParams glLP = new GridLayout.LayoutParams();
			glLP.width = buttonWidth;
			glLP.setMargins(10, 0, 10, 0);
		
			// The main button always sits in column 0 whatever col is; only the arrows use col.
			glLP.columnSpec = GridLayout.spec(0);
			glLP.rowSpec = GridLayout.spec(row);		
		
			catButton = new Button(context);
			String name = buttonCategory.getName();
    		// Only the first page is shown at build time, which needs the category to have at
    		// least one page; the label is the name with that page name on a smaller second line.
    		ButtonPage bp = buttonCategory.getButtonPage(0);
    		String pageName = bp.getName();
			String styledText = name + "<br />" + "<small>" + pageName + "</small>";
    		catButton.setText(Html.fromHtml(styledText));
    		// The text size is fitted to the category name alone, not to the page-name line.
    		float tSize = GeneralUtilities.getFittingTextSize (context, name, 160f, 15f, 22f);
    		catButton.setTextSize(tSize);
			catButton.setHeight(buttonHeight);
			catButton.setBackgroundResource(R.drawable.btn_grey);
			catButton.setLayoutParams(glLP);		
			catButton.setOnClickListener(this);			
			gl.addView(catButton);
		
			// Add the left scroll button
			// Only do this if there are more than one page
			if(buttonCategory.getNumberOfPages()>1) {
				GridLayout.LayoutParams glLP2 = new GridLayout.LayoutParams();
				glLP2.width = layoutWidth;
				glLP2.setMargins(5, 10, 5, 0);
		
				// Both arrows share the cell at (row, col), held apart by LEFT and RIGHT alignment
				// within it.
				glLP2.columnSpec = GridLayout.spec(col, GridLayout.LEFT);
				glLP2.rowSpec = GridLayout.spec(row);		
			
				leftButton = new Button(context);
				leftButton.setTextSize(27f);
				leftButton.setBackgroundResource(R.drawable.btn_left_arrow);
				leftButton.setHeight(buttonHeight);
				leftButton.setWidth(arrowButtonWidth);
				leftButton.setLayoutParams(glLP2);			
				leftButton.setOnClickListener(this);
				gl.addView(leftButton);
		
				// Add the right scroll button
				GridLayout.LayoutParams glLP3 = new GridLayout.LayoutParams();
				glLP3.width = layoutWidth;
				glLP3.setMargins(5, 10, 5, 0);
				glLP3.columnSpec = GridLayout.spec(col, GridLayout.RIGHT);
				glLP3.rowSpec = GridLayout.spec(row);		
		
				rightButton = new Button(context);
				rightButton.setTextSize(27f);
				rightButton.setBackgroundResource(R.drawable.btn_right_arrow);
				rightButton.setHeight(buttonHeight);
				rightButton.setWidth(arrowButtonWidth);
				rightButton.setLayoutParams(glLP3);			
				rightButton.setOnClickListener(this);
				gl.addView(rightButton);
			}
		} catch (Exception e) {
			logger.exception(null, e);			
		}
	}

	/**
	 * Same row as addToGridLayout with tighter spacing for a scrolling list: different margins,
	 * bottom padding on the arrows, and entry tracing.
	 */
	public void addToScrollView(int row, int col, GridLayout gl2, Context context, int resIndex) {
		try {
			logger.method_entry_trace();
			logger.debug(null, "Row :" + row + ", Col :"+col);
	
			if(resIndex == 1) {
				buttonWidth = 600;
				buttonHeight = 138;
				arrowButtonWidth = 100;
				layoutWidth = 140 ;
			}
	
			// Add the main category/sub-category button
			GridLayout.LayoutParams glLP = new GridLayout.LayoutParams();
			glLP.width = buttonWidth;
			// setMargins replaces all four sides, so at resIndex 1 the next call drops this bottom
			// margin of 11 to 0.
			glLP.setMargins(10, 0, 10, 11);
			
			if(resIndex == 1)
				glLP.setMargins(20, 0, 20, 0);
	
			glLP.columnSpec = GridLayout.spec(0);
			glLP.rowSpec = GridLayout.spec(row);		
		
			catButton = new Button(context);
			String name = buttonCategory.getName();
			ButtonPage bp = buttonCategory.getButtonPage(0);
			String pageName = bp.getName();
			String styledText = name + "<br />" + "<small>" + pageName + "</small>";
			catButton.setText(Html.fromHtml(styledText));
			float tSize = GeneralUtilities.getFittingTextSize (context, name, 160f, 15f, 22f);
			catButton.setTextSize(tSize);
			catButton.setHeight(buttonHeight);
			catButton.setBackgroundResource(R.drawable.btn_grey);
			catButton.setLayoutParams(glLP);		
			catButton.setOnClickListener(this);			
			gl2.addView(catButton);
		
			// Add the left scroll button
			// Only do this if there are more than one page
			if(buttonCategory.getNumberOfPages()>1) {
				GridLayout.LayoutParams glLP2 = new GridLayout.LayoutParams();
				glLP2.width = layoutWidth;
				glLP2.setMargins(5, 0, 5, 0);
				if(resIndex == 1)
					glLP.setMargins(10, 10, 10, 0);
		
				glLP2.columnSpec = GridLayout.spec(col, GridLayout.LEFT);
				glLP2.rowSpec = GridLayout.spec(row);		
			
				leftButton = new Button(context);
				leftButton.setTextSize(27f);
				leftButton.setBackgroundResource(R.drawable.btn_left_arrow);
				leftButton.setHeight(buttonHeight);
				leftButton.setWidth(arrowButtonWidth);
				leftButton.setPadding(0, 0, 0, 22);
				if(resIndex == 1) 
					leftButton.setPadding(0, 0, 0, 22);
				
				leftButton.setLayoutParams(glLP2);			
				leftButton.setOnClickListener(this);
				gl2.addView(leftButton);
		
				// Add the right scroll button
				GridLayout.LayoutParams glLP3 = new GridLayout.LayoutParams();
				glLP3.width = layoutWidth;
				glLP3.setMargins(5, 0, 5, 0);
				if(resIndex == 1) 
					glLP3.setMargins(10, 0, 10, 0);
				glLP3.columnSpec = GridLayout.spec(col, GridLayout.RIGHT);
				glLP3.rowSpec = GridLayout.spec(row);		
		
				rightButton = new Button(context);
				rightButton.setTextSize(27f);
				rightButton.setBackgroundResource(R.drawable.btn_right_arrow);
				rightButton.setHeight(buttonHeight);
				rightButton.setWidth(arrowButtonWidth);
				rightButton.setPadding(0, 0, 0, 22);
				// At resIndex 1 the right arrow gets twice the default bottom padding, 44 instead
				// of 22.
				if(resIndex == 1) 
					rightButton.setPadding(0, 0, 0, 44);
				rightButton.setLayoutParams(glLP3);			
				rightButton.setOnClickListener(this);
				gl2.addView(rightButton);
			}
		} catch (Exception e) {
			logger.exception(null, e);;			
		}
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity against the fields set in the add methods.
		Button b = (Button) v;
		String currentPageName = "";
		if(b==leftButton) {
			// With three pages, a left click on page 0 clamps back to 0, so the manager is asked
			// to show the same page again.
			currentPage--;
			if(currentPage<0)
				currentPage = 0;
			
			currentPageName = buttonCategory.getButtonPage(currentPage).getName(); 
			cbManager.displayCatPage(buttonCategory.getName(), currentPageName);
			String styledText = buttonCategory.getName() + "<br />" + "<small>" + currentPageName + "</small>";
    		catButton.setText(Html.fromHtml(styledText));
    		float tSize = GeneralUtilities.getFittingTextSize (v.getContext(), buttonCategory.getName(), 160f, 15f, 22f);
    		catButton.setTextSize(tSize);
			logger.debug(null, "Left Button " + buttonCategory.getName() + " to :" + currentPageName);

		} else if (b==rightButton) {
			currentPage++;
			// With three pages on page 2, a right click goes to 3, is clamped back to 2, and that
			// page is shown again.
			if(currentPage>=buttonCategory.getNumberOfPages())
				currentPage = buttonCategory.getNumberOfPages()-1;

			currentPageName = buttonCategory.getButtonPage(currentPage).getName(); 
			cbManager.displayCatPage(buttonCategory.getName(), currentPageName);
			String styledText = buttonCategory.getName() + "<br />" + "<small>" + currentPageName + "</small>";
    		catButton.setText(Html.fromHtml(styledText));
    		float tSize = GeneralUtilities.getFittingTextSize (v.getContext(), buttonCategory.getName(), 160f, 15f, 22f);
    		catButton.setTextSize(tSize);
			logger.debug(null, "Right Button " + buttonCategory.getName() + " to :" + currentPageName);
			
		} else if (b==catButton) {
			// A click on the main button keeps the current page and only shows it again.
			currentPageName = buttonCategory.getButtonPage(currentPage).getName(); 
			cbManager.displayCatPage(buttonCategory.getName(), currentPageName);
			String styledText = buttonCategory.getName() + "<br />" + "<small>" + currentPageName + "</small>";
    		catButton.setText(Html.fromHtml(styledText));
    		float tSize = GeneralUtilities.getFittingTextSize (v.getContext(), buttonCategory.getName(), 160f, 15f, 22f);
    		catButton.setTextSize(tSize);
			logger.debug(null, "Category Button " + buttonCategory.getName() + " to :" + currentPageName);
		}
		// Mark this category as the selected one
		cbManager.setSelectedCategoryButton(buttonCategory.getName());
	}

	/**
	 * Turns the main button's background cyan; setNormalState turns it back to grey.
	 */
	public void setHightlightedState() {
		catButton.setBackgroundResource(R.drawable.btn_cyan); 
	}

	public void setNormalState() {
		catButton.setBackgroundResource(R.drawable.btn_grey);
	}
}
