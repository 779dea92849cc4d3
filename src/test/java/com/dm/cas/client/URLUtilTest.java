/*
 * Checks that URLUtil adds a parameter with ? or & as the URL needs, and cuts a URL down to its
 * application path.
 */
package com.dm.cas.client;

import static org.junit.Assert.assertEquals;

import com.dm.cas.client.util.URLUtil;

import org.junit.Test;

public class URLUtilTest {

	@Test
	public void addParameter() {
		assertEquals("http://h/a?k=v", URLUtil.addParameter("http://h/a", "k", "v"));
		assertEquals("http://h/a?x=1&k=v", URLUtil.addParameter("http://h/a?x=1", "k", "v"));
		// A trailing ? with no parameters after it is reused rather than followed by &.
		assertEquals("http://h/a?k=v", URLUtil.addParameter("http://h/a?", "k", "v"));
	}

	@Test
	public void getApplicationPath() {
		assertEquals("http://h:8080/app", URLUtil.getApplicationPath("http://h:8080/app/demo/x.do"));
		assertEquals("http://h", URLUtil.getApplicationPath("http://h"));
	}
}
