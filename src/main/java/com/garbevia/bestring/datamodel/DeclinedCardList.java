/*
 * Keeps a process-wide list of declined card identifiers and answers whether given payment data
 * matches one of them. Every method synchronizes on the single instance, so each call is atomic. A
 * refill is two kinds of call, though: a check made between emptyDeclinedCardList and the
 * following adds sees only part of the list.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;

import java.util.ArrayList;

/**
 * The cards the server has reported as declined, kept as CardIdentifiers (name and last four
 * digits). One shared instance, refilled by DownloadDeclinedCardList.
 */
public class DeclinedCardList {

	private static DeclinedCardList instance = null;

	private FCSLogger logger = null;
	private final ArrayList<CardIdentifier> declinedCards = new ArrayList<CardIdentifier>();

	private DeclinedCardList() {
		logger = FCSLogger.getInstance();
	}

	public static synchronized DeclinedCardList getInstance() {
		if (instance == null)
			instance = new DeclinedCardList();

		return instance;
	}

	public synchronized void addDeclinedCard(CardIdentifier card) {
		// Null cards are ignored, so the match loop never dereferences null. Duplicates are kept,
		// which does not change any answer.
		if (card != null)
			declinedCards.add(card);
	}

	public synchronized void emptyDeclinedCardList() {
		declinedCards.clear();
	}

	/**
	 * True when a listed card has the same last four digits and the same last and first name as
	 * the payment data. Names are compared ignoring case and surrounding spaces. Payment data that
	 * cannot be read counts as not declined.
	 */
	public synchronized boolean hasCardBeenDeclined(EncryptedPaymentData epd) {
		boolean declined = false;
		try {
			logger.method_entry_trace();
			// With an empty list the payment data is not read at all.
			if (epd != null && declinedCards.size() > 0) {
				String lastFour = epd.getLastFour();
				String lastName = epd.getLastName();
				String firstName = epd.getFirstName();
				for (CardIdentifier card : declinedCards) {
					if (sameValue(card.getLastFour(), lastFour)
							&& sameValue(card.getLastName(), lastName)
							&& sameValue(card.getFirstName(), firstName)) {
						declined = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return declined;
	}

	private static boolean sameValue(String a, String b) {
		// Two nulls count as equal and one null never matches, so a listed card without a first
		// name matches only payment data that also lacks one. " smith" and "SMITH" match.
		if (a == null || b == null)
			return a == b;
		return a.trim().equalsIgnoreCase(b.trim());
	}
}
