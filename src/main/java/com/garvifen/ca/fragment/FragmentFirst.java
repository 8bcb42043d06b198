/*
 * Runs the home screen: a five-page banner pager that turns every three seconds, four shortcut
 * buttons, a drop-down menu and several server calls. onStart finds the views, builds the pager
 * from local drawables and then requests banner data; PhotoRequestHttpHandler passes the reply to
 * updatePhotos, which writes images and captions into the same page views. Shortcut and menu
 * clicks first check the shared Utils.uid and send a value of -1 to login. The third shortcut
 * posts an auth-status request; MyHttpHandler stores message and flag, and UIhandler picks the
 * next screen or dialog from flag.
 */
package com.garvifen.ca.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.squareup.picasso.Picasso;
import com.tencent.tauth.Tencent;
import com.garvifen.ca.activity.BindInfoActivity;
import com.garvifen.ca.activity.LoadingDialog;
import com.garvifen.ca.activity.LoginActivity;
import com.garvifen.ca.activity.MoreAboutActivity;
import com.garvifen.ca.activity.MyUserActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.activity.RechargeActivity;
import com.garvifen.ca.activity.ShowNoticeActivity;
import com.garvifen.ca.activity.UpdatePasswordActivity;
import com.garvifen.ca.activity.ValidateNameActivity;
import com.garvifen.ca.activity.WithdrawalsActivity;
import com.garvifen.ca.bean.Photo;
import com.garvifen.ca.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "NewApi", "HandlerLeak" })
public class FragmentFirst extends Fragment {
	// The five page views, created once per initViewPager; the adapter adds and removes these same
	// instances, so updatePhotos can change them in place.
	private ArrayList<ImageView> images;
	private ArrayList<View> dots;
	private ViewPager mViewPager;
	private ViewPagerAdapter adapter;
	// Index of the page the slide timer moves on from; onPageSelected keeps it in step with manual
	// swipes.
	private int currentItem;
	// Index of the dot that currently has the focused background, so the next selection can reset
	// it.
	private int oldPosition = 0;
	private int imageIds[];
	// One caption per page, index-aligned with imageIds; updatePhotos overwrites entries with
	// server descriptions.
	private String titles[];
	private Activity activity;
	private TextView title;
	private ImageButton img1, img2, img3, img4, more;
	private Timer timer;

	private ArrayList<Photo> photos = new ArrayList<Photo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("mmm", "onCreateView");
		return inflater.inflate(R.layout.fragment_first, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// timer is only assigned by startSlide inside onStart, so this call relies on onStart
		// having run first.
		timer.cancel();
		super.onStop();
	}

