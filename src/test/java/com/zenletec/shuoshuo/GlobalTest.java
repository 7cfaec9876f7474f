/*
 * Robolectric checks of Global's helpers: cookie merging, return-code parsing, relative times and
 * mood colours.
 */
package com.zenletec.shuoshuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
	@Test
	public void cookiesKeepNameAndValueAndTheLatestOfEach() {
		Global.ProcessCookieString("sid=1; path=/");
		Global.ProcessCookieString("lang=zh");
		// The second sid replaces the first in place, so sid still comes before lang.
		Global.ProcessCookieString("sid=2; HttpOnly");
		assertEquals("sid=2; lang=zh", Global.GetCookieString());
	}

	@Test
	public void returnCodesComeFromJsonOnly() {
		Global.ServerMsg sm = Global.analyzeReturnCode("{\"code\":\"5\",\"msg\":\"错误\"}");
		assertEquals("5", sm.code);
		assertEquals("错误", sm.msg);
		// XML is not JSON, so both fields stay "".
		sm = Global.analyzeReturnCode("<?xml version=\"1.0\"?><items></items>");
		assertEquals("", sm.code);
		assertEquals("", sm.msg);
	}

	static String ago(long minutes) {
		// Formats the moment the given number of minutes ago in the server's time format.
		return Global.absTimeToRelTime(new SimpleDateFormat(Global.TIME_FORMAT, Locale.CHINA).format(new Date(System.currentTimeMillis() - minutes * 60000)));
	}

	@Test
	public void timesBecomeRelative() {
		assertEquals("刚刚", ago(0));
		assertEquals("5分钟前", ago(5));
		// The extra minute keeps the result clear of the boundary: 181 / 60 = 3 hours.
		assertEquals("3小时前", ago(3 * 60 + 1));
		assertEquals("2天前", ago(2 * 24 * 60 + 1));
		// Text that is not a time comes back unchanged.
		assertEquals("昨天", Global.absTimeToRelTime("昨天"));
	}

	@Test
	public void eachMoodHasItsOwnColourAndUnknownOnesAreCalm() {
		assertNotEquals(Global.getColor("gaoxing").bk_color, Global.getColor("fennu").bk_color);
		// An unknown plate falls back to the first mood's background.
		assertEquals(Global.getColor("pingjing").bk_color, Global.getColor("nosuchmood").bk_color);
	}
}
