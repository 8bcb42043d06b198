/*
 * Robolectric tests for the login, register, forgotten-password and change-password screens. A
 * login-style button's background, login_gray or login, shows whether the form counts as complete.
 * The tests cover the phone pattern, SMS codes read from the sms helper, the 60-second wait on the
 * code button, server refusals, a stopped server, passwords kept out of the log, and a reply that
 * is not JSON. The form helpers fill a screen and type in the code sent to its phone. tick
 * advances the main looper one second at a time. The session lives in the static Utils fields.
 * Some tests change Utils.SERVER_URL or stop the backend.
 */
package com.garvifen.ca;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garvifen.ca.activity.ForgetPasswordActivity;
import com.garvifen.ca.activity.LoginActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.activity.RegisterActivity;
import com.garvifen.ca.activity.UpdatePasswordActivity;
import com.garvifen.ca.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	private static int bg(Activity activity, int id) {
		// Tells the enabled login drawable from the gray one by the resource the background was
		// made from.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private String code(String phone) throws InterruptedException {
		waitFor(() -> sms.lastMessage(phone) != null);
		String message = sms.lastMessage(phone);
		// The whole message must be text followed by exactly six digits. The last six characters
		// are returned as a string, so a code such as 042917 keeps its leading zero.
		assertTrue(message, message.matches("的验证码为：\\d{6}"));
		return message.substring(message.length() - 6);
	}

	/** The register form, as the intent opens it, filled in for 13900000077 with its SMS code. */
	private RegisterActivity registerForm(Intent intent) throws InterruptedException {
		// The intent may be null when the form is opened directly, as the non-JSON test does.
		RegisterActivity register = launch(RegisterActivity.class, intent);
		type(register, R.id.userName, "newuser");
		type(register, R.id.editPhone, "13900000077");
		type(register, R.id.editPwd, "pass77");
		// The field with id "id" takes the repeated password: the same value enables the button,
		// and a different one greys it.
		type(register, R.id.id, "pass77");
		click(register, R.id.btnIdentifying);
		type(register, R.id.editVerification, code("13900000077"));
		return register;
	}

	/** The forgotten-password form, as the intent opens it, filled in for lina with her SMS code. */
	private ForgetPasswordActivity forgetForm(Intent intent) throws InterruptedException {
		ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class, intent);
		type(forget, R.id.userName, "lina");
		type(forget, R.id.editPhone, "13800000002");
		type(forget, R.id.editPwd, "newpw2");
		type(forget, R.id.editPwd2, "newpw2");
		click(forget, R.id.btnIdentifying);
		type(forget, R.id.editVerification, code("13800000002"));
		return forget;
	}

	/** The change-password form filled in for 13800000001: 123456 becomes abc789. */
	private static UpdatePasswordActivity updateForm() {
		UpdatePasswordActivity update = launch(UpdatePasswordActivity.class);
		type(update, R.id.editPhone, "13800000001");
		type(update, R.id.editPwd, "123456");
		type(update, R.id.editNewPwd, "abc789");
		type(update, R.id.editNewPwd2, "abc789");
		return update;
	}

	/**
	 * One-second steps let the countdown label be checked after any whole number of seconds.
	 */
	private static void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void loginSetsTheSessionAndRemembersThePhone() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		// The button stays gray until both the phone and the password are filled.
		assertEquals(R.drawable.login_gray, bg(login, R.id.btnLogin));
		type(login, R.id.editUser, "13800000001");
		assertEquals(R.drawable.login_gray, bg(login, R.id.btnLogin));
		type(login, R.id.editPhone, "123456");
		assertEquals(R.drawable.login, bg(login, R.id.btnLogin));
		click(login, R.id.btnLogin);
		waitForToast("登陆成功");
		assertEquals(1, Utils.uid);
		// After logging in, the seeded account's session holds uid 1, bind "1", the invite salt
		// and the phone.
		assertEquals("1", Utils.bind);
		assertEquals("ZW8K2M", Utils.salt);
		assertEquals("13800000001", Utils.mobile);
		assertTrue(login.isFinishing());
		// A fresh login screen fills in the last phone that logged in.
		assertEquals("13800000001", text(launch(LoginActivity.class), R.id.editUser));
	}

	@Test
	public void registerWithTheSmsCodeThenLogIn() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		click(controller.get(), R.id.btnRegister);
		RegisterActivity register = registerForm(started(controller.get()));
		click(register, R.id.btnRegister);
		waitForToast("注册成功");
		Intent back = started(register);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// Hands the returned intent to the open login screen, which fills the phone and password
		// from it.
		controller.newIntent(back);
		LoginActivity login = controller.get();
		assertEquals("13900000077", text(login, R.id.editUser));
		assertEquals("pass77", text(login, R.id.editPhone));
		click(login, R.id.btnLogin);
		waitFor(() -> Utils.uid != -1);
		// The new account gets id 15.
		assertEquals(15, Utils.uid);
		assertEquals("13900000077", Utils.mobile);
	}

	@Test
	public void resetTheForgottenPasswordThenLogIn() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		click(controller.get(), R.id.forgetPwd);
		ForgetPasswordActivity forget = forgetForm(started(controller.get()));
		click(forget, R.id.btnRegister);
		waitForToast("密码重置成功");
		controller.newIntent(started(forget));
		assertEquals("13800000002", text(controller.get(), R.id.editUser));
		assertEquals("newpw2", text(controller.get(), R.id.editPhone));
		click(controller.get(), R.id.btnLogin);
		waitFor(() -> Utils.uid != -1);
		assertEquals(2, Utils.uid);
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		login("13800000001", "123456");
		UpdatePasswordActivity update = updateForm();
		assertEquals(R.drawable.login, bg(update, R.id.btnUpdate));
		click(update, R.id.btnUpdate);
		waitForToast("密码修改成功");
		assertTrue(update.isFinishing());
		// Clearing the uid makes the screen logged out before the old password is tried.
		Utils.uid = -1;
		LoginActivity old = launch(LoginActivity.class);
		type(old, R.id.editUser, "13800000001");
		type(old, R.id.editPhone, "123456");
		click(old, R.id.btnLogin);
		waitForToast("用户名或密码错误");
		assertEquals(-1, Utils.uid);
		login("13800000001", "abc789");
		assertEquals(1, Utils.uid);
	}

	@Test
	public void phonePatternAndFieldsGateTheButtons() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.editPhone, "123456");
		// The refused numbers: second digit 2, ten digits, twelve digits, and prefix 154.
		for (String phone : new String[] {"12012345678", "1380000000", "138000000011", "15412345678"}) {
			type(login, R.id.editUser, phone);
			assertEquals(phone, R.drawable.login_gray, bg(login, R.id.btnLogin));
		}
		click(login, R.id.btnLogin);
		// The accepted prefixes, from 130 up to 199.
		for (String phone : new String[] {"13012345678", "14712345678", "15912345678", "17012345678", "18012345678", "18312345678", "19912345678"}) {
			type(login, R.id.editUser, phone);
			assertEquals(phone, R.drawable.login, bg(login, R.id.btnLogin));
		}
		type(login, R.id.editPhone, "");
		assertEquals(R.drawable.login_gray, bg(login, R.id.btnLogin));
		click(login, R.id.btnLogin);
		// Clicks on a gray login button open no progress dialog.
		assertNull(ShadowDialog.getLatestDialog());

		int[] registerFields = {R.id.userName, R.id.editPhone, R.id.editPwd, R.id.id, R.id.editVerification};
		int[] forgetFields = {R.id.userName, R.id.editPhone, R.id.editPwd, R.id.editPwd2, R.id.editVerification};
		for (Activity screen : new Activity[] {launch(RegisterActivity.class), launch(ForgetPasswordActivity.class)}) {
			int[] fields = screen instanceof RegisterActivity ? registerFields : forgetFields;
			// Each field in turn is blanked while the others get the same value. The button stays
			// gray, and clicking it must raise nothing, as the checks after the loop confirm.
			for (int missing : fields) {
				for (int field : fields) {
					type(screen, field, field == missing ? "" : "13800000009");
				}
				assertEquals(R.drawable.login_gray, bg(screen, R.id.btnRegister));
				click(screen, R.id.btnRegister);
			}
			// Filling the last field leaves every field filled with matching passwords, so the
			// button turns on.
			type(screen, fields[fields.length - 1], "x");
			assertEquals(R.drawable.login, bg(screen, R.id.btnRegister));
			// fields[3] is the repeated password, so changing it greys the button again.
			type(screen, fields[3], "13800000008");
			assertEquals(R.drawable.login_gray, bg(screen, R.id.btnRegister));
			click(screen, R.id.btnRegister);
		}
		assertNull(toast());
		assertNull(ShadowDialog.getLatestDialog());

		UpdatePasswordActivity update = launch(UpdatePasswordActivity.class);
		type(update, R.id.editPhone, "12012345678");
		type(update, R.id.editPwd, "123456");
		type(update, R.id.editNewPwd, "abc789");
		type(update, R.id.editNewPwd2, "abc789");
		assertEquals(R.drawable.login_gray, bg(update, R.id.btnUpdate));
		type(update, R.id.editPhone, "13800000001");
		type(update, R.id.editNewPwd2, "abc780");
		assertEquals(R.drawable.login_gray, bg(update, R.id.btnUpdate));
		click(update, R.id.btnUpdate);
		// Unlike the register screens, a click on the gray update button still gives a toast
		// asking to check the input.
		assertEquals("请检查输入", toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void captchaButtonWaitsSixtySecondsAndRegisterChecksTheCode() throws Exception {
		RegisterActivity register = launch(RegisterActivity.class);
		assertEquals("获取验证码", text(register, R.id.btnIdentifying));
		assertEquals(R.drawable.login_gray, bg(register, R.id.btnIdentifying));
		type(register, R.id.editPhone, "12012345678");
		// A click with an invalid phone starts no countdown.
		click(register, R.id.btnIdentifying);
		assertEquals("获取验证码", text(register, R.id.btnIdentifying));
		type(register, R.id.editPhone, "17700000077");
		assertEquals(R.drawable.identifying, bg(register, R.id.btnIdentifying));
		click(register, R.id.btnIdentifying);
		// A request starts a 60-second countdown with a gray button. Clicks during the countdown
		// change nothing.
		assertEquals("请等待60秒", text(register, R.id.btnIdentifying));
		assertEquals(R.drawable.login_gray, bg(register, R.id.btnIdentifying));
		tick(1);
		assertEquals("请等待59秒", text(register, R.id.btnIdentifying));
		click(register, R.id.btnIdentifying);
		assertEquals("请等待59秒", text(register, R.id.btnIdentifying));
		tick(58);
		assertEquals("请等待1秒", text(register, R.id.btnIdentifying));
		tick(1);
		// After 60 one-second ticks, the label and the enabled look return.
		assertEquals("获取验证码", text(register, R.id.btnIdentifying));
		assertEquals(R.drawable.identifying, bg(register, R.id.btnIdentifying));
		String sent = code("17700000077");
		type(register, R.id.userName, "newuser");
		type(register, R.id.editPwd, "pass78");
		type(register, R.id.id, "pass78");
		// Picks a code sure to differ from the one sent: 111111 when the sent code is 000000,
		// otherwise 000000.
		type(register, R.id.editVerification, sent.equals("000000") ? "111111" : "000000");
		click(register, R.id.btnRegister);
		assertEquals("验证码不正确！", toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void forgetPasswordRefusesAWrongCode() throws Exception {
		ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class);
		type(forget, R.id.userName, "zhangwei");
		type(forget, R.id.editPhone, "13800000001");
		type(forget, R.id.editPwd, "hijack");
		type(forget, R.id.editPwd2, "hijack");
		click(forget, R.id.btnIdentifying);
		String sent = code("13800000001");
		type(forget, R.id.editVerification, sent.equals("000000") ? "111111" : "000000");
		click(forget, R.id.btnRegister);
		assertEquals("验证码不正确！", toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverRefusalsShowTheServerMessage() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.editUser, "13800000001");
		type(login, R.id.editPhone, "654321");
		click(login, R.id.btnLogin);
		waitForToast("用户名或密码错误");
		assertEquals(-1, Utils.uid);
		assertFalse(login.isFinishing());
		// The refusal ends the progress dialog and keeps the screen open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		RegisterActivity register = launch(RegisterActivity.class);
		type(register, R.id.userName, "someone");
		type(register, R.id.editPhone, "13800000001");
		type(register, R.id.editPwd, "pass01");
		type(register, R.id.id, "pass01");
		click(register, R.id.btnIdentifying);
		type(register, R.id.editVerification, code("13800000001"));
		click(register, R.id.btnRegister);
		// Registering a phone that is already registered gives the server's message and moves to
		// no other screen.
		waitForToast("手机号已注册");
		assertNull(started(register));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginWithTheServerDownSaysTheNetworkFailed() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.editUser, "13800000001");
		type(login, R.id.editPhone, "123456");
		// The backend is stopped after the fields are filled, so only the request itself fails.
		backend.stop();
		click(login, R.id.btnLogin);
		waitForToast("网络连接失败");
		assertEquals(-1, Utils.uid);
		assertFalse(login.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCodeCountsOnlyForThePhoneItWasSentTo() throws Exception {
		RegisterActivity register = launch(RegisterActivity.class);
		type(register, R.id.userName, "newuser");
		type(register, R.id.editPwd, "pass77");
		type(register, R.id.id, "pass77");
		ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class);
		type(forget, R.id.userName, "lina");
		type(forget, R.id.editPwd, "newpw2");
		type(forget, R.id.editPwd2, "newpw2");
		Activity[] screens = {register, forget};
		// Each row holds the phone to use, a second phone and the success toast expected.
		String[][] phones = {{"13900000077", "13900000088", "注册成功"}, {"13800000002", "13900000099", "密码重置成功"}};
		for (int i = 0; i < screens.length; i++) {
			type(screens[i], R.id.editPhone, phones[i][0]);
			click(screens[i], R.id.btnIdentifying);
			String own = code(phones[i][0]);
			// Waits out the 60-second lock so the code can be requested again for the second
			// phone.
			tick(60);
			type(screens[i], R.id.editPhone, phones[i][1]);
			click(screens[i], R.id.btnIdentifying);
			String other = code(phones[i][1]);
			type(screens[i], R.id.editPhone, phones[i][0]);
			// The code of the second phone, entered while the first phone is back in the field, is
			// refused. The first phone's own code then succeeds.
			type(screens[i], R.id.editVerification, other);
			click(screens[i], R.id.btnRegister);
			assertEquals("验证码不正确！", toast());
			type(screens[i], R.id.editVerification, own);
			click(screens[i], R.id.btnRegister);
			waitForToast(phones[i][2]);
		}
	}

	@Test
	public void typedPasswordsStayOutOfTheLog() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.editUser, "13800000001");
		type(login, R.id.editPhone, "secret1");
		ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class);
		type(forget, R.id.editPwd, "secret2");
		type(forget, R.id.editPwd2, "secret3");
		UpdatePasswordActivity update = launch(UpdatePasswordActivity.class);
		type(update, R.id.editPwd, "secret4");
		type(update, R.id.editNewPwd, "secret5");
		type(update, R.id.editNewPwd2, "secret6");
		// Every typed password starts with "secret", so no logged message may contain that word.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("secret"));
		}
	}

	@Test
	public void aReplyThatIsNotJsonEndsTheProgress() throws Exception {
		login("13800000001", "123456");
		// The forms are opened without an intent, straight from their helpers.
		RegisterActivity register = registerForm(null);
		ForgetPasswordActivity forget = forgetForm(null);
		UpdatePasswordActivity update = updateForm();
		// a picture: a 200 reply that no call's JSON parser takes
		Utils.SERVER_URL = backend.url() + "files/ad1.png?";
		for (Activity screen : new Activity[] {register, forget, update}) {
			// Each submit opens a progress dialog. The unparseable reply must close it without
			// finishing the screen.
			click(screen, screen == update ? R.id.btnUpdate : R.id.btnRegister);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(screen.isFinishing());
		}
	}
}
