/*
 * Shows open tabs where each adapter entry is an index into the shared OpenBestRingTabs
 * collection, not a tab object. getView resolves the tab through that index, colours the row by
 * selection, lock and authorization state, picks a payment icon and fills in the tab id and a
 * status line. A parallel list of flags records selection; selectItem toggles it and the list must
 * then be redrawn for the colours to change. Each row has its own view type, so a row view is only
 * reused for the same position.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class OpenBestRingTabsListItemAdapter extends ArrayAdapter<Integer> {

    private ArrayList<Integer> tabList;
    private Context context;
    private int layoutResourceId;

    /**
     * One flag per entry in tabList, built all false in the constructor; getView and selectItem
     * index it by position, so it must stay as long as tabList.
     */
    private ArrayList<Boolean> selectedList;
    private Boolean allowMultipleSelection = false;

    private OpenBestRingTabs openTabs = null;
    private LoginInfo loginInfo = null;
    private FCSLogger logger = null;
	
	public OpenBestRingTabsListItemAdapter(Context context, int resource, ArrayList<Integer> tabs) {
		super(context, resource, tabs);
        try {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();

            this.tabList = tabs;
            this.context = context;
            this.layoutResourceId = resource;

            logger = FCSLogger.getInstance();
            openTabs = OpenBestRingTabs.getInstance();
            loginInfo = LoginInfo.getInstance();
            selectedList = new ArrayList<Boolean>();
            for (Integer i : tabs) {
                selectedList.add(false);
            }
        }
        catch (Exception e) {
            logger.exception(null, e);
        }
	}

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try
        {
            logger.method_caller_trace();
            if (v == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(layoutResourceId, parent, false);
            }
            int tIndex = tabList.get(position);
            Boolean selected = selectedList.get(position);

            // tIndex is a position in the shared open-tabs list, not in this adapter; any
            // exception while looking up or binding is logged and the row is returned as far as it
            // was filled.
            BestRingTab bTab = openTabs.getTabs(false).get(tIndex);
            if(bTab != null)
            {
                ImageView bkgd = (ImageView)v.findViewById(R.id.opentabItemBackround);
                ImageView ccIcon = (ImageView)v.findViewById(R.id.opentabCCIcon);
                TextView descript = (TextView)v.findViewById(R.id.BestRingTabName);
                TextView status = (TextView)v.findViewById(R.id.BestRingTabStatus);

                if(bkgd != null){
                	// Selected rows are yellow when locked by a clerk other than the logged-in
                	// one, otherwise blue. Unselected rows test authorization before locking: a
                	// tab authorized for 20.00 against a total of 35.50 is red even if locked, a
                	// locked tab with no or full authorization is yellow, and any other is grey.
                	if(selected)
                	{
                        if(bTab.isLocked() && (bTab.getLockingClerkCode().compareTo(loginInfo.getClerkID()) != 0))
                        {
                            bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.yello_gradient_bar));
                        }
                        else
                        {
                            bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_gradient_bar));
                        }
                	}
                	else
                	{
                    	if((bTab.getAuthAmount() < bTab.getTotal()) && (bTab.getAuthAmount() > 0.0))
                    	{
                    		bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_red));
                    	}
                    	else if(bTab.isLocked())
                    	{
                    		bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.yello_gradient_bar));
                    	}
                    	else
                    	{
                    		bkgd.setImageDrawable(context.getResources().getDrawable(R.drawable.grey_gradient_bar));
                    	}
                	}
                }
                if(ccIcon != null){
                    // No payment data means a cash tab. Card types are matched exactly against
                    // four lowercase codes; any other value leaves the icon as the layout set it.
                    if(bTab.getEpd() == null)
                    {
                        ccIcon.setImageResource(R.drawable.cash);
                    }
                    else
                    {
                        String cardType = bTab.getEpd().getCardType();
                        if(cardType.compareTo("amex") == 0)
                        {
                            ccIcon.setImageResource(R.drawable.amex_icon);
                        }
                        else if(cardType.compareTo("discover") == 0)
                        {
                            ccIcon.setImageResource(R.drawable.discover_icon);
                        }
                        else if(cardType.compareTo("mc") == 0)
                        {
                            ccIcon.setImageResource(R.drawable.mc_icon);
                        }
                        else if(cardType.compareTo("visa") == 0)
                        {
                            ccIcon.setImageResource(R.drawable.visa_icon);
                        }
                    }
                }
                if(descript != null){
                	descript.setText(bTab.getTabID());
                }
                if(status != null){
                	// Local tabs build the status from their own fields, e.g. 3 items with a total
                	// of 1234.5 give "3 Item(s) <status> $1,234.50"; other tabs show their summary
                	// text, which is also logged.
                	if(bTab.isLocal())
                	{
                        NumberFormat formatter = new DecimalFormat("##,##0.00");
                        String s = formatter.format(bTab.getTotal());
		                status.setText(bTab.getNumberOfItems() + " Item(s) " + bTab.getStatusString() + " $" + s);
                	}
                	else
                	{
                        logger.debug(null, bTab.getSummary());
                		status.setText(bTab.getSummary());
                	}
                }
            }
        }
        catch (Exception e) {
            logger.exception(null, e);
        }
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // At least one view type is required even for an empty list; since getItemViewType returns
        // the position, each returned type stays below this count.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Maps an adapter position through tabList to the tab in the shared list; unlike getView,
     * failures here are not caught.
     */
    public BestRingTab getTab(int position) {
        int tIndex = tabList.get(position);
        return openTabs.getTabs(false).get(tIndex);
    }

    /**
     * Toggles the flag at pos and returns pos if it became selected, otherwise -1, also when pos
     * matches no entry. In single-selection mode all other flags are cleared: from [false, true,
     * false], selectItem(0) gives [true, false, false] and returns 0, and a second call gives all
     * false and returns -1. No change notification is sent.
     */
    public int selectItem(int pos) {
        int selectedID = -1;
        try
        {
            logger.method_entry_trace();
            for(int i = 0; i < selectedList.size(); i++) {
                Boolean itemState = selectedList.get(i);
                if(i == pos)
                {
                    if(itemState == false)
                    {
                        selectedList.set(i, true);
                        selectedID = i;
                    }
                    else
                    {
                        selectedList.set(i, false);
                    }
                }
                else
                {
                    if(!allowMultipleSelection)
                    {
                        selectedList.set(i, false);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.exception(null, e);
        }
        return selectedID;
    }

    /**
     * Affects only later selectItem calls; flags already set remain until then.
     */
    public void allowMultipleSelection(Boolean allow) {
        allowMultipleSelection = allow;
    }
}
