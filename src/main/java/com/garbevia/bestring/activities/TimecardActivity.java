/*
 * Lets an employee chosen from a list clock in or clock out. Picking an employee in onItemClick
 * sets currentEmp and shows the clock-out grid if that employee is logged in, or else the clock-in
 * grid with a job-code spinner built from the employee's job codes. Three text watchers enable the
 * buttons: a password of at least six characters equal to currentEmp's password, and for clock-out
 * also a tip parsed to a non-negative number. The tip watcher and the clock-out password watcher
 * share the tip field, so either can enable the button once the other condition already holds.
 * Pressing clock in or clock out clears the form through clearData and hides both grids.
 */
package com.garbevia.bestring.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.EmployeeListItemAdapter;
import com.garbevia.bestring.adapters.SpinnerDialogItemAdapter;
import com.garbevia.bestring.datamodel.Employee;
import com.garbevia.bestring.userinterface.BestRingSpinner;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

/**
 * Timecard Activity allows user to clock in, clock out and view work shift info
 *
 */

public class TimecardActivity extends BestRingActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	FCSLogger      logger                    = null;
	Button         employeeSpinnerButton     = null;
	Button         clockInJCSpinnerButton    = null;
	Button         clockOutJCSpinnerButton   = null;
	Button         homeButton      	         = null;
	Button         clockInButton             = null;
	Button         clockOutButton            = null;
	EditText       clockInPassword           = null;
	EditText       clockOutPassword          = null;
	TextView       workShiftInfo             = null;
	EditText       tipAmount                 = null;
	GridLayout     clockInGL                 = null;
	GridLayout     clockOutGL                = null;
	/**
	 * Each BestRingSpinner drives a button and shows a drop-down list; the employee and job-code
	 * spinners both report to onItemClick.
	 */
	BestRingSpinner    empSpinner                = null;
	BestRingSpinner    clockInJCSpinner          = null;
	BestRingSpinner    clockOutJCSpinner         = null;
	ArrayList<Employee>  empList                   = new ArrayList<Employee>();
	SpinnerDialogItemAdapter          jcAdapter                 = null;
	EmployeeListItemAdapter   empAdapter                = null;
	/**
	 * These flags mirror the enabled state of the two buttons and are changed wherever setEnabled
	 * is called on them.
	 */
	boolean                clockInEnabled            = false;
	boolean                clockOutEnabled           = false;
	/**
	 * Null until an employee is picked and again after clearData; the password watchers compare
	 * against its password.
	 */
	Employee               currentEmp                = null;
	/**
	 * -1.0 means no tip entered; the clock-out password watcher only enables the button when tip
	 * is zero or more.
	 */
	double                 tip                       = -1.0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    try {
			super.onCreate(savedInstanceState);
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			setContentView(R.layout.activity_timecard);
			//** set up clock-in grid **/
			clockInGL      = (GridLayout)findViewById(R.id.clockInGL);
			// Both buttons and the password field are looked up inside their grid rather than in
			// the whole layout.
			clockInButton  = (Button)clockInGL.findViewById(R.id.clockInButton);
			clockInButton.setOnClickListener(this);
			homeButton     = (Button)findViewById(R.id.homeButton);
			homeButton.setOnClickListener(this);
			clockInPassword = (EditText)clockInGL.findViewById(R.id.clockInPassword);
			//** listen for user input **/
			clockInPassword.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count){
	    		   try {
	         	      logger.method_entry_trace();
	    		   } catch(Exception e) {
	    			logger.exception(null, e);
	    		   }
	            }

	    	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    	       try {
		         	  logger.method_entry_trace();
		    	   } catch(Exception e) {
		    		logger.exception(null, e);
		    	   }
	    	    }

	    	    public void afterTextChanged(Editable s) {
	    	       try {
	    	    	   //** check if password is at least 6 chars and matches the employee's password **//
	            	  String pswd = clockInPassword.getText().toString();
	            	  if(pswd!=null) {
	            		 // Entries shorter than six characters disable the button without reading
	            		 // currentEmp; longer ones must match the password exactly, since
	            		 // compareTo returns 0 only for equal strings.
	            		 if(pswd.length()>=6) {
					        	   if(pswd.compareTo(currentEmp.getPassword()) == 0){
					        		   clockInButton.setEnabled(true);
					        		   clockInEnabled = true;
					        	   }
					        	   else {
					        		   clockInButton.setEnabled(false);
					        		   clockInEnabled = false;
					        	   }
					           }
					           else {
					        	  clockInButton.setEnabled(false);
			   	      	          clockInEnabled = false;
					           }
	            	 }
	    		  } catch(Exception e) {
	    			logger.exception(null, e);
	    		  }
	    	    }
			});		
			
			//** set up clock-out grid **/
			clockOutGL      = (GridLayout)findViewById(R.id.clockOutGL);
			clockOutButton  = (Button)clockOutGL.findViewById(R.id.clockOutButton);
			clockOutButton.setOnClickListener(this);
			workShiftInfo   = (TextView)clockOutGL.findViewById(R.id.tcInfo);
			tipAmount       = (EditText)clockOutGL.findViewById(R.id.tipInput);
			//** listen for user input **/
			tipAmount.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count){
	    		   try {
			           logger.method_entry_trace();
	    		   } catch(Exception e) {
	    			  logger.exception(null, e);
	    		   }
	            }

	    	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    	       try {
				      logger.method_entry_trace();
	    	       } catch(Exception e) {
	    	    	  logger.exception(null, e);
	    	       }
	    	    }

	    	    public void afterTextChanged(Editable s) {
	    	      try {
	    	    	 String tipString = tipAmount.getText().toString();
	    	    	 if(tipString != null) {
	    	    		if(tipString.length() > 0 ) {  
	    	    		   // Input such as "2.50" gives tip 2.5; input that parseDouble rejects,
	    	    		   // such as ".", throws and is logged, leaving tip and the button as they
	    	    		   // were.
	    	    		   tip = Double.parseDouble(tipString);
	    	    		   String pswd = clockOutPassword.getText().toString();
	    	    		   // The && short-circuits, so the stored password is read only when the
	    	    		   // entry has at least six characters.
	    	    		   boolean pswdMatches = pswd.length()>=6 && pswd.compareTo(currentEmp.getPassword()) == 0;
			        	   clockOutButton.setEnabled(pswdMatches);
			        	   clockOutEnabled = pswdMatches;
	    	    		} else {
				           // An empty field disables clock-out and clears the parsed tip.
				           tip = -1.0;
				           clockOutButton.setEnabled(false);
				           clockOutEnabled = false;
				        }
	    	    	 }
	    	      } catch(Exception e) {
	    	    	 logger.exception(null, e);
	    	      }
	    	    }
			});		
			clockOutPassword = (EditText)clockOutGL.findViewById(R.id.clockOutPassword);
			//** listen for user input **/
			clockOutPassword.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count){
	    		   try {
	    		      logger.method_entry_trace();
	    		   } catch(Exception e) {
	    			  logger.exception(null, e);
	    		   }
	            }

	    	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    	       try {
				      logger.method_entry_trace();
	    	       } catch(Exception e) {
	    	    	  logger.exception(null, e);
	    	       }
	    	    }

	    	    public void afterTextChanged(Editable s) {
	    	       try {
			           String pswd = clockOutPassword.getText().toString();
			           if(pswd != null) {
			              if(pswd.length()>=6 && pswd.compareTo(currentEmp.getPassword()) == 0) {
				             // With a matching password but tip still -1.0, the button is left in
				             // its current state, which after an empty tip field is disabled.
				             if(tip >= 0.0) {
					            clockOutButton.setEnabled(true);
					            clockOutEnabled = true;
				             }
				          } else {
				             clockOutButton.setEnabled(false);
				             clockOutEnabled = false;
				          }
			           }
	    	       } catch(Exception e) {
	    	    	  logger.exception(null, e);
	    	       }
	    	    }
			});	
			//** set focus on spinner **//
			employeeSpinnerButton = (Button)findViewById(R.id.empSpinnerButton);
			// A button is not focusable in touch mode by default, so without this the requestFocus
			// call would have no effect.
			employeeSpinnerButton.setFocusableInTouchMode(true);
			employeeSpinnerButton.requestFocus();
			//** employee list for spinner **//
			ArrayList<String> jobCodes1 = new ArrayList<String>();
			jobCodes1.add("bartender");
			jobCodes1.add("waitress");
			jobCodes1.add("bar manager");
			ArrayList<String> jobCodes2 = new ArrayList<String>();
			jobCodes2.add("bartender");
			jobCodes2.add("bar manager");
			ArrayList<String> jobCodes3 = new ArrayList<String>();
			jobCodes3.add("bar manager");
			String pwd = "abc123";
			Employee emp1 = new Employee();
			emp1.setFirstName("John");
			emp1.setLastName("Doe");
			emp1.setJobCodes(jobCodes1);
			// The logged-in flag decides whether onItemClick shows the clock-out or the clock-in
			// grid.
			emp1.setLoggedIn(true);
			emp1.setPassword(pwd);
			Employee emp2 = new Employee();
			emp2.setFirstName("Adam");
			emp2.setLastName("Potter");
			emp2.setJobCodes(jobCodes2);
			emp2.setLoggedIn(false);
			emp2.setPassword(pwd);
			Employee emp3 = new Employee();
			emp3.setFirstName("Jane");
			emp3.setLastName("Miller");
			emp3.setJobCodes(jobCodes3);
			emp3.setLoggedIn(true);
			emp3.setPassword(pwd);
			empList.add(emp1);
			empList.add(emp2);
			empList.add(emp3);
			//** BestRingSpinner **//
			empSpinner = new BestRingSpinner(this, "Choose an Employee");
			// onItemClick recognises the employee list by this adapter's exact class.
			empAdapter = new EmployeeListItemAdapter(this, R.layout.spinner_row, R.id.spinner_listitem, empList);
			empSpinner.setButton(employeeSpinnerButton);
			empSpinner.setAdapter(empAdapter);
			empSpinner.setDropDownListener(this);
		
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}
	
	//** if user selects Employee or Job Code **//
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
		try{
			//** user selected Employee from list **//
			if(adapterView.getAdapter().getClass().equals(EmployeeListItemAdapter.class)) {
			   currentEmp = (Employee)adapterView.getAdapter().getItem(position);
			   empSpinner.setText(currentEmp.getLastName() + ", " + currentEmp.getFirstName());
		       empSpinner.dismissDropDown();
		       //** check if employee is logged in and display clock out screen otherwise show clock in screen **//
		       if(currentEmp.isLoggedIn()){
		          if(clockInGL != null){
		             clockInGL.setVisibility(View.INVISIBLE);
		          }
		          if(clockOutGL != null){
		             clockOutGL.setVisibility(View.VISIBLE);
		          }
		          // The shift text is a fixed string, not computed from the employee.
		          workShiftInfo.setText("     Clock In: 9.30 am" + "\n\n" + "Total Hours: 8.0");
		       } else {
		    	  if(clockInGL != null){
		    		 clockInGL.setVisibility(View.VISIBLE);
		    	  }
		    	  if(clockOutGL != null){
		    		 clockOutGL.setVisibility(View.INVISIBLE);
		    	  }
		    	  //** set up job code spinner **//
		    	  jcAdapter = new SpinnerDialogItemAdapter(this, R.layout.spinner_row, R.id.spinner_listitem, currentEmp.getJobCodes());
		    	  clockInJCSpinnerButton = (Button)clockInGL.findViewById(R.id.clockInJobCodeSpinner);
		    	  clockInJCSpinner = new BestRingSpinner(this, "Select a Job Code");
				  clockInJCSpinner.setButton(clockInJCSpinnerButton);
				  clockInJCSpinner.setDropDownListener(this);
				  clockInJCSpinner.setAdapter(jcAdapter);
		       }
			} else {
				//** user selected Job Code spinner **//
				String jobCode = (String)adapterView.getAdapter().getItem(position);
				clockInJCSpinner.setText(jobCode);
				clockInJCSpinner.dismissDropDown();
			}
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}

	//** home, clock in or clock out button is clicked **//
	@Override
	public void onClick(View v) {
		try {
		   InputMethodManager inputMgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		   switch(v.getId()) {
		   // finish() closes the screen; the back button is disabled, so this is the way out.
		   case R.id.homeButton: 
		       finish();
		       break;
		   case R.id.clockInButton: 
		       // clearData runs first so the password and tip watchers disable both buttons before
		       // the grids are hidden.
		       clearData();
			   clockInGL.setVisibility(View.INVISIBLE);
			   clockOutGL.setVisibility(View.INVISIBLE);
		       // The keyboard is hidden using the window token of the focused view;
		       // HIDE_NOT_ALWAYS leaves it up if it was shown with SHOW_FORCED.
		       inputMgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			   break;
		   case R.id.clockOutButton: 
		       clearData();
			   clockInGL.setVisibility(View.INVISIBLE);
			   clockOutGL.setVisibility(View.INVISIBLE);
		       inputMgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			   break;
		   }
		} catch(Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Setting each field to "" fires its watcher, and an empty field disables its button without
	 * reading currentEmp. tip is reset by the tip field's watcher.
	 */
	private void clearData() {
		try {
			employeeSpinnerButton.setText("Select an Employee");
			// jcAdapter exists only after a logged-out employee was picked, hence the null check.
			if(jcAdapter != null) jcAdapter.clear();
			if(clockInJCSpinnerButton != null) clockInJCSpinnerButton.setText("");
			if(clockInPassword != null) clockInPassword.setText("");
			if(clockOutPassword != null) clockOutPassword.setText("");
			if(workShiftInfo != null) workShiftInfo.setText("");
			if(tipAmount != null) tipAmount.setText("");
			// currentEmp is cleared last; a later password entry of six or more characters then
			// needs a new employee pick to match.
			currentEmp = null;
		} catch(Exception e) {
			logger.exception(null, e);
		}	
	}
	
	
	/**
     * The back button is disabled on this screen.
     */
    @Override
    public void onBackPressed() {
    	// No call to super, so back only traces and the screen stays open.
    	try {
    		logger.method_entry_trace();
    	} catch(Exception e) {
    		logger.exception(null, e);
    	}
    }
    
    
}
