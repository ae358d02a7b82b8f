/*
 * Stand-in for pxb.android.axml.R, which the axml jar lacks: the Android framework attribute ids
 * that aapt writes for android:name and android:value.
 */
package pxb.android.axml;

public class R {
	public static class attr {
		public static final int name = 0x01010003;
		public static final int value = 0x01010024;
	}
}
