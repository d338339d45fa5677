// Stand-in for the com.flyco.tablayout library (not served by Maven Central): one tab of a
// CommonTabLayout (icons are drawable ids, 0 for none).
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
	String getTabTitle();

	int getTabSelectedIcon();

	int getTabUnselectedIcon();
}
