/*
 * Checks three helpers under Robolectric: hex escaping of strings and its inverse, the ordering of
 * order maps by pin and sort way, and the one-second fast-click guard. The sort test changes the
 * static Constant.ongoing_order_way, so resetSortWay puts it back to "all" after each test.
 */
package com.drareren.net;

import com.drareren.net.base.Constant;
import com.drareren.net.util.IsFastClickUtils;
import com.drareren.net.util.SettopComparator;
import com.drareren.net.util.SharedPrefsUtil;
import com.drareren.net.util.UnicodeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** J32: the small utilities the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@After
	public void resetSortWay() {
		Constant.ongoing_order_way = "all";
	}

	@Test
	public void unicodeRoundTripsChinese() throws Exception {
		String hex = UnicodeUtils.str2Hex("渝中区 ok");
		assertFalse(hex.contains("渝"));
		assertEquals("渝中区 ok", UnicodeUtils.hex2Str(hex));
		// Plain ASCII is escaped too, each character as \x and two lowercase hex digits.
		assertEquals("\\x09\\x6f\\x6b", UnicodeUtils.str2Hex("\tok"));
		assertEquals("\tok", UnicodeUtils.hex2Str(UnicodeUtils.str2Hex("\tok")));
		assertEquals("", UnicodeUtils.hex2Str(UnicodeUtils.str2Hex("")));
		// hex2Str must pass plain characters between escape runs through unchanged.
		assertEquals("渝ab中cd", UnicodeUtils.hex2Str("\\xe6\\xb8\\x9dab\\xe4\\xb8\\xadcd"));
		assertEquals("AbCd", UnicodeUtils.hex2Str("\\x41b\\x43d"));
	}

	private static Map<String, Object> order(String id, String got, String limit) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("getordertime", got);
		m.put("limitTime", Long.valueOf(limit));
		return m;
	}

	private static String ids(List<Map<String, Object>> list) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> m : list) sb.append(m.get("id")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void settopPutsPinnedFirstThenNewest() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// With no pin and way "all", the newest getordertime comes first: 2 (…300000), then 3
		// (…200000), then 1 (…100000), giving "2 3 1".
		list.add(order("1", "1466000100000", "1466009000000"));
		list.add(order("2", "1466000300000", "1466001000000"));
		list.add(order("3", "1466000200000", "1466005000000"));
		SettopComparator c = new SettopComparator(RuntimeEnvironment.getApplication());
		Collections.sort(list, c);
		assertEquals("2 3 1", ids(list));
		// The comparator was built before the pin was stored, so it has to read the preference
		// each time it compares.
		SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "1", "1");
		Collections.sort(list, c);
		assertEquals("1 2 3", ids(list));
		Constant.ongoing_order_way = "limit";
		Collections.sort(list, c);
		// Under "limit", the larger limitTime comes first after the pin: 3 (…5000000) before 2
		// (…1000000). With the pin removed, 1 still leads because its limit (…9000000) is the
		// largest.
		assertEquals("1 3 2", ids(list));
		SharedPrefsUtil.remove(RuntimeEnvironment.getApplication(), "1");
		Collections.sort(list, c);
		assertEquals("1 3 2", ids(list));
	}

	@Test
	public void secondClickWithinASecondIsFast() throws Exception {
		// Waits past one second so that a click left from earlier calls cannot make the first call
		// count as fast.
		Thread.sleep(1100);
		assertFalse(IsFastClickUtils.isFastClick());
		assertTrue(IsFastClickUtils.isFastClick());
	}
}
