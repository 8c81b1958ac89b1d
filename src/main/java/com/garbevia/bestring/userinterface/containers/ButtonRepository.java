/*
 * Keeps one process-wide, lazily created list of product buttons that can be looked up by item
 * description or by SKU, or picked at random. Lookups scan in insertion order and return the first
 * match. They return null when nothing matches or no list exists. wipeout empties the list and
 * drops the instance, so the next getInstance builds a fresh repository.
 */
package com.garbevia.bestring.userinterface.containers;

import com.garbevia.bestring.userinterface.ProductButton;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;
import java.util.Random;

public class ButtonRepository {
	private ArrayList<ProductButton> buttons = null;
	private FCSLogger logger = null;
	
	private static ButtonRepository brInstance = null;
	
	private ButtonRepository(){
		this.logger = FCSLogger.getInstance();
	}
	
	public static ButtonRepository getInstance(){
		if(brInstance == null){
			brInstance = new ButtonRepository();
		}
		
		return(brInstance);
	}
	
	public void addButton(ProductButton pb){
		try{
		if(buttons == null){
			this.buttons = new ArrayList<ProductButton>();
		}
		
		buttons.add(pb);
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
	}
	
	/**
	 * Stops at the first button whose item description equals name exactly. A null name makes
	 * compareTo throw, which is logged, and the method returns null.
	 */
	public ProductButton getButton(String name){
		ProductButton pb = null;
		
		try{
			if(this.buttons != null){
				int i = 0;
				boolean done = false;
				while(!done){
	
					ProductButton loopButton = buttons.get(i++);
	
					if(loopButton.getItem().getDescription().compareTo(name) == 0){
						pb = loopButton;
						done = true;
					}
	
					if(i >= buttons.size()){
						done = true;
					}
				}
			}
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
		
		return(pb);
	}
	
	/**
	 * Same scan as the name lookup, comparing SKUs numerically.
	 */
	public ProductButton getButton(long sku){
		ProductButton pb = null;
		
		try{
			if(this.buttons != null){
				int i = 0;
				boolean done = false;
				
				while(!done){
	
					ProductButton loopButton = buttons.get(i++);
					
					if(loopButton.getItem().getSKU() == sku){
						pb = loopButton;
						done = true;
					}
					
					if(i >= buttons.size()){
						done = true;
					}
				}
			}
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
		
		return(pb);
	}
	
	public ProductButton getRandomButton(){
		ProductButton pb = null;
		
		try{
			logger.method_entry_trace();
			Random generator = new Random();
			
			// Only the first 24 buttons can be chosen: with 30 buttons, the index is drawn from 0
			// to 23. A missing or empty list makes the call throw, which is logged, and the method
			// returns null.
			int maxButtons = this.buttons.size();
			if(maxButtons > 24){
				maxButtons = 24;
			}

			int randomIndex = generator.nextInt(maxButtons);
			
			pb = this.buttons.get(randomIndex);
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
		
		return(pb);
	}
	
	/**
	 * Clearing also empties the list for any code still holding a reference to it. The next
	 * getInstance then creates a new repository with no buttons.
	 */
	public void wipeout(){
		if(buttons != null){
			buttons.clear();
		}
		
		buttons = null;
		brInstance = null;
	}
}
