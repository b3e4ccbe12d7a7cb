/**
 * Stand-in for the JVerification SDK's privacy-link entry of the auth page (the carrier one-key
 * sign-in SDK is not served); app.auth.LoginConfig only holds a list of them.
 */
package cn.jiguang.verifysdk.api;

public class PrivacyBean {
}
