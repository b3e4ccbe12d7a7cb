/**
 * Stand-in for the JCore SDK's SDK names (the carrier one-key sign-in SDK is not served).
 */
package cn.jiguang.api;

public enum SdkType {
	JVERIFICATION
}
