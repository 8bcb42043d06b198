/*
 * Robolectric tests of the account screens against the backend that AppTest starts. They cover
 * login gating of the home buttons, the withdraw entry chosen by each user's verification state,
 * recharge with amount cleaning and the pay page, paged record lists under pull up and pull down,
 * notices, and the about page. They also check how screens end their progress when calls fail.
 * Async tasks run inline, and replies are awaited by idling the main looper. Helpers pull lists
 * with synthetic drags, read rows by scrolling them into view, and call backend routes directly to
 * add records.
 */
package com.garvifen.ca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvifen.ca.activity.BindInfoActivity;
import com.garvifen.ca.activity.HomeActivity;
import com.garvifen.ca.activity.LoginActivity;
import com.garvifen.ca.activity.MoreAboutActivity;
import com.garvifen.ca.activity.MyRechangeActivity;
import com.garvifen.ca.activity.MyUserActivity;
import com.garvifen.ca.activity.NoticeItemActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.activity.RechargeActivity;
import com.garvifen.ca.activity.ShowNoticeActivity;
import com.garvifen.ca.activity.ValidateNameActivity;
import com.garvifen.ca.activity.WithdrawalSrecordActivity;
import com.garvifen.ca.activity.WithdrawalsActivity;
import com.garvifen.ca.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits fresh servers, reset Utils fields and the looper helpers from AppTest for every test.
 */
public class AccountTest extends AppTest {

	@Before
	public void runAsyncTasksOnLooper() {
		// Each AsyncTask's background work runs immediately on the calling thread, so its result
		// reaches the looper without a real executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void homeButtonsNeedLoginThenMyAccountShowsUserAndRecordLinks() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		click(home, R.id.imageButton1);
		// Before login, the account button opens the login screen instead.
		assertOpens(LoginActivity.class, started(home));
		login("13800000001", "123456");
		click(home, R.id.imageButton2);
		assertOpens(RechargeActivity.class, started(home));
		click(home, R.id.imageButton1);
		// The account screen is launched with the intent that home started, so it receives the
		// same extras.
		MyUserActivity me = launch(MyUserActivity.class, started(home));
		// The name is filled by a server reply, so the test waits for it before checking balance
		// and points.
		waitFor(() -> text(me, R.id.userName).equals("zhangwei"));
		assertEquals("1000.00", text(me, R.id.userRemain));
		assertEquals("8800", text(me, R.id.userIntegral));
		click(me, R.id.btnWithdrawalSrecord);
		assertOpens(WithdrawalSrecordActivity.class, started(me));
		click(me, R.id.btnMyRechangeSrecord);
		assertOpens(MyRechangeActivity.class, started(me));
	}

	@Test
	public void withdrawEntryFollowsAuthStatus() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		// Each user below has a different verification state on the backend, and each state leads
		// to a different screen, dialog or toast.
		relogin("13800000001", "123456");
		click(home, R.id.imageButton3);
		// nextStarted waits here because the choice is made only after a server reply.
		assertOpens(BindInfoActivity.class, nextStarted(home));
		relogin("13800000005", "654321");
		click(home, R.id.imageButton3);
		assertOpens(WithdrawalsActivity.class, nextStarted(home));

		relogin("13800000003", "123456");
		// Passing null means any shown dialog counts as the new one.
		AlertDialog rejected = tapForDialog(home, null);
		assertEquals("非常抱歉，您的实名认证没有通过，失败原因：身份证照片不清晰，请重新上传，是否重新认证？",
				shadowOf(rejected).getMessage().toString());
		relogin("13800000002", "123456");
		// Passing the earlier dialog makes the wait end only when a different dialog appears.
		AlertDialog never = tapForDialog(home, rejected);
		assertTrue(shadowOf(never).getMessage().toString().contains("您还没有实名认证"));
		never.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertOpens(ValidateNameActivity.class, nextStarted(home));

