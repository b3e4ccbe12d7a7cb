/**
 * Stand-in for the JVerification SDK's background service class, which app.auth.VerifySdk
 * registers with e1.ReportSender (the carrier one-key sign-in SDK is not served).
 */
package verify.core;

public class VerifyService {
}
