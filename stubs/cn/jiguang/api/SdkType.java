package cn.jiguang.api;

/**
 * Stand-in for the JCore SDK's SDK names (the carrier one-key sign-in SDK is not served).
 */
public enum SdkType {
	JVERIFICATION
}
