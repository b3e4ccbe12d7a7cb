/**
 * Stand-in for the JVerification SDK's report registry (the carrier one-key sign-in SDK is not
 * served): there is nothing to report to.
 */
package e1;

public class ReportSender {

	public static void register(String sdk, Class<?> service) {
	}
}
