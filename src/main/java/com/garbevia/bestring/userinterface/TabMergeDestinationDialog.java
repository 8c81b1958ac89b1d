/*
 * Lets the user pick one destination tab for a merge, from the tabs flagged true in the list the
 * caller passes in. The constructor turns that flag list into a list of the original indices and
 * shows them through the adapter. A row click records the original index and asks the adapter to
 * select the row, and OK is enabled only when the adapter reports a selection. OK passes the
 * recorded index, or -1 if none was chosen, to the listener.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

public class TabMergeDestinationDialog
   extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener
{
   private FCSLogger logger = null;
   /**
    * -1 means no choice yet; otherwise it holds an index into the caller's flag list, not a row
    * position.
    */
   private int selectedTabIndex = -1; 
   private int selectedItemIndex = -1;
   private Button okButton = null;
   private Button cancelButton = null;
   private ListView mergingTabList = null;
   private OpenBestRingTabsListItemAdapter otliAdapter = null;
   private ArrayList<Integer> displayedTabs = null;
   private ArrayList<Boolean> selectedTabs = null;
   private Context context = null;
   private TabMergeDestinationDialogListener listener = null;

   public TabMergeDestinationDialog(Context context, ArrayList<Boolean> selectedTabItems)
   {
      super(context);
      try
      {
         logger = FCSLogger.getInstance();
         logger.method_entry_trace();
         this.context = context;
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.tab_merge_destination);
         okButton = (Button)findViewById(R.id.tabDestOKButton);
         okButton.setOnClickListener(this);
         okButton.setEnabled(false);
         cancelButton = (Button)findViewById(R.id.tabDestCancelButton);
         cancelButton.setOnClickListener(this);
         mergingTabList = (ListView)findViewById(R.id.tabDestList);
         mergingTabList.setOnItemClickListener(this);
         selectedTabs = selectedTabItems;
         int brSize = selectedTabItems.size();
         displayedTabs = new ArrayList<Integer>();
         // E.g. flags [false, true, true] give displayedTabs [1, 2], so row 0 stands for tab 1.
         for(int i = 0; i < brSize; i++)
         {
            if(selectedTabs.get(i).booleanValue())
            {
               displayedTabs.add(Integer.valueOf(i));
            }
         }
         otliAdapter = new OpenBestRingTabsListItemAdapter(context, R.layout.opentabs_gridlistitem, displayedTabs);
         mergingTabList.setAdapter(otliAdapter);
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void onClick(View v)
   {
      try
      {
         logger.method_entry_trace();
         int id = v.getId();
         // Tells the buttons apart by view id rather than by reference.
         if(id == R.id.tabDestOKButton)
         {
            if(listener != null)
            {
               listener.tmddPositiveButtonClicked(selectedTabIndex);
            }
         }
         else if(id == R.id.tabDestCancelButton)
         {
            if(listener != null)
            {
               listener.tmddNegativeButtonClicked();
            }
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
   {
      try
      {
         logger.method_entry_trace();
         if(parent.getId() == R.id.tabDestList)
         {
            // Recorded before the adapter is consulted, so it keeps this value even when the
            // adapter reports no selection; in that case OK is disabled and cannot send it.
            selectedTabIndex = displayedTabs.get(position).intValue();
            // The adapter's result decides OK: any value above -1 enables it.
            selectedItemIndex = otliAdapter.selectItem(position);
            if(selectedItemIndex > -1)
            {
               okButton.setEnabled(true);
            }
            else
            {
               okButton.setEnabled(false);
            }
         }
      }
      catch(Exception e)
      {
         logger.exception(null, e);
      }
   }

   public void setListener(TabMergeDestinationDialogListener tmddListener)
   {
      listener = tmddListener;
   }
}
