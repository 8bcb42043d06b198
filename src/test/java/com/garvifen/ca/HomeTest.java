/*
 * Robolectric tests for the home screen. They cover the auto-advancing banner and its lifecycle,
 * the bottom tabs, the ranking list's refresh and load-more, sharing, the more-menu popup, login
 * gating of the home buttons, the offline notice, the back-key prompt, the activity exit list, and
 * the update download. Timers and replies are posted to the main looper, so the helpers run that
 * looper directly. menu opens the popup and taps one item. pullUp and pullDown scroll the list
 * first and then drag it. ranking switches on touch mode before launch. Logged-in state is the
 * static Utils session, set by login and asserted through Utils.uid.
 */
package com.garvifen.ca;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garvifen.ca.activity.BaseActivity;
import com.garvifen.ca.activity.HomeActivity;
import com.garvifen.ca.activity.LoginActivity;
import com.garvifen.ca.activity.MoreAboutActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.activity.ShowNoticeActivity;
import com.garvifen.ca.activity.UpdatePasswordActivity;
import com.garvifen.ca.fragment.FragmentFirst;
import com.garvifen.ca.fragment.FragmentMall;
import com.garvifen.ca.fragment.FragmentRanking;
import com.garvifen.ca.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
	/**
	 * Captions in page order, so CAPTIONS[page] is the title expected while that page is current.
	 */
	private static final String[] CAPTIONS = { "刷卡收款 积分到手", "邀请好友 一起赚积分", "积分商城 好礼兑换", "提现快捷 当日到账", "新版本上线" };
	/**
	 * Dot views in page order. Only the current page's dot has the focused drawable.
	 */
	private static final int[] DOTS = { R.id.dot_0, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4 };

	@Test
	public void launchShowsBannerWithAdPhotosThatAdvances() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		assertTrue(fragment(home) instanceof FragmentFirst);
		ViewPager vp = (ViewPager) home.findViewById(R.id.vp);
		assertEquals(5, vp.getAdapter().getCount());
		// Every pager child must have a drawable, and at least one child must exist, so an empty
		// pager cannot pass.
		waitFor(() -> {
			for (int i = 0; i < vp.getChildCount(); i++) {
				if (((ImageView) vp.getChildAt(i)).getDrawable() == null) {
					return false;
				}
			}
			return vp.getChildCount() > 0;
		});
		int before = vp.getCurrentItem();
		waitFor(() -> vp.getCurrentItem() != before);
		int page = vp.getCurrentItem();
		// Pages wrap: from page 4 the next page is (4 + 1) % 5 = 0.
		assertEquals((before + 1) % 5, page);
		assertEquals(CAPTIONS[page], text(home, R.id.title));
		for (int i = 0; i < 5; i++) {
			assertEquals(i == page ? R.drawable.dot_focused : R.drawable.dot_normal, dot(home, DOTS[i]));
		}
		// No alert dialog appeared during this launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bannerKeepsItsPaceWhenHomeStartsAgainAndStopsWithIt() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ViewPager vp = (ViewPager) home.get().findViewById(R.id.vp);
		advances(vp, 1500);
		// back from another screen half a slide later: still one slide every 3 s
		home.pause().stop().restart().start().resume();
		// In 4000 ms at one slide per 3 s, exactly one change is expected. Two changes would mean
		// the restart sped up the pace.
		assertEquals(1, advances(vp, 4000));
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Any uncaught throw after destroy, on any thread, is recorded here and asserted after the
		// handler is restored.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			home.pause().stop().destroy();
			// Runs the looper for a further 2500 ms after destroy, where more banner ticks would
			// fall.
			advances(vp, 2500);
		} finally {
			// Restored in finally so the rest of the run keeps the original handler even when this
			// block throws.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertNull(crash[0]);
	}

	@Test
	public void tabsShowMallPageAndRankingNeedsLogin() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		click(home, R.id.mall);
		idle();
		assertTrue(fragment(home) instanceof FragmentMall);
		WebView web = (WebView) home.findViewById(R.id.webView);
		// The mall tab loads the backend's mall page into the web view.
		assertEquals(backend.url() + "index.php/Index/mall", shadowOf(web).getLastLoadedUrl());
		click(home, R.id.ranking);
		idle();
		assertStarted(home, LoginActivity.class);
		// A ranking tap without a login opens login and leaves the mall tab showing.
		assertTrue(fragment(home) instanceof FragmentMall);
		// home and away again before the ad photos' reply is in
		click(home, R.id.first);
		// Runs the fragment switch now, so the instanceof check sees it.
		home.getFragmentManager().executePendingTransactions();
		assertTrue(fragment(home) instanceof FragmentFirst);
		click(home, R.id.mall);
		home.getFragmentManager().executePendingTransactions();
		// Lets the late ad-photo reply land. The mall tab must still be showing afterwards.
		settle();
		assertTrue(fragment(home) instanceof FragmentMall);
	}

	@Test
	public void rankingShowsMyRowAndPullsRefreshAndMore() throws Exception {
		login("13800000001", "123456");
		HomeActivity home = ranking();
		// The logged-in user's own row shows the name and points.
		assertEquals("zhangwei", text(home, R.id.tvName));
		assertEquals("8800", text(home, R.id.tvIntegral));
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// The first page has 10 rows, and one pull up brings the count to 14.
		assertEquals(10, rows(list));
		pullUp(pull);
		waitFor(() -> rows(list) == 14 && !loading(pull));
		// getItemAtPosition counts header views, unlike rows.
		assertEquals("lina", ((Map<?, ?>) list.getItemAtPosition(14)).get("name"));
		pullDown(pull);
		// Pulling down reloads the first page only, so the count drops back to 10.
		waitFor(() -> rows(list) == 10);
	}

	@Test
	public void rankingPullUpAfterShortReplyAsksNothing() throws Exception {
		login("13800000001", "123456");
		HomeActivity home = ranking();
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		pullUp(pull);
		waitFor(() -> rows(list) == 14 && !loading(pull));
		// a new reply would fill my rank in again
		type(home, R.id.tvRanking, "");
		// The previous load returned 4 rows, fewer than a full page of 10. A pull up now is
		// expected to send no request: no loading footer, no rank refill and still 14 rows.
		pullUp(pull);
		settle();
		assertFalse(loading(pull));
		assertEquals("", text(home, R.id.tvRanking));
		assertEquals(14, rows(list));
		pullDown(pull);
		// Pulling down still asks the server, which refills the rank with 2.
		waitFor(() -> rows(list) == 10 && text(home, R.id.tvRanking).equals("2"));
	}

	@Test
	public void shareFromHomeButtonAndMenuCarriesInviteCodeAndLink() throws Exception {
		login("13800000001", "123456");
		HomeActivity home = launch(HomeActivity.class);
		// The button and the menu item must both share the invite code, which matches Utils.salt
		// after this login, and the download link.
		click(home, R.id.imageButton4);
		assertShare();
		menu(home, R.id.textView2);
		assertShare();
	}

	@Test
	public void moreMenuOpensScreensAndLogsOut() throws Exception {
		login("13800000001", "123456");
		HomeActivity home = launch(HomeActivity.class);
		PopupWindow popup = menu(home, R.id.textView1);
		assertStarted(home, MoreAboutActivity.class);
		// Tapping an item also dismisses the popup.
		assertFalse(popup.isShowing());
		menu(home, R.id.textView3);
		assertStarted(home, ShowNoticeActivity.class);
		menu(home, R.id.textView4);
		assertStarted(home, UpdatePasswordActivity.class);
		menu(home, R.id.textView6);
		assertStarted(home, LoginActivity.class);
		menu(home, R.id.textView7);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要注销吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming logout resets Utils.uid to -1.
		assertEquals(-1, Utils.uid);
		assertEquals("注销成功！", toast());
	}

	@Test
	public void homeButtonsNeedLoginAndLogOutWaitsForConfirmation() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		// Each of the four home buttons opens login while logged out.
		for (int id : new int[] { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4 }) {
			click(home, id);
			assertStarted(home, LoginActivity.class);
		}
		login("13800000001", "123456");
		menu(home, R.id.textView7);
		// The negative button keeps the session, so Utils.uid stays 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, Utils.uid);
		menu(home, R.id.textView7);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After a confirmed logout, the first button is gated again.
		click(home, R.id.imageButton1);
		assertStarted(home, LoginActivity.class);
	}

	@Test
	public void withoutNetworkHomeSaysNetworkNotConnected() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity home = launch(HomeActivity.class);
		assertEquals("网络未连接", toast());
		settle();
		// With no banner reply, the title stays at its default text rather than a caption.
		assertEquals("币需在线强势上线、全国支付新潮流", text(home, R.id.title));
	}

	@Test
	public void backKeyShowsExitPromptThatCancels() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The prompt's message is the layout_body string. The negative button closes it and leaves
		// home running.
		assertEquals(home.getString(R.string.layout_body), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(prompt.isShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void aDestroyedScreenLeavesTheExitList() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// BaseActivity.allActivity gains a screen when it is created and loses it when it is
		// destroyed.
		assertTrue(BaseActivity.allActivity.contains(login.get()));
		login.pause().stop().destroy();
		assertFalse(BaseActivity.allActivity.contains(login.get()));
	}

	@Test
	public void newerVersionPromptsDownloadsAndInstalls() throws Exception {
		// The backend reports version 2, which makes home show the update prompt checked below.
		backend.setVersion(2);
		HomeActivity home = launch(HomeActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.soft_update_title), shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar progress = (ProgressBar) download.findViewById(R.id.update_progress);
		Intent[] install = new Intent[1];
		// Once found, the install intent is kept in install[0], so later polls of the condition do
		// not call started again.
		waitFor(() -> install[0] != null || (install[0] = started(home)) != null);
		assertEquals(100, progress.getProgress());
		// When the download finishes, the bar is at 100, the dialog has closed, and an install
		// intent with the package-archive type has been started.
		assertFalse(download.isShowing());
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
	}

	/** Slide changes seen while the looper runs for ms of real time (the banner's timer runs on it). */
	private static int advances(ViewPager vp, long ms) throws InterruptedException {
		// Runs the looper in 50 ms steps with a 10 ms real sleep between them. A change seen
		// between two steps counts once, so two advances within one step count as one.
		int n = 0, item = vp.getCurrentItem();
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			n += vp.getCurrentItem() != item ? 1 : 0;
			item = vp.getCurrentItem();
		}
		return n;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment fragment(HomeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.fg_rightFragment);
	}

	private static int dot(HomeActivity home, int id) {
		// Reads which drawable resource the dot's background was made from.
		return shadowOf(home.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static void assertStarted(HomeActivity home, Class<?> type) {
		assertEquals(type.getName(), started(home).getComponent().getClassName());
	}

	private static PopupWindow menu(HomeActivity home, int item) {
		click(home, R.id.more);
		// The latest popup must be the newly shown menu before one of its items is tapped.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		return popup;
	}

	private void assertShare() {
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("ZW8K2M") && text.contains(backend.url() + "index.php/Index/download"));
	}

	private static HomeActivity ranking() throws InterruptedException {
		// a pulling finger puts the screen in touch mode, where setSelection(0) can reach the header row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		HomeActivity home = launch(HomeActivity.class);
		click(home, R.id.ranking);
		idle();
		assertTrue(fragment(home) instanceof FragmentRanking);
		// A rank of 2 shows the reply has been applied. The idle after it lets the list update
		// before the caller reads it.
		waitFor(() -> text(home, R.id.tvRanking).equals("2"));
		idle();
		return home;
	}

	private static int rows(ListView list) {
		// Header views are left out, so rows counts data rows only.
		return list.getCount() - list.getHeaderViewsCount();
	}

	/** The "正在加载..." footer of a pull up is showing. */
	private static boolean loading(PullToRefreshListView pull) {
		return pull.getChildAt(1).getVisibility() == View.VISIBLE;
	}

	private static void pullDown(PullToRefreshListView pull) throws InterruptedException {
		// pullDown shows the top row and then drags from y 100 to y 300. pullUp shows the last row
		// and drags from 300 to 100.
		scrollTo(pull, 0);
		drag(pull, 100, 300);
	}

	private static void pullUp(PullToRefreshListView pull) throws InterruptedException {
		scrollTo(pull, pull.getRefreshableView().getCount() - 1);
		drag(pull, 300, 100);
	}

	// the list refresh after a reply may come late and undo the scroll, so scroll until the row shows
	private static void scrollTo(PullToRefreshListView pull, int position) throws InterruptedException {
		ListView list = pull.getRefreshableView();
		waitFor(() -> {
			// The selection is set again on every poll. The check passes once the target position
			// lies within the visible range.
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition();
		});
	}
}
