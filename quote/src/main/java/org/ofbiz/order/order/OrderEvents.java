package org.ofbiz.order.order;

import java.util.List;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

public class OrderEvents {
	/**
	 * The number of the quote's next item: 1 for a quote with no items, else one past its highest.
	 */
	public static int getQuoteItemSeqId(GenericDelegator delegator, String quoteId) {
		List<GenericValue> items;
		try {
			items = delegator.findByAnd("QuoteItem", UtilMisc.toMap("quoteId", quoteId));
		} catch (GenericEntityException e) {
			throw new IllegalStateException(e);
		}
		int highest = 0;
		for (GenericValue item : items)
			highest = Math.max(highest, Integer.parseInt(item.getString("quoteItemSeqId")));
		return highest + 1;
	}

	/**
	 * The item id as five digits: 1 gives "00001".
	 */
	public static String getSeqId(int seqId) {
		return String.format("%05d", seqId);
	}
}
