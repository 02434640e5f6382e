/*
 * Checks that Util.getUrlParams reads a fragment, a query, both together or neither, and that
 * Util.getRequestParams url-encodes values so its output parses back into the same map.
 */
package com.telvodor.taobaoshow.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The parameter rules the requests and the OAuth callback rest on. */
public class UtilTest {

	/**
	 * Builds a map from alternating keys and values; an odd number of arguments fails on kv[i +
	 * 1].
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void urlParamsFromAFragmentAQueryOrBoth() {
		assertEquals(map("access_token", "6201+a/b", "taobao_user_nick", "王 二"),
				Util.getUrlParams("http://localhost:18080/callback#access_token=6201%2Ba%2Fb&taobao_user_nick=%E7%8E%8B+%E4%BA%8C"));
		assertEquals(map("state", "1212", "access_token", "t", "refresh_token", "r"),
				Util.getUrlParams("http://localhost:18080/callback?state=1212#access_token=t&refresh_token=r"));
		// The pair empty, which has no '=', is left out of the result, and an encoded '=' stays
		// inside the value of n.
		assertEquals(map("error", "invalid_client", "n", "a=b"),
				Util.getUrlParams("http://localhost:18080/callback?error=invalid_client&empty&n=a%3Db"));
		assertEquals(map(), Util.getUrlParams("http://localhost:18080/callback"));
	}

	@Test
	public void requestParamsAreUrlEncoded() throws Exception {
		JSONObject p = new JSONObject().put("q", "袜子 a&b=c").put("page_no", 2).put("nick", "buyer_wang");
		// A space becomes '+', and '&' and '=' become %26 and %3D, so they cannot split the pair.
		assertEquals("q=%E8%A2%9C%E5%AD%90+a%26b%3Dc&page_no=2&nick=buyer_wang", Util.getRequestParams(p));
		assertEquals(map("q", "袜子 a&b=c", "page_no", "2", "nick", "buyer_wang"),
				Util.getUrlParams("item.search.php?" + Util.getRequestParams(p)));
	}
}
