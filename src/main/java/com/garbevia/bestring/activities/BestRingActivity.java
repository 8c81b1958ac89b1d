/*
 * Base activity that every screen here extends; its onCreate locks the screen to landscape,
 * following the sensor between both landscape directions, so subclasses get this only by calling
 * super.onCreate.
 */
package com.garbevia.bestring.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BestRingActivity extends Activity 
{


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Force the activity to display in Landscape mode. All subclasses will be forced to run in Landscape.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
		
	
	@Override 
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
}