		relogin("13800000004", "123456");
		click(home, R.id.imageButton3);
		waitForToast("实名认证审核中，请耐心等待");
		Utils.uid = 99; // no such user: the backend answers flag 0
		click(home, R.id.imageButton3);
		waitForToast("用户不存在");
		// Neither the pending case nor the unknown-user case starts a screen.
		assertNull(started(home));
	}

	@Test
	public void rechargeShowsRateAndNoticeAndOrderOpensPayPageThenShowsUnpaid() throws Exception {
		login("13800000001", "123456");
		RechargeActivity pay = launch(RechargeActivity.class);
		// The rate and the latest notice come from separate replies, so the test waits for both.
		waitFor(() -> text(pay, R.id.myRate).equals("0.49%") && text(pay, R.id.title).equals("新版本发布"));
		assertEquals("2015-06-18 17:00:00", text(pay, R.id.add_time));
		click(pay, R.id.notice);
		Intent notice = started(pay);
		assertOpens(NoticeItemActivity.class, notice);
		// The notice id is passed as a string extra.
		assertEquals("13", notice.getStringExtra("notice_id"));

		type(pay, R.id.amount, "120");
		click(pay, R.id.pay_btn);
		Intent page = nextStarted(pay);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The pay page opens as a view intent whose URL carries the new order number after
		// "order=".
		assertTrue(page.getDataString().startsWith(backend.url() + "pay?order="));

		MyRechangeActivity records = launch(MyRechangeActivity.class);
		ListView list = list(records);
		// Subtracting 1 drops the list header, leaving 4 adapter rows.
		waitFor(() -> list.getCount() - 1 == 4);
		layout();
		// The order number is the text after the first '=' in the pay URL, and the new order is
		// row 0.
		assertEquals(page.getDataString().substring(page.getDataString().indexOf('=') + 1), row(list, 0, R.id.order_num));
		assertEquals("120.00", row(list, 0, R.id.money));
		assertEquals("交易失败", row(list, 0, R.id.state));
	}

	@Test
	public void rechargeCleansAmountAndRefusesBlankOrZero() throws Exception {
		login("13800000001", "123456");
		RechargeActivity pay = launch(RechargeActivity.class);
		waitFor(() -> text(pay, R.id.myRate).equals("0.49%"));
		// Toasts shown so far are counted, to prove later that the refusals add none.
		int toasts = ShadowToast.shownToastCount();
		// Typing cleans the amount as it changes: ".5" becomes "0.5", "05" becomes "5", and "0.5"
		// stays as it is.
		type(pay, R.id.amount, ".5");
		assertEquals("0.5", text(pay, R.id.amount));
		type(pay, R.id.amount, "05");
		assertEquals("5", text(pay, R.id.amount));
		type(pay, R.id.amount, "0.5");
		assertEquals("0.5", text(pay, R.id.amount));
		for (String amount : new String[] { "", " ", "0" }) {
			type(pay, R.id.amount, amount);
			click(pay, R.id.pay_btn);
		}
		// settle lets any late reply arrive before the test checks that nothing was started.
		settle();
		assertNull(started(pay));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void rechargeRecordsPageByTenAndRefresh() throws Exception {
		login("13800000001", "123456");
		// Nine more recharges are added through direct backend calls, so the user has more than
		// one page of ten.
		for (int i = 1; i <= 9; i++) {
			call("Deal/rechange_yb?uid=1&money=" + i);
		}
		MyRechangeActivity records = launch(MyRechangeActivity.class);
		PullToRefreshListView pull = records.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() - 1 == 10);
		// A pull up loads the next page; 12 rows means two more arrived.
		pull(pull, false);
		assertEquals(12, list.getCount() - 1);
		assertEquals("201506011030001", row(list, 11, R.id.order_num));
		assertEquals("交易成功", row(list, 11, R.id.state));
		pull(pull, false);
		// A pull past the last page shows a toast and adds no rows.
		assertEquals("没有充值记录了！", toast());
		assertEquals(12, list.getCount() - 1);
		pull(pull, true);
		// A pull down reloads from the first page, so the list drops back to ten rows.
		assertEquals(10, list.getCount() - 1);
	}

	@Test
	public void withdrawalRecordsRefreshAndStopAfterShortReply() throws Exception {
		login("13800000001", "123456");
		WithdrawalSrecordActivity records = launch(WithdrawalSrecordActivity.class);
		PullToRefreshListView pull = records.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() - 1 == 2);
		layout();
		assertEquals("201506121110002", row(list, 0, R.id.order_num));
		assertEquals("100.00", row(list, 0, R.id.money));
		// Two rows fill less than a page, so a pull up reports that there are no more records.
		pull(pull, false);
		assertEquals("没有提现记录了！", toast());
		// The new withdrawal shows only after a pull down, and it appears in row 0.
		call("Deal/withdrawAct?uid=1&sum=10");
		pull(pull, true);
		assertEquals(3, list.getCount() - 1);
		assertEquals("10.00", row(list, 0, R.id.money));
	}

	@Test
	public void emptyRecordListsEndTheirPullAndThenListNewRecords() throws Exception {
		// This user starts with no records. The empty first load shows a toast and must still end
		// its pull, so later pull downs can list the new rows.
		login("13800000005", "654321");
		MyRechangeActivity recharges = launch(MyRechangeActivity.class);
		waitForToast("没有充值记录!");
		pull(recharges.findViewById(R.id.pull_refresh_list), true);
		call("Deal/rechange_yb?uid=5&money=5");
		pull(recharges.findViewById(R.id.pull_refresh_list), true);
		assertEquals(1, list(recharges).getCount() - 1);
		call("Index/bind?uid=5&province=3&city=301&bank=x&card_num=6222000011112222");
		WithdrawalSrecordActivity withdrawals = launch(WithdrawalSrecordActivity.class);
		waitForToast("没有提现记录!");
		pull(withdrawals.findViewById(R.id.pull_refresh_list), true);
		call("Deal/withdrawAct?uid=5&sum=10");
		pull(withdrawals.findViewById(R.id.pull_refresh_list), true);
		assertEquals(1, list(withdrawals).getCount() - 1);
	}

	@Test
	public void recordListsAndNoticesEndAFailedPullAndThenLoadMore() throws Exception {
		login("13800000001", "123456");
		for (int i = 1; i <= 9; i++) {
			call("Deal/rechange_yb?uid=1&money=" + i);
			call("Deal/withdrawAct?uid=1&sum=" + i);
		}
		MyRechangeActivity records = launch(MyRechangeActivity.class);
		// After a failed pull up, the list has grown from 10 to 12 rows, so the next pull still
		// loads page two.
		failedPullUpThenMore(records, 10, 12);
		Utils.uid = 99; // no such user: the backend answers flag 0
		// A flag-0 reply to a pull down must show its message as a toast.
		pull(records.findViewById(R.id.pull_refresh_list), true);
		assertEquals("用户不存在", toast());
		Utils.uid = 1;
		String server = Utils.SERVER_URL;
		Utils.SERVER_URL = server + "index.php/Index/about/x/"; // a reply without myRechange
		pull(records.findViewById(R.id.pull_refresh_list), true);
		Utils.SERVER_URL = server;
		// Even a reply the screen cannot use must dismiss the progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		failedPullUpThenMore(launch(WithdrawalSrecordActivity.class), 10, 11);
		failedPullUpThenMore(launch(ShowNoticeActivity.class), 10, 13);
	}

	@Test
	public void noticesOpenTheTappedOneAndLoadTheRest() throws Exception {
		ShowNoticeActivity notices = launch(ShowNoticeActivity.class);
		PullToRefreshListView pull = notices.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getCount() - 1 == 10);
		layout();
		// Position 3 is the third notice after the header; the checks below expect notice 11.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		NoticeItemActivity item = launch(NoticeItemActivity.class, started(notices));
		assertEquals("邀请好友得积分", text(item, R.id.title));
		assertEquals("2015-06-01 10:00:00", text(item, R.id.add_time));
		WebView web = item.findViewById(R.id.webView);
		// The notice body loads from the context route with the notice id appended.
		assertEquals(backend.url() + "index.php/Index/context/notice_id/11", shadowOf(web).getLastLoadedUrl());

		pull(pull, false);
		// The next page adds three notices.
		assertEquals(13, list.getCount() - 1);
		assertEquals("币需在线正式上线", row(list, 12, R.id.title));
		pull(pull, false);
		assertEquals("没有新闻了！", toast());
		assertEquals(13, list.getCount() - 1);
	}

	@Test
	public void aboutShowsInviteCodeAndOpensQqPhoneAndLink() throws Exception {
		login("13800000001", "123456");
		MoreAboutActivity about = launch(MoreAboutActivity.class);
		// The invite code comes from the login reply and is shown after a fixed prefix.
		assertEquals("我的邀请码ZW8K2M", text(about, R.id.salf));
		waitFor(() -> text(about, R.id.phone).equals("400-800-1234"));
		click(about, R.id.qq);
		// The chat launch fails on the test host and shows its error as a toast.
		assertEquals("start WPA conversation failed. error:-1", toast());
		click(about, R.id.phone);
		Intent call = started(about);
		// The phone text becomes a tel: URI on a call intent.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1234", call.getDataString());
		click(about, R.id.link);
		Intent link = started(about);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(text(about, R.id.link), link.getDataString());
	}

	@Test
	public void aboutAndMyAccountEndTheirProgressWhenTheServerFails() throws Exception {
		login("13800000001", "123456");
		// a picture: a 200 reply that the about call's JSON parser doesn't take
		Utils.SERVER_URL = backend.url() + "files/ad1.png?";
		launch(MoreAboutActivity.class);
		// The unparsable reply must still close the about screen's progress dialog.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Once the backend is stopped, the account screen's request fails and must show the
		// network toast.
		backend.stop();
		launch(MyUserActivity.class);
		waitForToast("网络连接失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static void assertOpens(Class<? extends Activity> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	private static void relogin(String phone, String password) throws InterruptedException {
		// uid is cleared first because login waits for uid to differ from -1; otherwise that wait
		// would pass at once with the previous user still set.
		Utils.uid = -1;
		login(phone, password);
	}

	private static Intent nextStarted(Activity activity) throws InterruptedException {
		// The started intent is peeked without being consumed, then started() takes it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return started(activity);
	}

	private static AlertDialog tapForDialog(HomeActivity home, AlertDialog previous) throws InterruptedException {
		click(home, R.id.imageButton3);
		// Dialogs are compared by identity with the previous one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Text in the given adapter row (list position row + 1, after the header). */
	private static String row(ListView list, int row, int id) {
		// Row r is list position r+1 because of the header. Selecting it scrolls it into view, so
		// getChildAt can reach it.
		list.setSelection(row + 1);
		layout();
		// Child indices count from the first visible position, not from the top of the list.
		View view = list.getChildAt(row + 1 - list.getFirstVisiblePosition());
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Pulls down (or up, from the last row) and waits until the refresh is complete. */
	private static void pull(PullToRefreshListView view, boolean down) throws InterruptedException {
		ListView list = view.getRefreshableView();
		if (!down) {
			// For a pull up, the last row is selected so the list sits at its end.
			list.setSelection(list.getCount() - 1);
		}
		layout();
		// Scrolls up, at most 100 steps, so a pull down starts with the list at its top.
		for (int i = 0; down && list.getFirstVisiblePosition() > 0 && i < 100; i++) {
			list.scrollListBy(-50);
			layout();
		}
		// A pull down drags from 100 to 300; a pull up drags from 300 to 100.
		drag(view, down ? 100 : 300, down ? 300 : 100);
		// The refresh counts as done once the header is not shown and the view's second child is
		// gone.
		waitFor(() -> !view.isHeaderShown() && view.getChildAt(1).getVisibility() == View.GONE);
		layout();
	}

	/** A pull up that the network fails ends, and the next one loads the rows it asked for. */
	private static void failedPullUpThenMore(Activity activity, int rows, int more) throws Exception {
		PullToRefreshListView pull = activity.findViewById(R.id.pull_refresh_list);
		waitFor(() -> list(activity).getCount() - 1 == rows);
		String server = Utils.SERVER_URL;
		Utils.SERVER_URL = server + "gone/"; // every call answers 404
		pull(pull, false);
		assertEquals("网络连接失败", toast());
		// The server address is restored before the retry, so the next pull reaches the working
		// routes.
		Utils.SERVER_URL = server;
		pull(pull, false);
		assertEquals(more, list(activity).getCount() - 1);
	}

	/** Calls the stand-in backend directly, to give a user more records than the data file has. */
	private void call(String route) throws Exception {
		// The whole reply is read, so the request has completed before the test goes on.
		try (InputStream in = new URL(backend.url() + "index.php/" + route).openStream()) {
			in.readAllBytes();
		}
	}
}
