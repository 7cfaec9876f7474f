/*
 * Starts the app through ServerTest's startApp. It checks that the feed shows the server's three
 * posts and that the publish button launches PublishActivity.
 */
package com.zenletec.shuoshuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class ContentActivityTest extends ServerTest {
	@Test
	public void startShowsFeedAndOpensPublish() throws Exception {
		ContentActivity activity = startApp();
		ListView list = listView(activity);
		// Printing every row makes a count mismatch show what was actually loaded.
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			System.out.println("feed: " + list.getAdapter().getItem(i));
		assertEquals(3, list.getAdapter().getCount());
		activity.findViewById(R.id.buttonPublish).performClick();
		assertEquals(PublishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
