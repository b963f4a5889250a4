/*
 * Drives the buy screen through the activities the app really starts, checking prices, bonus
 * lines, payment choices and the orders that StubServer records. Helpers open a share, press its
 * buy button, and open BuyActivity from the resulting intent once its content is visible. Each
 * order check notes the size of StubServer.orders before buying and reads the new entry at that
 * index. Tests that switch StubServer's static errorPage flag reset it in a finally block so later
 * tests see replies that parse.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.BuyActivity;
import com.lorvafen.blizzard.activity.CupponsActivity;
import com.lorvafen.blizzard.activity.OffersActivity;
import com.lorvafen.blizzard.activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.StubServer;

/** Buying from a share's "Купить" or an offer's button, with or without delivery. */
@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	/** Opens the share, presses its "Купить"/"Выбрать" and returns the intent the app started. */
	static Intent pressBuy(String sharesId) {
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("shares_id", sharesId)).setup().get();
		// The click waits for shareResponse to be set, so it acts on a loaded share.
		waitUntil(() -> s.shareResponse != null);
		// Runs queued fragment transactions so fragment-added views can be found before buyBtn is
		// looked up.
		s.getSupportFragmentManager().executePendingTransactions();
		s.findViewById(R.id.buyBtn).performClick();
		// The result may be BuyActivity or, for a share with offers such as 101, OffersActivity.
		return nextStarted();
	}

	static BuyActivity open(Intent i) {
		// Fails early if the buy press led to another screen, such as the offers list.
		assertEquals(BuyActivity.class.getName(), i.getComponent().getClassName());
		BuyActivity b = Robolectric.buildActivity(BuyActivity.class, i).setup().get();
		// Tests read the fields only after scroll_content turns visible, which marks the loaded
		// screen here.
		waitUntil(() -> b.findViewById(R.id.scroll_content).getVisibility() == View.VISIBLE);
		return b;
	}

	static void type(View v, String text) {
		((TextView) v).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) a.findViewById(id).performClick();
	}

	/**
	 * Expected bonus line with nothing written off; bonus(150) gives "Будет зачислено бонусов: 150
	 * тнг. \n Будет списано бонусов: 0 тнг.", with a space after the newline that share 102's line
	 * lacks.
	 */
	static String bonus(int add) {
		return "Будет зачислено бонусов: " + add + " тнг. \n Будет списано бонусов: 0 тнг.";
	}

	static int balance(BuyActivity b) {
		// View id 5 is the balance payment option; dropping every non-digit from "Оплата с
		// баланса. Ваш баланс 500тг." leaves 500.
		return Integer.parseInt(text(b, 5).replaceAll("\\D", ""));
	}

	static int coupons() {
		// Builds a fresh coupon list on each call, so two calls bracket the coupons bought between
		// them.
		ListView l = (ListView) Robolectric.buildActivity(CupponsActivity.class).setup().get().findViewById(R.id.cuppons_list_view);
		waitUntil(() -> l.getAdapter() != null);
		return l.getAdapter().getCount();
	}

	static Intent browser() {
		// A one-slot array lets the lambda keep the intent it polls for, since captured locals
		// must be effectively final.
		Intent[] web = new Intent[1];
		waitUntil(() -> (web[0] = nextStarted()) != null);
		assertEquals(Intent.ACTION_VIEW, web[0].getAction());
		return web[0];
	}

	@Test
	public void signedOutShowsOnlyTheErrorDialog() {
		BuyActivity b = Robolectric.buildActivity(BuyActivity.class, pressBuy("201")).setup().get();
		assertEquals("Только авторизованные пользователи могут совершать покупки", message(latestDialog()));
		assertNull(b.findViewById(R.id.buy_btn));
	}

	@Test
	public void buysFromBalance() {
		signIn("club@example.com", "secret1");
		int coupons = coupons();
		BuyActivity b = open(pressBuy("201"));
		RadioGroup g = (RadioGroup) b.findViewById(R.id.pay_method_group);
		// Three payment options: ids 2 and 3 carry the labels below, id 5 is the balance, and 2
		// starts checked.
		assertEquals(3, g.getChildCount());
		assertEquals("Электронные платежи", text(b, 2));
		assertEquals("Банковские карты", text(b, 3));
		assertEquals(2, g.getCheckedRadioButtonId());
		int before = balance(b);
		assertEquals("Оплата с баланса. Ваш баланс " + before + "тг.", text(b, 5));
		assertEquals(bonus(150), text(b, R.id.bonus_club_info));
		// From count 1, four presses give count 5, so the price is 5 × 3000 = 15000 and the
		// credited bonus is 600.
		click(b, R.id.plus_btn1, 4);
		assertEquals("15000тнг.", text(b, R.id.price_tv));
		assertEquals(bonus(600), text(b, R.id.bonus_club_info));
		// Six presses from 5 would pass zero, but the count stops at 1 and the price returns to
		// 3000.
		click(b, R.id.minus_btn1, 6);
		assertEquals("1", text(b, R.id.count_te));
		assertEquals("3000тнг.", text(b, R.id.price_tv));

		assertEquals(View.VISIBLE, b.findViewById(R.id.bonusses_club_client).getVisibility());
		click(b, R.id.bonusses_club_check, 1);
		// At count 1 the amount written off is 900; three presses later (count 4, price 12000) it
		// reads 3000, not 4 × 900.
		assertTrue(text(b, R.id.bonus_club_info).endsWith("списано бонусов: 900 тнг."));
		click(b, R.id.plus_btn1, 3);
		assertTrue(text(b, R.id.bonus_club_info).endsWith("списано бонусов: 3000 тнг."));
		click(b, R.id.bonusses_club_check, 1);
		// Unchecking and pressing minus twice leaves count 2 with nothing written off, which is
		// the state that gets bought.
		click(b, R.id.minus_btn1, 2);

		click(b, 5, 1);
		int n = StubServer.orders.size();
		click(b, R.id.buy_btn, 1);
		waitUntil(() -> latestDialog() != null);
		assertEquals("Спасибо за покупку!", title(latestDialog()));
		assertEquals("2", StubServer.orders.get(n).get("count"));
		// The balance falls by 2 × 3000 = 6000, seen on a newly opened buy screen.
		assertEquals(before - 6000, balance(open(pressBuy("201"))));
		assertEquals(coupons + 2, coupons());
	}

	@Test
	public void offerByTerminalAndByCardLeaveUnpaidOrders() {
		signIn("user@example.com", "secret2");
		// Share 101 has offers, so its press opens OffersActivity and not the buy screen.
		OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, pressBuy("101")).setup().get();
		ExpandableListView list = (ExpandableListView) offers.findViewById(R.id.expandableOfferList);
		// Builds group 1, child 0 straight from the adapter; its button opens the buy screen for
		// offer 1013.
		View offerBtn = list.getExpandableListAdapter().getChildView(1, 0, true, null, list).findViewById(R.id.offer_offer_item_buyBtn);
		offerBtn.performClick();
		BuyActivity b = open(nextStarted());
		assertEquals("Мужская стрижка", text(b, R.id.share_name_tv));
		type(b.findViewById(R.id.count_te), "34");
		click(b, R.id.plus_btn1, 1);
		assertEquals(bonus(700), text(b, R.id.bonus_club_info));
		click(b, R.id.minus_btn1, 1);
		assertEquals(bonus(1360), text(b, R.id.bonus_club_info));
		int n = StubServer.orders.size();
		// The default method (id 2) gives an accepted order and a dialog with the order number,
		// the email and the 68000 sum, and opens no browser page.
		click(b, R.id.buy_btn, 1);
		waitUntil(() -> latestDialog() != null);
		Map<String, String> o = StubServer.orders.get(n);
		assertEquals("Заказ принят", title(latestDialog()));
		assertEquals("Номер вашего заказа:" + o.get("zakaz_number") + " \n Ваш email: user@example.com \n Сумма к оплате:68000тг.",
				message(latestDialog()));
		assertEquals("1013", o.get("offerId"));

		offerBtn.performClick();
		b = open(nextStarted());
		// Id 3 picks bank cards, so the order ends in the pay form in the browser.
		click(b, 3, 1);
		click(b, R.id.buy_btn, 1);
		Intent web = browser();
		o = StubServer.orders.get(n + 1);
		// The pay form address carries the order's token, and the recorded order is still unpaid.
		assertEquals("http://127.0.0.1:8089/api/shop?xml=<request><func>getPayForm</func><md5>" + o.get("token") + "</md5></request>",
				web.getDataString());
		assertEquals("0", o.get("paid"));
	}

	@Test
	public void typeTwoGivesTenPercentAndASmallBalanceFails() {
		signIn("user@example.com", "secret2");
		BuyActivity b = open(pressBuy("102"));
		// Share 102 hides the bonus club box, and its bonus line has no space after the newline.
		assertEquals(View.GONE, b.findViewById(R.id.bonusses_club_client).getVisibility());
		assertEquals("Будет зачислено бонусов: 900 тнг. \nБудет списано бонусов: 0 тнг.", text(b, R.id.bonus_club_info));
		assertEquals(500, balance(b));
		// With a balance of 500, paying from the balance gives the error dialog and records no
		// order.
		click(b, 5, 1);
		int n = StubServer.orders.size();
		click(b, R.id.buy_btn, 1);
		waitUntil(() -> latestDialog() != null);
		assertEquals("Произошла ошибка!", title(latestDialog()));
		assertEquals(n, StubServer.orders.size());
		BuyActivity edge = open(pressBuy("202"));
		assertEquals(bonus(750), text(edge, R.id.bonus_club_info));
		assertEquals(500, balance(edge));
		// An emptied count reads as 1, so one plus press shows 2.
		type(edge.findViewById(R.id.count_te), "");
		click(edge, R.id.plus_btn1, 1);
		assertEquals("a cleared count counts as 1", "2", text(edge, R.id.count_te));
	}

	/**
	 * Presses "Купить" on share 103 (product 1) and returns the delivery dialog's view once regions are in; a
	 * confirm before the towns arrive sends nothing.
	 */
	static View delivery(BuyActivity b) {
		// On a delivery product, buy opens the "Доставка" fragment and does not place the order at
		// once.
		click(b, R.id.buy_btn, 1);
		b.getSupportFragmentManager().executePendingTransactions();
		View v = b.getSupportFragmentManager().findFragmentByTag("Доставка").getView();
		// This confirm happens before regions load; tests take their order index only after this
		// call returns.
		v.findViewById(R.id.confirm_address_btn).performClick();
		Spinner regions = (Spinner) v.findViewById(R.id.delivery_regions_spinner);
		waitUntil(() -> regions.getAdapter() != null);
		return v;
	}

	@Test
	public void deliveryByCourierToAnotherCity() {
		signIn("user@example.com", "secret2");
		View v = delivery(open(pressBuy("103")));
		Spinner regions = (Spinner) v.findViewById(R.id.delivery_regions_spinner);
		Spinner towns = (Spinner) v.findViewById(R.id.delivery_towns_spinner);
		assertEquals("Акмолинская область", regions.getAdapter().getItem(0));
		waitUntil(() -> towns.getAdapter() != null && towns.getAdapter().getCount() == 3);
		regions.setSelection(1);
		// Picking region 1 reloads the towns, now two, starting with Темиртау.
		waitUntil(() -> towns.getAdapter().getCount() == 2);
		assertEquals("Темиртау", towns.getAdapter().getItem(0));
		towns.setSelection(1);
		EditText city = (EditText) v.findViewById(R.id.other_city_text);
		// Town 1 brings up the other-city field, which confirm then requires.
		waitUntil(() -> city.getVisibility() == View.VISIBLE);
		int n = StubServer.orders.size();
		v.findViewById(R.id.confirm_address_btn).performClick();
		assertEquals("Обязательное поле", String.valueOf(city.getError()));
		type(city, "Сарань");
		type(v.findViewById(R.id.blizzard_delivery_fio_text), "Иван Петров");
		type(v.findViewById(R.id.blizzard_delivery_phone_text), "87021112233");
		type(v.findViewById(R.id.blizzard_delivery_address), "ул. Ленина, 1");
		v.findViewById(R.id.confirm_address_btn).performClick();
		waitUntil(() -> latestDialog() != null);
		assertEquals("Заказ принят", title(latestDialog()));
		Map<String, String> o = StubServer.orders.get(n);
		// Six recorded fields in one string: delivery 1 for courier, the region and town values,
		// the typed city and address, and total 12000.
		assertEquals("1|2|0|Сарань|ул. Ленина, 1|12000", String.join("|", o.get("delivery"), o.get("region_list"),
				o.get("cities_list"), o.get("othercity"), o.get("d_adres"), o.get("total")));
	}

	@Test
	public void deliveryPickupByCard() {
		signIn("user@example.com", "secret2");
		BuyActivity b = open(pressBuy("103"));
		View v = delivery(b);
		// The pickup radio shows its own name and phone fields, and confirm checks those fields,
		// not the courier ones.
		v.findViewById(R.id.self_delivery_radio).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.self_delivery_linearlayout).getVisibility());
		int n = StubServer.orders.size();
		v.findViewById(R.id.confirm_address_btn).performClick();
		assertEquals("Обязательное поле", String.valueOf(((EditText) v.findViewById(R.id.self_delivery_fio_text)).getError()));
		// A name with "&" and angle brackets must reach the order unchanged, as the d_fullname2
		// check below shows.
		type(v.findViewById(R.id.self_delivery_fio_text), "Иван & <Пётр>");
		type(v.findViewById(R.id.self_delivery_phone_text), "87021112233");
		// Id 3 picks card payment on the buy screen behind the dialog, so confirm ends in the
		// browser.
		click(b, 3, 1);
		v.findViewById(R.id.confirm_address_btn).performClick();
		Intent web = browser();
		Map<String, String> o = StubServer.orders.get(n);
		assertEquals("2|Иван & <Пётр>|Астана", String.join("|", o.get("delivery"), o.get("d_fullname2"), o.get("towns")));
		assertTrue(web.getDataString().contains(o.get("token")));
	}

	@Test
	public void buyAndDeliveryRepliesThatDoNotParseShowTheInternetError() {
		signIn("user@example.com", "secret2");
		// Both screens open before error pages are switched on, so only their buy replies fail.
		BuyActivity coupon = open(pressBuy("201")), product = open(pressBuy("103"));
		StubServer.errorPage = true;
		try {
			click(coupon, R.id.buy_btn, 1);
			waitUntil(() -> latestDialog() != null);
			assertEquals("Ошибка соединения", title(latestDialog()));
			// Kept so the wait below can tell the delivery error dialog apart from the first one.
			AlertDialog buyError = latestDialog();
			click(product, R.id.buy_btn, 1);
			waitUntil(() -> latestDialog() != buyError);
			assertEquals("Ошибка соединения", title(latestDialog()));
		} finally {
			StubServer.errorPage = false;
		}
	}
}
