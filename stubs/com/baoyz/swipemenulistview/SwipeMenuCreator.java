// Stand-in for the com.baoyz.swipemenulistview library (not served by Maven Central): fills the
// menu of a list row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
