/*
 * Keeps one process-wide list of open tabs and changes it in place, so every screen holding the
 * list or an index into it sees the same tabs. A reload swaps in local tabs freshly read and
 * decrypted from the client's folder, and a cloud reply swaps in tabs built from its CloudTabInfo
 * elements; each of these leaves the other kind alone. setContext must come first, because disk
 * reads and cloud tab construction both need the context. Lookups scan the list by trimmed tab ID
 * or by payment data, and merging folds flagged tabs into one tab and then deletes them.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The open tabs of the logged-in client, local and cloud, in one list. Screens address tabs by
 * their index in getTabs(false), so the list object stays the same and only changes through the
 * methods here. Local tabs live on disk as the files BestRingTab.writeTabToDisk writes; cloud tabs
 * come from the cloud tab server's tab lists.
 */
public class OpenBestRingTabs {

	private static final String TAB_FILE_SUFFIX = "_tab.txt";

	private static OpenBestRingTabs instance = null;

	private FCSLogger logger = null;
	private Context context = null;
	private final ArrayList<BestRingTab> tabs = new ArrayList<BestRingTab>();

	private OpenBestRingTabs() {
		logger = FCSLogger.getInstance();
	}

	/**
	 * Created lazily on first use; the method is synchronized so that two threads cannot each
	 * create an instance. The instance methods themselves are not synchronized.
	 */
	public static synchronized OpenBestRingTabs getInstance() {
		if (instance == null)
			instance = new OpenBestRingTabs();

		return instance;
	}

	/**
	 * Needed before tabs are read from disk or built from a cloud tab list.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void addToTabs(BestRingTab tab) {
		// The contains check uses BestRingTab.equals, so adding a tab that is already listed
		// leaves a single entry, and null is ignored.
		if (tab != null && !tabs.contains(tab))
			tabs.add(tab);
	}

	/**
	 * Removes the tab itself or, when a reload has replaced it, the listed tab with the same ID.
	 * Nothing is deleted from disk here.
	 */
	public void removeFromTabs(BestRingTab tab) {
		if (tab == null)
			return;
		// A first attempt by equality covers the usual case. The fallback by ID handles a tab
		// object that a reload has since replaced with a new object for the same tab.
		if (!tabs.remove(tab)) {
			BestRingTab listed = getTab(tab.getTabID());
			if (listed != null)
				tabs.remove(listed);
		}
	}

	/**
	 * With reload true the local tabs are read again from the client's tab folder, replacing the
	 * local tabs held; cloud tabs are kept. Local tabs are sorted by tab ID, case ignored, and
	 * come before the cloud tabs. The list returned is the one held here, never null.
	 */
	public ArrayList<BestRingTab> getTabs(boolean reload) {
		if (reload) {
			try {
				logger.method_entry_trace();
				ArrayList<BestRingTab> localTabs = readLocalTabs();
				ArrayList<BestRingTab> cloudTabs = new ArrayList<BestRingTab>();
				for (BestRingTab tab : tabs) {
					if (!tab.isLocal())
						cloudTabs.add(tab);
				}
				// The list is cleared and refilled rather than replaced, so callers still holding
				// the list or indexes into it see the new contents.
				tabs.clear();
				tabs.addAll(localTabs);
				tabs.addAll(cloudTabs);
			} catch (Exception e) {
				logger.exception(null, e);
			}
		}
		return tabs;
	}

