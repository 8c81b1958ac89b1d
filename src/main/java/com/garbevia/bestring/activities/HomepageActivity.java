/*
 * Home menu with three buttons: POS opens employee login, timecard opens the timecard screen, and
 * logout returns to client login. Every click is handled in onClick by switching on the view id.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utilities.FCSLogger;

public class HomepageActivity extends BestRingActivity implements View.OnClickListener 
{
	Button posButton = null, timecardButton = null, logoutbutton = null;
	FCSLogger logger = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			logger	= FCSLogger.getInstance();
			logger.method_entry_trace();
			
			setContentView(R.layout.activity_homepage);
		
			posButton        =  (Button) findViewById( R.id.posButton );
			posButton.setOnClickListener(this);
		
			timecardButton   =  (Button) findViewById( R.id.timecardButton );
			timecardButton.setOnClickListener(this);
	
			logoutbutton	 =  (Button) findViewById( R.id.logoutButton  ); 
			logoutbutton.setOnClickListener(this);
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Unlike onCreate, this has no try/catch, and an unmatched id falls through the switch
		// with nothing done.
		switch( v.getId() )
		{
			case R.id.posButton:
				{
					Intent posIntent = new Intent(this, EmployeeLoginActivity.class);
					startActivity(posIntent);
				}
			break;
			case R.id.timecardButton:
			{
				Intent tcIntent = new Intent(this, TimecardActivity.class);
				startActivity(tcIntent);
			}
			break;
			case R.id.logoutButton:
			{
				// Finishes this menu first, then reorders an existing client login activity to the
				// front of the task instead of stacking a new copy.
				finish();
				Intent i = new Intent(HomepageActivity.this, ClientLoginActivity.class);
				i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				startActivity(i);	
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		try
		{
			// Back only traces and never calls the superclass, so this menu is left through
			// logout.
			logger.method_entry_trace();
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}
}
