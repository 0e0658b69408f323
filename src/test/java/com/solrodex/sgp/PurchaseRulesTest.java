package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.ProductInfoLoader;
import com.solrodex.sgp.billing.Purchase2;
import com.solrodex.sgp.billing.PurchaseDataBuilder;
import com.solrodex.sgp.billing2.SkuOrder;
import com.solrodex.sgp.log.PurchaseQueryBuilder;
import com.solrodex.sgp.web.PurchaseScripts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The rules the purchase jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

	@Test
	public void callbackReturnStatusMapsToThePageCodes() {
		SgpWebviewActivity a = Robolectric.buildActivity(SgpWebviewActivity.class).get();
		int[][] map = {{-1005, 200}, {200, 100}, {201, 100}, {430, 902}, {446, 902}, {437, 904},
				{500, 903}, {999, 903}, {447, 905}, {-1, 900}, {400, 900}, {555, 900}};
		for (int[] m : map) {
			assertEquals("status " + m[0], m[1], a.callbackReturnStatus(m[0]));
		}
	}

	@Test
	public void purchaseDataSplitsThePrice() throws Exception {
		Purchase2 p = new Purchase2("inapp", "{\"orderId\":\"GPA.1\",\"productId\":\"coin100\",\"purchaseToken\":\"t\"}", "sig", null);
		String[][] prices = {{"¥1,200", "1200"}, {"$4.99", "4.99"}, {" US$ 1,234.50 ", "1234.50"}, {"120円", "120"},
				{"free", "0"}, {null, "0"}};
		for (String[] c : prices) {
			assertEquals(c[0], c[1], new JSONObject(PurchaseDataBuilder.buildPurchaseData(p, c[0])).getString("currency_price"));
		}
		JSONObject d = new JSONObject(PurchaseDataBuilder.buildPurchaseData(p, "¥1,200"));
		assertEquals("%C2%A51%2C200", d.getString("currency_unit"));
		assertEquals("GPA.1", d.getJSONObject("signature_items").getString("orderId"));
		assertEquals("sig", d.getString("signature"));
		assertEquals("coin100", d.getString("product_id"));
	}

	@Test
	public void purchaseQueryKeepsItsOrderAndDropsEmptyOptionalFields() {
		assertEquals("app=sgp&object=purchase&auth_code=A&market_type=2&item_id=coin100&now_time_override=T&phase=301"
						+ "&order_id=GPA.1&api_code=201&consume=false&callback_code=100",
				PurchaseQueryBuilder.buildPurchaseQuery("sgp", "A", "coin100", "T", "301", "GPA.1", "201", "false", "100"));
		assertEquals("app=sgp&object=purchase&auth_code=null&market_type=2&phase=101",
				PurchaseQueryBuilder.buildPurchaseQuery("sgp", null, "", null, "101", "", null, null, ""));
	}

	@Test
	public void purchaseScriptsEscapeForTheirStringLiterals() throws Exception {
		assertEquals("$solmare.nativeUtils.execPurchaseCb(\"c\\u00221\",\"902\", '\\u0027\\u005c\\u003c\\u003e\\u0026\\u0025\\u000a\\u2028x');",
				PurchaseScripts.purchaseCallbackScript("c\"1", 902, "'\\<>&%\n\u2028x"));
		JSONObject list = new JSONObject().put("coin100", new JSONObject().put("name", "Tom's [x]"));
		assertEquals("$solmare.nativeUtils.getPurchaseListCb('{\"coin100\":{\"name\":\"Tom\\'s  x \"}}')",
				PurchaseScripts.purchaseListCallbackScript(list));
	}

	@Test
	public void productInfoLoaderParsesTheListAndGivesNullOnFailure() throws Exception {
		ProductInfoLoader l = new ProductInfoLoader(RuntimeEnvironment.getApplication());
		Map<String, SkuOrder> m = l.parseProducts(new JSONObject("{\"status\":200,\"entry\":[{\"productId\":\"coin100\","
				+ "\"price\":\"120\",\"coin\":\"100\",\"status\":\"0\"},{\"price\":\"5\"},{\"productId\":\"x\"}]}"));
		assertEquals(2, m.size());
		assertEquals("sku=coin100&coin=100&price=120&status=0", m.get("coin100").toString());
		assertEquals("sku=x&coin=0&price=0&status=9", m.get("x").toString());
		assertEquals(0, l.parseProducts(new JSONObject("{\"status\":200}")).size());
		for (String bad : new String[] {"{\"status\":404}", "{\"status\":500}", "{}", "{\"status\":200,\"entry\":[1]}"}) {
			assertNull(bad, l.parseProducts(new JSONObject(bad)));
		}
		assertNull(l.parseProducts(null));
	}
}
