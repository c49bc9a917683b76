/* Stand-in for the printer SDK's state holder, filled by PosPrinter.getPrintStateInfo. */
package com.pos.sdk.printer;

public class PosPrintStateInfo {
	public int mState;
}