	/**
	 * Replaces the cloud tabs held with the tabs of a cloud tab list, the CloudTabInfo elements
	 * of a gettabs, merge, delete, tabdiscount or close reply, in reply order. Local tabs are
	 * kept. A reply without tabs leaves no cloud tabs. Returns the held list.
	 */
	public ArrayList<BestRingTab> getTabs(String tabListXML) {
		try {
			logger.method_entry_trace();
			ArrayList<BestRingTab> localTabs = new ArrayList<BestRingTab>();
			for (BestRingTab tab : tabs) {
				if (tab.isLocal())
					localTabs.add(tab);
			}
			tabs.clear();
			tabs.addAll(localTabs);

			// A reply with no CloudTabInfo elements gives null here, which leaves only the local
			// tabs.
			ArrayList<String> infoStrings = XMLParser.getInstance().getTagValues("CloudTabInfo", tabListXML, XMLParser.NO_ATTRIBUTES);
			if (infoStrings != null) {
				for (String infoString : infoStrings)
					tabs.add(new BestRingTab(context, new CloudTabInfo(infoString)));
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return tabs;
	}

	/**
	 * The tab with this tab ID, or null.
	 */
	public BestRingTab getTab(String tabID) {
		if (tabID != null) {
			for (BestRingTab tab : tabs) {
				String id = tab.getTabID();
				// Both IDs are trimmed, so " T7 " finds "T7". Case still matters here, unlike in
				// the sort by ID.
				if (id != null && id.trim().equals(tabID.trim()))
					return tab;
			}
		}
		return null;
	}

	/**
	 * The tab paid with this card (same number and expiry), or null.
	 */
	public BestRingTab getTab(EncryptedPaymentData epd) {
		if (epd != null) {
			for (BestRingTab tab : tabs) {
				EncryptedPaymentData tabEPD = tab.getEpd();
				if (tabEPD != null && tabEPD.equals(epd))
					return tab;
			}
		}
		return null;
	}

	public int getOpenTabCount() {
		return tabs.size();
	}

	/**
	 * Merges every flagged tab into the tab at destinationIndex and then deletes it, file and all.
	 * The flags follow the order of getTabs(false); the destination's own flag is ignored.
	 */
	public void mergeTabs(ArrayList<Boolean> selected, int destinationIndex) {
		try {
			logger.method_entry_trace();
			// An out-of-range destinationIndex throws IndexOutOfBoundsException before anything is
			// merged; it is logged and the tabs stay untouched.
			BestRingTab destination = tabs.get(destinationIndex);
			ArrayList<BestRingTab> merged = new ArrayList<BestRingTab>();
			// Only as many flags as there are tabs count. A shorter flag list leaves the later
			// tabs unmerged, and a null flag counts as false.
			for (int i = 0; i < selected.size() && i < tabs.size(); i++) {
				if (i != destinationIndex && Boolean.TRUE.equals(selected.get(i))) {
					BestRingTab source = tabs.get(i);
					destination.addTab(source);
					merged.add(source);
				}
			}
			// Removal waits until every flag has been read, because removing inside the index loop
			// would shift later tabs and misalign them with their flags.
			for (BestRingTab source : merged) {
				tabs.remove(source);
				source.deleteTab();
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Reads back what writeTabToDisk wrote: the files ending in _tab.txt in the client's folder,
	 * each the hex text of the encrypted tab XML. A file that cannot be read is logged and
	 * skipped.
	 */
	private ArrayList<BestRingTab> readLocalTabs() {
		ArrayList<BestRingTab> localTabs = new ArrayList<BestRingTab>();
		String clientName = LoginInfo.getInstance().getClientName();
		if (context == null || clientName == null)
			return localTabs;

		// The folder name is the client name lower-cased with spaces turned into underscores, e.g.
		// "Joe Smith" gives "joe_smith".
		String clientSubdir = clientName.toLowerCase().replaceAll(" ", "_");
		File clientFolder = context.getFileStreamPath(clientSubdir);
		// listFiles gives null when the folder does not exist yet, which means no local tabs.
		File[] files = clientFolder.listFiles();
		if (files == null)
			return localTabs;

		EncryptionUtilities eu = new EncryptionUtilities();
		for (File file : files) {
			if (!file.isFile() || !file.getName().endsWith(TAB_FILE_SUFFIX))
				continue;
			try {
				// The buffer is sized from the file length. The loop keeps reading until the
				// buffer is full or the stream ends, and read counts only the bytes actually
				// received.
				byte[] fileBytes = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				int read = 0;
				while (read < fileBytes.length) {
					int n = fis.read(fileBytes, read, fileBytes.length - read);
					if (n < 0)
						break;
					read += n;
				}
				fis.close();

				// Only the bytes read are decoded, so a file that came up short does not pad its
				// text with zero bytes.
				String encryptedTabString = new String(fileBytes, 0, read, "UTF8");
				byte[] tabBytes = eu.decrypt(GeneralUtilities.stringToByteArray(encryptedTabString), 3);
				if (tabBytes == null) {
					logger.error(null, "Tab file " + file.getName() + " could not be decrypted.");
					continue;
				}
				// Bar tab files share the folder and the suffix; only BestRingTab files are read.
				String tabXML = new String(tabBytes, "UTF8");
				if (tabXML.indexOf("<BestRingTab>") > -1)
					localTabs.add(new BestRingTab(tabXML, context));
			} catch (Exception e) {
				logger.exception(null, e);
			}
		}

		Collections.sort(localTabs, new Comparator<BestRingTab>() {
			@Override
			public int compare(BestRingTab t1, BestRingTab t2) {
				// String.valueOf turns a null ID into "null", so a tab without an ID sorts as that
				// text instead of throwing.
				return String.valueOf(t1.getTabID()).compareToIgnoreCase(String.valueOf(t2.getTabID()));
			}
		});
		return localTabs;
	}
}
