/*
 * Robolectric tests for binding a bank card, viewing and removing the bound card, withdrawing,
 * listing withdrawal records, and a bank-name list view. The tests log in first, because the
 * screens read the session kept in the static Utils fields, and the tests assert changes to
 * Utils.bind. The picker helper opens a province, city or bank popup, reads its rows and taps one.
 * The dialog helpers act on the latest alert dialog. The view-tree helpers walk child views
 * recursively to collect or find text. SMS codes come from the inherited sms helper, keyed by
 * phone number.
 */
package com.garvifen.ca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvifen.ca.activity.BindInfoActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.activity.SuccesActivity;
import com.garvifen.ca.activity.WithdrawActActivity;
import com.garvifen.ca.activity.WithdrawalSrecordActivity;
import com.garvifen.ca.activity.WithdrawalsActivity;
import com.garvifen.ca.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.unionpay.uppay.widget.w;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardTest extends AppTest {

	/**
	 * Returns the application's most recently shown popup, or null when none has been shown, as
	 * the assertion after a refused city tap expects.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps a picker field, waits for its list, taps the row; returns the names offered. */
	private static List<String> pick(Activity a, int field, int row) throws InterruptedException {
		// Captured before the tap so the wait can tell a newly opened popup from one left by an
		// earlier pick.
		PopupWindow before = popup();
		click(a, field);
		// Requiring an adapter as well keeps the row reads below from running on a list that has
		// no data yet.
		waitFor(() -> popup() != before && list(popup()).getAdapter() != null);
		ListView list = list(popup());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Provinces, cities and banks all put the row name under the key "tvProvince". Rows
			// whose name is the empty string are left out of the returned names.
			Object name = ((Map<?, ?>) list.getItemAtPosition(i)).get("tvProvince");
			if (!"".equals(name)) {
				names.add((String) name);
			}
		}
		// The row index counts every row, including any skipped above. The assertion after it
		// checks that choosing a row closes the popup.
		shadowOf(list).performItemClick(row);
		assertTrue(!popup().isShowing());
		return names;
	}

	private static ListView list(PopupWindow popup) {
		return (ListView) popup.getContentView().findViewById(R.id.provinceList);
	}

	/**
	 * Takes the last SMS sent to the logged-in phone and drops every non-digit. A message made of
	 * text followed by six digits reduces to those six digits.
	 */
	private String code() {
		return sms.lastMessage(Utils.mobile).replaceAll("\\D", "");
	}

	private static String toastOnClick(Activity a, int id) {
		// Reset first so the toast returned is the one raised by this click, not one left by an
		// earlier step.
		ShadowToast.reset();
		click(a, id);
		return toast();
	}

	/**
	 * Null when no alert dialog has been shown; the wrong-code test relies on that.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first in child order, so texts come out in layout order. Buttons count as well,
	 * because Button extends TextView. A TextView that is not shown is skipped.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/**
	 * Returns the first depth-first match, whether or not it is visible, or null when no view has
	 * exactly that text.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static BindInfoActivity bindInfo() throws InterruptedException {
		BindInfoActivity a = launch(BindInfoActivity.class);
		// The info screen is ready once its reply has filled the card number.
		waitFor(() -> !text(a, R.id.tvcardnumber).isEmpty());
		return a;
	}

	@Test
	public void bindsCardThroughPickersSmsCodeAndConfirm() throws Exception {
		login("13800000005", "654321");
		WithdrawalsActivity a = launch(WithdrawalsActivity.class);
		// Row 2 of the six provinces is the third name, which the later check reads back as the
		// chosen province. City row 1 picks the second city, and bank row 5 picks the sixth of
		// seven banks.
		assertEquals(List.of("北京", "上海", "广东", "浙江", "江苏", "四川"), pick(a, R.id.editProvince, 2));
		assertEquals(List.of("广州", "深圳", "珠海", "佛山", "东莞"), pick(a, R.id.editTextCity, 1));
		assertEquals(7, pick(a, R.id.editBank, 5).size());
		assertEquals(List.of("广东", "深圳", "招商银行"),
				List.of(text(a, R.id.editProvince), text(a, R.id.editTextCity), text(a, R.id.editBank)));
		type(a, R.id.editBankAddress, "深圳福田支行");
		type(a, R.id.cardNumber, "6225880212345678");
		click(a, R.id.btnIdentifying);
		// The code can only be read once an SMS to this phone exists.
		waitFor(() -> sms.lastMessage("13800000005") != null);
		type(a, R.id.editVerification, code());
		click(a, R.id.btnOk);
		// The confirmation dialog repeats the typed card number. Positive confirmation submits the
		// binding.
		assertEquals("请核对您的银行卡号：6225880212345678", shadowOf(dialog()).getMessage().toString());
		confirm();
		waitForToast("绑定成功");
		assertEquals("1", Utils.bind);
		// The next intent opens the info screen. The address joins province and city with 省 and 市,
		// so the picks 广东 and 深圳 read 广东省深圳市.
		Intent next = started(a);
		assertEquals(BindInfoActivity.class.getName(), next.getComponent().getClassName());
		BindInfoActivity info = launch(BindInfoActivity.class, next);
		waitFor(() -> text(info, R.id.tvcardnumber).equals("6225880212345678"));
		assertEquals("广东省深圳市", text(info, R.id.tvaddress));
		assertEquals("深圳福田支行", text(info, R.id.tvonbank));
	}

	@Test
	public void bindCardPickersNeedProvinceFirstAndCodeMustMatch() throws Exception {
		login("13800000005", "654321");
		WithdrawalsActivity a = launch(WithdrawalsActivity.class);
		// A city tap before any province raises a toast and opens no popup.
		assertEquals("请先选择省!", toastOnClick(a, R.id.editTextCity));
		assertNull(popup());
		pick(a, R.id.editProvince, 2);
		pick(a, R.id.editTextCity, 0);
		// Choosing another province clears the city picked before it, and the city list changes
		// with the province.
		pick(a, R.id.editProvince, 3);
		assertEquals("", text(a, R.id.editTextCity));
		assertEquals(List.of("杭州", "宁波", "温州"), pick(a, R.id.editTextCity, 0));
		PopupWindow cities = popup();
		// The picker is reopened and dismissed without a row. pick cannot be used here because it
		// taps a row.
		click(a, R.id.editProvince);
		waitFor(() -> popup() != cities && list(popup()).getAdapter() != null);
		popup().dismiss();
		assertEquals(7, pick(a, R.id.editBank, 0).size());
		type(a, R.id.editBankAddress, "杭州西湖支行");
		type(a, R.id.cardNumber, "6222020200998877665");
		// A code typed before any SMS was requested is refused.
		type(a, R.id.editVerification, "123456");
		assertEquals("验证码不正确！", toastOnClick(a, R.id.btnOk));
		click(a, R.id.btnIdentifying);
		waitFor(() -> sms.lastMessage("13800000005") != null);
		String code = code();
		// Changes only the last digit: a trailing 0 becomes 1 and any other digit becomes 0. For
		// example 482937 becomes 482930, so the code is wrong by one place.
		type(a, R.id.editVerification, code.substring(0, 5) + (code.charAt(5) == '0' ? 1 : 0));
		assertEquals("验证码不正确！", toastOnClick(a, R.id.btnOk));
		// A refused code must not reach the confirmation dialog.
		assertNull(dialog());
	}

	@Test
	public void bindInfoShowsMaskedCardAndLeadsToEditWithdrawAndUnbind() throws Exception {
		login("13800000001", "123456");
		BindInfoActivity a = bindInfo();
		// The phone is shown with its middle four digits masked: 13800000001 becomes 138****0001.
		assertEquals(List.of("zhangwei", "138****0001", "广东省广州市", "中国工商银行", "广州天河支行", "6222020200112233445"),
				List.of(text(a, R.id.tvusername), text(a, R.id.tvphone), text(a, R.id.tvaddress), text(a, R.id.tvbank),
						text(a, R.id.tvonbank), text(a, R.id.tvcardnumber)));
		click(a, R.id.updateBindInfo);
		// The edit form opens filled with the bound card's values.
		WithdrawalsActivity edit = launch(WithdrawalsActivity.class, started(a));
		assertEquals(List.of("广东", "广州", "中国工商银行", "广州天河支行", "6222020200112233445"),
				List.of(text(edit, R.id.editProvince), text(edit, R.id.editTextCity), text(edit, R.id.editBank),
						text(edit, R.id.editBankAddress), text(edit, R.id.cardNumber)));
		click(a, R.id.btnNext);
		Intent next = started(a);
		assertEquals(WithdrawActActivity.class.getName(), next.getComponent().getClassName());
		// The next step hands the card number to the withdrawal screen under "card_num".
		assertEquals("6222020200112233445", next.getStringExtra("card_num"));
		click(a, R.id.btnExit);
		// Unbinding needs confirmation. It empties Utils.bind and finishes the info screen.
		confirm();
		waitForToast("注销成功！");
		assertEquals("", Utils.bind);
		assertTrue(a.isFinishing());
	}

	@Test
	public void withdrawLowersBalanceRecordsItAndShowsSuccess() throws Exception {
		login("13800000001", "123456");
		BindInfoActivity info = bindInfo();
		click(info, R.id.btnNext);
		Intent extras = started(info);
		WithdrawActActivity a = launch(WithdrawActActivity.class, extras);
		// This account starts with a balance of 1000.00, a fee of 2 and an upper limit of 50000.
		waitFor(() -> text(a, R.id.remain).equals("1000.00"));
		assertEquals("2", text(a, R.id.fee));
		assertEquals("50000", text(a, R.id.uplimit));
		type(a, R.id.editSum, "100");
		click(a, R.id.btnOK);
		// The success screen is only launched once the withdrawal has started it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		SuccesActivity done = launch(SuccesActivity.class, started(a));
		assertEquals(List.of("100", "张伟", "6222020200112233445"),
				List.of(text(done, R.id.money), text(done, R.id.holder), text(done, R.id.card_id)));
		click(done, R.id.btnOk);
		assertTrue(done.isFinishing());
		WithdrawActActivity again = launch(WithdrawActActivity.class, extras);
		// 1000.00 minus the 100 withdrawn and the fee of 2 gives 898.00.
		waitFor(() -> text(again, R.id.remain).equals("898.00"));
		WithdrawalSrecordActivity records = launch(WithdrawalSrecordActivity.class);
		ListView list = ((PullToRefreshListView) records.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The new record is expected at position 1 of the four-entry list.
		waitFor(() -> list.getCount() == 4);
		assertEquals("100.00", ((Map<?, ?>) list.getItemAtPosition(1)).get("money"));
	}

	@Test
	public void withdrawRefusesBadAmountsAndCleansThemUp() throws Exception {
		login("13800000001", "123456");
		WithdrawActActivity a = launch(WithdrawActActivity.class);
		waitFor(() -> text(a, R.id.remain).equals("1000.00"));
		// The checks refuse an empty amount, zero, more than the balance, and a bare dot.
		assertEquals("请输入正确的提现金额！", toastOnClick(a, R.id.btnOK));
		type(a, R.id.editSum, "0");
		assertEquals("请输入正确的提现金额！", toastOnClick(a, R.id.btnOK));
		type(a, R.id.editSum, "2000");
		assertEquals("余额不足！", toastOnClick(a, R.id.btnOK));
		type(a, R.id.editSum, ".");
		assertEquals("请输入正确的提现金额！", toastOnClick(a, R.id.btnOK));
		type(a, R.id.editSum, ".5");
		// The field's text is rewritten: a leading dot gains a 0, and a leading zero before a
		// digit is dropped.
		assertEquals("0.5", text(a, R.id.editSum));
		type(a, R.id.editSum, "05");
		assertEquals("5", text(a, R.id.editSum));
	}

	@Test
	public void itemListShowsFiveItemsUntilMoreIsClicked() {
		// A bare activity hosts the list view, so none of the app's screens are needed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> items = List.of("工商银行", "农业银行", "中国银行", "建设银行", "交通银行", "招商银行", "邮政储蓄");
		w list = new w(activity, "支持的银行", items.toArray(new String[0]));
		activity.setContentView(list);
		// The expected visible texts at first: the title, the first five of the seven names, and
		// the more label.
		List<String> shown = new ArrayList<>(List.of("支持的银行"));
		shown.addAll(items.subList(0, 5));
		shown.add("更多");
		assertEquals(shown, texts(list, new ArrayList<>()));
		withText(list, "更多").performClick();
		// After the more label is clicked, the expected texts are the title and all seven names.
		shown = new ArrayList<>(List.of("支持的银行"));
		shown.addAll(items);
		assertEquals(shown, texts(list, new ArrayList<>()));
	}
}
