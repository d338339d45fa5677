// Stand-in for the com.flyco.tablayout library (not served by Maven Central): hears taps on the
// tabs of a CommonTabLayout.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
	/** A tab other than the current one was tapped and is now current. */
	void onTabSelect(int position);

	/** The current tab was tapped again. */
	void onTabReselect(int position);
}