	@Override
	public void onStart() {
		Log.i("mmm", "onStart");
		// Views are looked up through the activity, not the fragment's root view; this works once
		// the inflated layout is attached, as it is by onStart.
		activity = this.getActivity();
		img1 = (ImageButton) activity.findViewById(R.id.imageButton1);
		img2 = (ImageButton) activity.findViewById(R.id.imageButton2);
		img3 = (ImageButton) activity.findViewById(R.id.imageButton3);
		img4 = (ImageButton) activity.findViewById(R.id.imageButton4);
		more = (ImageButton) activity.findViewById(R.id.more);
		img1.setOnClickListener(onclick);
		img2.setOnClickListener(onclick);
		img3.setOnClickListener(onclick);
		img4.setOnClickListener(onclick);
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 获取构造popupwindow
				FragmentFirst.this.getPopupWindow();
				// When a window already exists, getPopupWindow only dismisses it, and this call
				// shows that same window again, 510 px to the right of the button's left edge.
				FragmentFirst.this.popupWindow.showAsDropDown(v, 510, 0);
			}
		});
		// Order matters: initViewPager must fill images and titles before the photo reply writes
		// into them, and before startSlide reads imageIds.length.
		initViewPager();
		requestPhotos();
		startSlide();
		super.onStart();
	}

	private void startSlide() {
		// A new Timer is created on every onStart and cancelled in onStop, so one timer advances
		// the page every 3000 ms.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on a timer thread. getActivity() returns null once the fragment
				// is detached, which onStop's cancel comes before.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Wraps at the page count: with five images, page 4 advances to (4 + 1) %
						// 5 = 0.
						currentItem = (currentItem + 1) % imageIds.length;
						mViewPager.setCurrentItem(currentItem);
					}
				});
			}

		}, 3000, 3000);
	}

	public void initViewPager() {
		imageIds = new int[] { R.drawable.a, R.drawable.b, R.drawable.c,
				R.drawable.d, R.drawable.e };
		titles = new String[] {
				"币需在线强势上线、全国支付新潮流",
				"我们就是您的最好理财管家",
				"币需在线支持全国100多家银行",
				"币需在线的合作伙伴", 
				"币需在线的合作伙伴" };
		images = new ArrayList<ImageView>();
		// One ImageView per drawable, so the pager has exactly imageIds.length pages.
		for (int i = 0; i < imageIds.length; ++i) {
			ImageView imageView = new ImageView(activity);
			imageView.setBackgroundResource(imageIds[i]);
			images.add(imageView);
		}
		dots = new ArrayList<View>();
		// The dots must match the pages by index, because onPageSelected indexes this list with
		// the page position.
		dots.add(activity.findViewById(R.id.dot_0));
		dots.add(activity.findViewById(R.id.dot_1));
		dots.add(activity.findViewById(R.id.dot_2));
		dots.add(activity.findViewById(R.id.dot_3));
		dots.add(activity.findViewById(R.id.dot_4));

		title = (TextView) activity.findViewById(R.id.title);
		title.setText(titles[0]);

		mViewPager = (ViewPager) activity.findViewById(R.id.vp);
		adapter = new ViewPagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Each selection moves the caption and the focused dot and updates currentItem, so
				// the timer continues from a manual swipe: after swiping to page 2, the next tick
				// shows page 3.
				title.setText(titles[position]);
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
				currentItem = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count follows the images list, which initViewPager fills from imageIds.
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so an identity check
			// matches it.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view stays in images after removal and instantiateItem re-adds the same
			// instance, so loaded pictures and click listeners survive page recycling.
			container.removeView(images.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			container.addView(images.get(position));// 添加页卡
			return images.get(position);
		}
	}

	// Advances the pager the same way the timer task does; ViewPagerTask triggers it by sending an
	// empty message.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			currentItem = (currentItem + 1) % imageIds.length;
			mViewPager.setCurrentItem(currentItem);
		};
	};

	private class ViewPagerTask implements Runnable {
		@Override
		public void run() {
			handler.obtainMessage().sendToTarget();
		}
	}

	private View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// -1 is the value logout writes, so with it every shortcut opens login instead of its
			// own screen.
			if (Utils.uid == -1) {
				startActivity(new Intent(activity, LoginActivity.class));
			} else {
				if (v.getId() == img1.getId()) {
					startActivity(new Intent(activity, MyUserActivity.class));
				} else if (v.getId() == img2.getId()) {
					startActivity(new Intent(activity, RechargeActivity.class));
				} else if (v.getId() == img3.getId()) {
					// This shortcut asks the server for the identity status; the screen it leads
					// to is chosen later by UIhandler.
					initManager();
				} else if (v.getId() == img4.getId()) {
					showShare(true, null);
				}
			}
		}
	};
	
	private TextView tv1, tv2, tv3, tv4, tv6, tv7;
	// Uses the same login gate as the shortcuts and compares the clicked view by identity with the
	// menu TextViews set in initPopuptWindow; the menu is dismissed after every branch.
	private View.OnClickListener tvOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Utils.uid == -1) {
				startActivity(new Intent(activity, LoginActivity.class));
			} else {
				if (v == tv1) {
					startActivity(new Intent(activity, MoreAboutActivity.class));
				} else if (v == tv2) {
					// 分享
					FragmentFirst.this.showShare(true, null);
					
				} else if (v == tv3) {
					// 最新公告
					startActivity(new Intent(activity, ShowNoticeActivity.class));
				} else if (v == tv4) {
					// 修改密码
					startActivity(new Intent(activity, UpdatePasswordActivity.class));
				} else if (v == tv6) {
					// 切换用户  
					startActivity(new Intent(activity, LoginActivity.class));
				} else if (v == tv7) {
					// 注销
					new AlertDialog.Builder(activity)
							.setIcon(R.drawable.menu_more)
							.setTitle(R.string.layout_title)
							.setMessage("确定要注销吗？")
							.setPositiveButton(R.string.submit,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// Confirming sets the shared uid to -1, after which
											// every gated click in this fragment goes to login; if
											// it is already -1, it only reports that no one is
											// logged in.
											if (Utils.uid != -1) {
												Utils.uid = -1;
												Toast.makeText(
														activity,
														"注销成功！", 2000).show();
											} else {
												Toast.makeText(
														activity,
														"尚未登录！", 2000).show();
											}
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				} 
			}
			popupWindow.dismiss();
		}
	};

	private PopupWindow popupWindow;
	View popupWindow_view;
	// Builds the menu only when none exists; popupWindow goes back to null only in the touch
	// listener, which forces a rebuild on the next press of the more button.
	private void getPopupWindow() {

		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	protected void initPopuptWindow() {
		LayoutInflater layoutInflater = FragmentFirst.this
				.getActivity().getLayoutInflater();
		popupWindow_view = layoutInflater.inflate(
				R.layout.popupwindow_menu, null, false);
		// The final true makes the window focusable.
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch that reaches the menu's root view dismisses the window and drops it, so
				// the next press rebuilds it; returning false lets the event go on being handled.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		tv1 = (TextView) popupWindow_view.findViewById(R.id.textView1);
		tv2 = (TextView) popupWindow_view.findViewById(R.id.textView2);
		tv3 = (TextView) popupWindow_view.findViewById(R.id.textView3);
		tv4 = (TextView) popupWindow_view.findViewById(R.id.textView4);
		tv6 = (TextView) popupWindow_view.findViewById(R.id.textView6);
		tv7 = (TextView) popupWindow_view.findViewById(R.id.textView7);
		tv1.setOnClickListener(tvOnclickListener);
		tv2.setOnClickListener(tvOnclickListener);
		tv3.setOnClickListener(tvOnclickListener);
		tv4.setOnClickListener(tvOnclickListener);
		tv6.setOnClickListener(tvOnclickListener);
		tv7.setOnClickListener(tvOnclickListener);
	}

	// An empty number does nothing; any nonzero return from startWPAConversation is treated as a
	// failure and its code is shown in a toast.
	public void getQQ(String QQnum) {
		if (!"".equals(QQnum)) {
			Toast.makeText(activity, "请稍后···", 2000).show();
			int ret = Tencent.startWPAConversation(activity, QQnum, "");
			if (ret != 0) {
				Toast.makeText(activity,
						"start WPA conversation failed. error:" + ret, 2000)
						.show();
			}
		}
	}

	private void initManager() {
		// Without a network only a toast appears; otherwise the loading dialog stays up until
		// UIhandler, onFailure or a JSON error dismisses it.
		if (Utils.getNetStatement(this.getActivity())) {
			loadingDialog = new LoadingDialog(this.getActivity(),
					R.style.LoadingDialog);
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				try {
					loadingDialog.show();
				} catch (Exception e) {
				}
			}
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// The uid is sent as a decimal string, and MyHttpHandler handles the reply.
			params.put("uid", "" + Utils.uid);
			client.post(Utils.SERVER_URL + "index.php/Index/authStatus", params,
					new MyHttpHandler());
		} else {
			Toast.makeText(this.getActivity(), "网络未连接", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 获取广告
	 */
	private void requestPhotos() {

		// Sends no parameters; PhotoRequestHttpHandler turns the reply into Photo objects for
		// updatePhotos.
		if (Utils.getNetStatement(this.getActivity())) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.post(Utils.SERVER_URL + "index.php/Index/photo", params,
					new PhotoRequestHttpHandler());
		} else {
			Toast.makeText(this.getActivity(), "网络未连接", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 解析广告信息
	 */
	private void updatePhotos(ArrayList<Photo> photos) {
		Log.v("", "updatePhotos");
		this.photos = photos;
		// Stops at five to match the pages, so extra photos are ignored and missing ones leave the
		// local drawables. With 3 photos, pages 0–2 get remote images and captions and pages 3–4
		// keep the local ones.
		for (int i = 0; i < photos.size() && i < 5; i++) {
			final Photo photo = photos.get(i);
			ImageView imageView = images.get(i);

			// fit() waits until the page has been laid out, so the picture is loaded at its size
			// and never resized to 0 by 0 when the reply comes before the first layout.
			Picasso.with(this.getActivity()).load(photo.getImage())
					.fit().centerCrop()
					.into(imageView);
			// Only the stored caption changes here; the visible title updates at the final setText
			// or on the next page selection.
			titles[i] = photo.getDescribe();

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = photo.getUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent myIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					FragmentFirst.this.getActivity().startActivity(myIntent);
				}
			});
		}
		// Shows page 0's caption even when another page is current; the next selection replaces
		// it.
		title.setText(titles[0]);

	}
	LoadingDialog loadingDialog;
	class MyHttpHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(final String content) {
			// A null reply is ignored entirely.
			if (content != null) {
				super.onSuccess(content);
				try {
					System.out
							.println("-------------------------------------------------------"
									+ content);
					String s = content;
					// Removes a leading U+FEFF byte-order mark, which JSONObject would otherwise
					// reject as the start of the text.
					if (s != null && s.startsWith("\uFEFF")) {
						s = s.substring(1);
					}
					JSONObject obj = new JSONObject(s);
					// Both keys are required; an empty flag string leaves flag at its previous
					// value.
					String state = obj.getString("flag");
					message = obj.getString("msg");
					if (state != null && !"".equals(state))
						flag = Integer.parseInt(state);
					// The message's what value plays no part; UIhandler reads only the message and
					// flag fields.
					UIhandler.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
				}
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(FragmentFirst.this.getActivity(), "网络连接失败",
					Toast.LENGTH_LONG).show();
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	class PhotoRequestHttpHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(final String content) {
			if (content != null) {
				super.onSuccess(content);
				try {
					// Expects a top-level array of objects, each with image, url and describe; one
					// missing key throws, updatePhotos is skipped and all local pages remain.
					JSONArray jsonArray = new JSONArray(content);
					ArrayList<Photo> photos = new ArrayList<Photo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Photo photo = new Photo();
						photo.setImage(jsonObject.getString("image"));
						photo.setUrl(jsonObject.getString("url"));
						photo.setDescribe(jsonObject.getString("describe"));
						photos.add(photo);
					}
					updatePhotos(photos);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(FragmentFirst.this.getActivity(), "网络连接失败", Toast.LENGTH_LONG)
					.show();
			// loadingDialog is shared with the auth request, so a failed banner request also
			// closes a dialog that initManager showed.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

	}

	// Written by MyHttpHandler on its callback and read by UIhandler after the empty message it
	// sends.
	String message;
	int flag = 0;

	// Closes the loading dialog first. Flag 0 or 2 shows the server message, 1 opens
	// BindInfoActivity when Utils.bind is "1" and otherwise WithdrawalsActivity, 3 shows the
	// rejection with the message as its reason, and 4 asks for identity verification; other values
	// only close the dialog.
	Handler UIhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
			}
			switch (flag) {
			case 0:
				Toast.makeText(FragmentFirst.this.getActivity(), message, Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				if ("1".equals(Utils.bind)) {
					startActivity(new Intent(activity, BindInfoActivity.class));
				} else {
					startActivity(new Intent(activity, WithdrawalsActivity.class));
				}
				break;

			case 2:
				Toast.makeText(FragmentFirst.this.getActivity(), message, Toast.LENGTH_LONG)
						.show();
				break;

			case 3:
				alert(message);
				break;
			case 4:
				alert();
				break;
			}
		};
	};

	private void showShare(boolean silent, String platform) {
		// Writes the image first so TEST_IMAGE holds the path passed below; if writing failed, it
		// is null.
		initImagePath();
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, activity
				.getApplicationContext().getString(R.string.app_name));
		oks.setTitle(activity.getApplicationContext().getString(R.string.share));
		oks.setTitleUrl(Utils.SERVER_URL + "index.php/Index/download");
		// The text carries the invite code from Utils.salt and the download address.
		oks.setText("现在刷卡收钱都在用【币需在线】刷卡还有积分。大家可以试试,我的邀请码是："+ Utils.salt + ".下载链接:" + 
		Utils.SERVER_URL + "index.php/Index/download");
		oks.setFilePath(TEST_IMAGE);
		oks.setImagePath(TEST_IMAGE);
		oks.setSite(activity.getApplicationContext()
				.getString(R.string.app_name));
		oks.setSilent(silent);
		oks.show(activity.getApplicationContext());
	}

	private static final String FILE_NAME = "wwhatshare.jpg";
	// Static, so all instances share it; initImagePath rewrites it before each share.
	private static String TEST_IMAGE;

	private void initImagePath() {

		try {
			String cache = cn.sharesdk.framework.utils.R
					.getCachePath(activity, null);
			TEST_IMAGE = cache + FILE_NAME;
			File file = new File(TEST_IMAGE);
			// Deleting first makes exists() false, so the JPEG is written again on every share
			// from drawable dow at quality 100.
			file.delete();
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.dow);

				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure in the cache lookup or the write clears the path, so the share goes out
			// with a null image path.
			TEST_IMAGE = null;
		}
	}
	
	// Used for flag 4 and shows no reason; its positive button opens ValidateNameActivity, and the
	// dialog can be cancelled.
	private void alert() {
		new AlertDialog.Builder(this.getActivity())
				.setIcon(R.drawable.menu_more)
				.setTitle(R.string.layout_title)
				.setMessage("非常抱歉，您还没有实名认证，是否现在前往认证？")
				.setPositiveButton("立即前往",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								startActivity(new Intent(FragmentFirst.this.getActivity(),
										ValidateNameActivity.class));
							}
						}).setCancelable(true).show();
	}
	
	// Used for flag 3 and puts the server's rejection reason into the text; confirming also opens
	// ValidateNameActivity.
	private void alert(String message) {
		new AlertDialog.Builder(this.getActivity())
				.setIcon(R.drawable.menu_more)
				.setTitle(R.string.layout_title)
				.setMessage("非常抱歉，您的实名认证没有通过，失败原因：" + message + "，是否重新认证？")
				.setPositiveButton("立即前往",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								startActivity(new Intent(FragmentFirst.this.getActivity(),
										ValidateNameActivity.class));
							}
						}).setCancelable(true).show();
	}
}
