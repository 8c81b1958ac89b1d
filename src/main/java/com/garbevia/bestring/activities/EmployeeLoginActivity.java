/*
 * Login screen for picking an employee and a bar, then entering that employee's password to open
 * the client menu. onCreate fills the employee spinner with three hard-coded employees and the bar
 * spinner with four bar names, and wires both spinners, the password field, and the POS and home
 * buttons back to this activity. onItemClick records the chosen employee in currentEmp, and the
 * password watcher compares the typed text against that employee's password to enable POS.
 * onResume clears both spinners and the password each time the screen returns.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.EmployeeListItemAdapter;
import com.garbevia.bestring.datamodel.Employee;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.userinterface.BestRingSpinner;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

public class EmployeeLoginActivity extends BestRingActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private FCSLogger logger				= null;

	private Button 	  employeeSpinnerButton	= null;
	private Button 	  barSpinnerButton		= null;
	/**
	 * Both spinners report picks to this activity's onItemClick, which tells them apart by adapter
	 * type.
	 */
	BestRingSpinner employeeSpinner	= null, barSpinner = null;
	private EditText empPswd   				= null;
	private Button	  posButton				= null;
	private Button	  homeButton			= null;
	
	/**
	 * Backing list for empAdapter, filled once in onCreate.
	 */
	ArrayList<Employee>		empList			= null;
	EmployeeListItemAdapter empAdapter		= null;
	
	/**
	 * Employee last picked from the spinner; null until a pick and again after each onResume. The
	 * password check and the POS click both read it.
	 */
	Employee				currentEmp		= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			logger	= FCSLogger.getInstance();
			logger.method_entry_trace();
			
			empList	= new ArrayList<Employee>();
			
			setContentView(R.layout.activity_emp_login);
			
			employeeSpinnerButton = (Button)findViewById(R.id.empSpinnerButton);
		
			employeeSpinner = new BestRingSpinner(this, "Select an Employee" ); 
			
			employeeSpinner.setButton( employeeSpinnerButton );
		
			employeeSpinner.setDropDownListener( this );
		
			// List of job codes for DUMMY testing purposes
			ArrayList<String> jobCodes = null;
			// All three employees receive this same password, so "abc123" unlocks POS for
			// whichever one is picked.
			String pswd	= null;
			
			// Create 3 employees for dummy testing purposes
			// Notice Adam Potter is NOT logged in and the others ARE logged in
			Employee emp1 = null, emp2 = null, emp3 = null;
			
				
			// Create list of jobs for Employee 1
			jobCodes	= new ArrayList<String>();
			jobCodes.add( "bartender" );
			jobCodes.add( "waitress" );
			jobCodes.add( "bar manager" );
			pswd		= "abc123";
			 
			emp1	= new Employee();
			emp1.setFirstName( "John" );
			emp1.setLastName( "Doe" );
			emp1.setJobCodes( jobCodes );
			emp1.setLoggedIn( true );
			emp1.setPassword( pswd );
			
			// Create list of jobs for Employee 2
			jobCodes	= new ArrayList<String>();
			jobCodes.add( "bartender" );
			jobCodes.add( "bar manager" );
			 
			emp2	= new Employee();
			emp2.setFirstName( "Adam" );
			emp2.setLastName( "Potter" );
			emp2.setJobCodes( jobCodes );
			emp2.setLoggedIn( false );
			emp2.setPassword( pswd );
			
			// Create list of jobs for Employee 3
			jobCodes	= new ArrayList<String>();
			jobCodes.add( "bar manager" );
			 
			emp3	= new Employee();
			emp3.setFirstName( "Jane" );
			emp3.setLastName( "Miller" );
			emp3.setJobCodes( jobCodes );
			emp3.setPassword( pswd );
			emp3.setLoggedIn( true );
			
			empList.add( emp1 );
			empList.add( emp2 );
			empList.add( emp3 );
			
			// The employee spinner gets the custom adapter while the bar spinner gets a plain
			// ArrayAdapter; onItemClick relies on that difference.
			empAdapter  = new EmployeeListItemAdapter( this, R.layout.spinner_row, R.id.spinner_listitem, empList );
			employeeSpinner.setAdapter( empAdapter );
			
			ArrayList<String> barNames = new ArrayList<String>();
			
			barNames.add( "patio" );
			barNames.add( "indoor" );
			barNames.add( "band-area" );
			barNames.add( "terrace" );
			
			ArrayAdapter<String> barAdapter = new ArrayAdapter<String>( this, R.layout.spinner_row, R.id.spinner_listitem, barNames ); 
			
			barSpinnerButton = (Button)findViewById(R.id.barSpinnerButton);
			
			barSpinnerButton.setFocusableInTouchMode( true );
			// Made focusable in touch mode first, because requestFocus does not take on a button
			// in touch mode otherwise.
			barSpinnerButton.requestFocus();
			
			barSpinner = new BestRingSpinner(this, "Select a Bar" ); 
			
			barSpinner.setButton( barSpinnerButton );
			
			barSpinner.setAdapter( barAdapter );
		
			barSpinner.setDropDownListener( this );
			
			empPswd = (EditText)findViewById( R.id.empPwd );
			
			empPswd.addTextChangedListener(
					new TextWatcher()
					{
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) 
						{
							try
							{
								logger.method_entry_trace();
							}
							catch( Exception e )
							{
								logger.exception( null, e );
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) 
						{
							try
							{
								logger.method_entry_trace();
							}
							catch( Exception e )
							{
								logger.exception( null, e );
							}
						}
						
						@Override
						public void afterTextChanged(Editable s) 
						{
							try
							{
								String pswd = empPswd.getText().toString();
								
								if( pswd != null )
								{
									// POS is enabled only for a password of at least six
									// characters that exactly equals the picked employee's. For
									// example, "abc12" disables it on length alone, while "abc123"
									// enables it.
									if( pswd.length() >= 6 )
									{
										// Needs currentEmp to be set; if no employee is picked,
										// the exception is logged and the button keeps its
										// previous state.
										if( pswd.compareTo( currentEmp.getPassword() ) == 0 )
											posButton.setEnabled( true );
										else
											posButton.setEnabled( false );
									}
									else
										posButton.setEnabled( false );
								}
							}
							catch( Exception e )
							{
								logger.exception( null, e );
							}
						}
					}
				);

			posButton = (Button)findViewById( R.id.posButton );
			posButton.setOnClickListener( this );
			
			homeButton = (Button)findViewById( R.id.homeButton );
			
			homeButton.setOnClickListener( this );
			
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}
	
	@Override 
	public void onResume()
	{
		try
		{
			super.onResume();
			
			// Reset the spinners and the password
			barSpinner.setText( "Select a Bar" );
			// Clearing the password fires afterTextChanged, whose length check disables POS.
			// currentEmp is reset too, so no previous pick backs the comparison.
			currentEmp = null;
			employeeSpinner.setText( "Select an Employee" );
			empPswd.setText( "" );
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		try
		{
			// Uses an exact class match, so only an EmployeeListItemAdapter counts as the employee
			// list; every other adapter is treated as the bar list.
			if( parent.getAdapter().getClass().equals( EmployeeListItemAdapter.class ) )
			{
				currentEmp = (Employee)parent.getItemAtPosition( position );
				// Shows the pick as "Last, First", e.g. "Doe, John".
				employeeSpinner.setText( currentEmp.getLastName() + ", " + currentEmp.getFirstName() );
				employeeSpinner.dismissDropDown();
			}
			else
			{
				String barName = (String)parent.getItemAtPosition( position );
				barSpinner.setText( barName );
				barSpinner.dismissDropDown();
			}
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Only traces and skips the superclass call, so Back does not leave this screen; the home
		// button is the way out.
		try
		{
			logger.method_entry_trace();
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	@Override
	public void onClick(View v) 
	{
		try
		{
			switch( v.getId() )
			{
				case R.id.posButton	:	
				{
					// Stores the picked employee in the shared LoginInfo as "Last, First" before
					// the client menu opens. POS is only enabled after a password match against
					// currentEmp.
					LoginInfo.getInstance().setClerkID( currentEmp.getLastName() + ", " + currentEmp.getFirstName() );
					Intent i = new Intent(EmployeeLoginActivity.this, ClientMenuActivity.class);
					// Launched with request code 1.
					startActivityForResult(i, 1);
				}
				break;
				case R.id.homeButton:
				{
					// Returns to whatever activity started this one.
					EmployeeLoginActivity.this.finish();
				}
				break;
				default:
					break;
			}
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}
	
	
}
