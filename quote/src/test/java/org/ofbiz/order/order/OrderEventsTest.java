/*
 * Checks that getQuoteItemSeqId looks only at the asked quote's items. An empty Q1 gives 1. Items
 * 00001 and 00003 give 4, one past the highest. Q2's 00009 is ignored. getSeqId then pads 4 to
 * "00004".
 */
package org.ofbiz.order.order;

import static org.junit.Assert.*;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.junit.Test;

public class OrderEventsTest {
	@Test
	public void nextItemIsOnePastTheQuotesHighest() throws Exception {
		GenericDelegator delegator = new GenericDelegator();
		assertEquals(1, OrderEvents.getQuoteItemSeqId(delegator, "Q1"));
		for (String seqId : new String[] { "00001", "00003" })
			delegator.create(delegator.makeValue("QuoteItem", UtilMisc.toMap("quoteId", "Q1", "quoteItemSeqId", seqId)));
		delegator.create(delegator.makeValue("QuoteItem", UtilMisc.toMap("quoteId", "Q2", "quoteItemSeqId", "00009")));
		assertEquals(4, OrderEvents.getQuoteItemSeqId(delegator, "Q1"));
		assertEquals("00004", OrderEvents.getSeqId(4));
	}
}
