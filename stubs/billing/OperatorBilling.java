package billing;

/**
 * A plain stand-in for the operator's SMS billing service behind the in-game purchases (the phone
 * sends the purchase's messages and the operator charges them). It charges nothing and answers
 * unpaid, always; only a test's own call to answerPaid makes it answer paid.
 */
public final class OperatorBilling {
	private static boolean paid;

	private OperatorBilling() {
	}

	/** Asks to pay for purchase item; true when it is paid. */
	public static boolean pay(int item) {
		return paid;
	}

	/** For tests only: from now on every purchase is answered paid (true) or unpaid (false). */
	public static void answerPaid(boolean on) {
		paid = on;
	}
}
