/*
 * Robolectric tests that drive the real-name screen and a test screen by answering the album
 * picker and the camera the way the system would. album registers a content Uri with the shadow
 * ContentResolver and returns it with RESULT_OK, while camera writes a PNG to the intent's
 * EXTRA_OUTPUT path. upload clicks a picker button, answers it, then waits for the photo slot to
 * show and its button layout to hide. The tests check the order of the validation toasts, that a
 * non-image or a cancelled pick leaves a slot empty, and that a refused submission keeps the
 * screen open.
 */
package com.garvifen.ca.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.garvifen.ca.AppTest;
import com.garvifen.ca.activity.HomeActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.activity.ValidateNameActivity;
import com.garvifen.ca.activity.WithdrawalsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes Bitmap.compress write real encoded bytes, which the upload path needs to
 * recognise the image as JPEG or PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardUploadTest extends AppTest {

	/**
	 * A 160×120 solid blue picture; the quality of 90 only affects JPEG, since PNG is lossless.
	 */
	private static byte[] image(Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** Answers the album picker just started with this content; returns its request code. */
	private static int album(Activity a, byte[] content) {
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// getNextStartedActivityForResult does not remove the picker from the plain
		// started-activity queue, so started(a) drains it here; otherwise a later started(...)
		// check, such as the assertNull in the pay test, would see it.
		started(a);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// nanoTime makes each Uri unique, so every answer gets its own stream, which can be read
		// only once.
		Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Returned so a caller can check which request the screen used; the pay test expects 1.
		return pick.requestCode;
	}

	/** Answers the camera just started by writing a PNG to its EXTRA_OUTPUT. */
	private static void camera(Activity a) throws Exception {
		IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		started(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The test writes to output.getPath() directly, so this only works when the screen passes
		// a file Uri.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), image(Bitmap.CompressFormat.PNG));
		// Data is null because a camera that writes to EXTRA_OUTPUT returns no data.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	/** Uploads through a picker button and waits until the slot shows the photo. */
	private static void upload(Activity a, int button, boolean fromCamera, int slot, int layout) throws Exception {
		click(a, button);
		if (fromCamera) {
			camera(a);
		} else {
			album(a, image(Bitmap.CompressFormat.JPEG));
		}
		// The photo appears only after an asynchronous upload, so the test polls for it; once the
		// slot shows, its picker layout must be hidden.
		waitFor(() -> shown(a, slot));
		assertFalse(shown(a, layout));
	}

	private static String submitToast(Activity a) {
		// Clearing old toasts first makes toast() return the one raised by this click.
		ShadowToast.reset();
		click(a, R.id.my_user_login);
		return toast();
	}

	@Test
	public void verifiesRealNameWithThreeUploadedPhotos() throws Exception {
		login("13800000002", "123456");
		ValidateNameActivity a = launch(ValidateNameActivity.class);
		type(a, R.id.my_user_name, "李娜");
		type(a, R.id.my_user_idcard, "11010519900307282X");
		// Album, camera, then album again, so that both sources reach the back and handheld slots
		// across the tests.
		upload(a, R.id.my_user_idcard_imgbtn1, false, R.id.my_user_idcard_img_zheng, R.id.my_user_idcard_layout1);
		upload(a, R.id.my_user_idcard_imgbtn4, true, R.id.my_user_idcard_img_fan, R.id.my_user_idcard_layout2);
		upload(a, R.id.my_user_idcard_imgbtn5, false, R.id.my_user_idcard_img_shouchi, R.id.my_user_idcard_layout3);
		click(a, R.id.my_user_login);
		waitForToast("实名认证成功");
		assertTrue(a.isFinishing());
		HomeActivity home = launch(HomeActivity.class);
		// Once verification succeeds, this button must open withdrawals; the test waits because
		// that start may follow an asynchronous check.
		click(home, R.id.imageButton3);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(WithdrawalsActivity.class.getName(), started(home).getComponent().getClassName());
	}

	@Test
	public void realNameTakesOnlyChineseAndChecksFieldsInOrder() throws Exception {
		login("13800000002", "123456");
		ValidateNameActivity a = launch(ValidateNameActivity.class);
		EditText name = a.findViewById(R.id.my_user_name);
		assertEquals("请输入姓名", submitToast(a));
		// Each key is appended at the cursor as if typed; only the Chinese characters survive, so
		// the field ends as "李娜".
		for (String key : new String[] { "李", "a", "娜", "1", "Yang" }) {
			name.setSelection(name.length());
			name.getText().insert(name.length(), key);
		}
		assertEquals("李娜", text(a, R.id.my_user_name));
		assertEquals("请输入身份证号", submitToast(a));
		type(a, R.id.my_user_idcard, "11010519900307282X");
		assertEquals("请选择身份证正面照片", submitToast(a));
		upload(a, R.id.my_user_idcard_imgbtn2, true, R.id.my_user_idcard_img_zheng, R.id.my_user_idcard_layout1);
		assertEquals("请选择身份证背面照片", submitToast(a));
		upload(a, R.id.my_user_idcard_imgbtn3, false, R.id.my_user_idcard_img_fan, R.id.my_user_idcard_layout2);
		assertEquals("请选择手持身份证照片", submitToast(a));
		upload(a, R.id.my_user_idcard_imgbtn6, true, R.id.my_user_idcard_img_shouchi, R.id.my_user_idcard_layout3);
	}

	@Test
	public void realNameSkipsNonImagesKeepsUploadsInTheirSlotsAndStaysOpenWhenRefused() throws Exception {
		login("13800000002", "123456");
		ValidateNameActivity a = launch(ValidateNameActivity.class);
		type(a, R.id.my_user_name, "李娜");
		// "123" passes the screen's own checks, so the submission reaches the server, whose
		// 17-digits-plus-digit-or-X pattern then refuses it.
		type(a, R.id.my_user_idcard, "123");
		click(a, R.id.my_user_idcard_imgbtn3);
		// Bytes that are not an image must leave the back slot empty.
		album(a, "not an image".getBytes());
		assertFalse(shown(a, R.id.my_user_idcard_img_fan));
		click(a, R.id.my_user_idcard_imgbtn1);
		album(a, image(Bitmap.CompressFormat.JPEG));
		click(a, R.id.my_user_idcard_imgbtn3);
		IntentForResult cancelled = shadowOf(a).getNextStartedActivityForResult();
		started(a);
		// A cancelled pick must not clear the front photo or fill the back slot.
		shadowOf(a).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> shown(a, R.id.my_user_idcard_img_zheng));
		assertFalse(shown(a, R.id.my_user_idcard_img_fan));
		assertEquals("请选择身份证背面照片", submitToast(a));
		upload(a, R.id.my_user_idcard_imgbtn3, false, R.id.my_user_idcard_img_fan, R.id.my_user_idcard_layout2);
		upload(a, R.id.my_user_idcard_imgbtn5, false, R.id.my_user_idcard_img_shouchi, R.id.my_user_idcard_layout3);
		click(a, R.id.my_user_login);
		waitForToast("身份证号码格式不正确");
		// A refused verification keeps the screen open so the user can correct the ID number.
		assertFalse(a.isFinishing());
	}

	@Test
	public void testScreenUploadsPickedImageAndPayStartsNothing() throws Exception {
		login("13800000001", "123456");
		TestActivity a = launch(TestActivity.class);
		click(a, R.id.testUpload);
		assertEquals(1, album(a, image(Bitmap.CompressFormat.JPEG)));
		waitFor(() -> a.pic != null);
		// The first upload stored by the backend gets the id "1".
		assertEquals("1", a.pic);
		click(a, R.id.testPay);
		assertNull(started(a));
		// Exactly one entry is expected under UPPayAssistEx, the tag the UnionPay stub's install
		// method logs with.
		assertEquals(1, ShadowLog.getLogsForTag("UPPayAssistEx").size());
	}
}
