package com.qq.sms;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

/**
 * The one test with the billing stand-in set to paid: the activation lets the next level start,
 * Next after it completes the game, and level select opens. The game lies in the default package, so the play (PaidFlow, beside the other
 * tests) is called by name.
 */
public class PaidPurchaseTest
{
	@Test
	public void paidPurchasesUnlock() throws Throwable
	{
		QQSMS.paid = true;
		try {
			Class.forName("PaidFlow").getMethod("play").invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
