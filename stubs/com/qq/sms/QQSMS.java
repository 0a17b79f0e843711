package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing SDK, which is not to be had. It holds only the members
 * the game calls and always answers unpaid: fee mode 1 (the game asks for a fee code) and no fee
 * code, so no message is sent, the purchase fails and the locked parts stay locked. It never
 * answers mode 0, in which the game would send with no payment.
 * <p>
 * Only a test in this package, under src/test, may set {@link #paid}; nothing in the game, no
 * setting, property or key sets it.
 */
public class QQSMS {
	/** Set by tests only: getDoFeeCode then answers a fee code. */
	static boolean paid;

	public QQSMS(MIDlet midlet) {
	}

	public int getFeeMode() {
		return 1;
	}

	/** The fee code as { message content, destination number }, or null for none. */
	public String[] getDoFeeCode(int channel, int fee) {
		if(!paid) {
			return null;
		}

		return new String[] { "fee " + channel + " " + fee, "0" };
	}

	public String getChannelFirst() {
		return "0";
	}

	public String getChannelSecond() {
		return "0";
	}

	public String getInterChannel() {
		return "0";
	}

	public String getTerm() {
		return "0";
	}

	public String getQQ() {
		return "0";
	}

	public String getGameCenterName() {
		return "Game Center";
	}

	public String getGameCenterUrl() {
		return "http://localhost/";
	}
}
