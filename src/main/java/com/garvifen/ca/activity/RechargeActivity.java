/*
 * Runs the recharge screen. On creation it binds the views, installs an amount watcher and
 * listeners, then sends two independent GET requests: one for the user's rate and one for the
 * latest notice. Their handlers fill the rate label and the notice row. Tapping pay runs validate
 * and, if it passes, initOrder, whose handler opens the returned address with an ACTION_VIEW
 * intent. The notice handler writes notice_id, title and add_time, which the notice row's click
 * listener later reads, so that row does nothing until a notice has arrived. onActivityResult
 * turns a payment control's pay_result extra into a toast.
 */
package com.garvifen.ca.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity {


    private ImageButton back;
    private Button mButtonPay = null;
    private EditText amount_text;
    private TextView myRate;
    private TextView myNoticeTitle;
    private TextView myNoticeTime;
    private RelativeLayout notice;
    /**
     * Empty until MyHttpNoticeHandler stores a notice. The notice row's click listener checks it
     * to decide whether to open anything, and forwards it along with title and add_time.
     */
    private String notice_id = "";
    private String title = "";
    private String add_time = "";

    /**
     * 确认支付
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validate()) {
                initOrder();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge);

        allActivity.add(this);

        // Must run before setListensers, which attaches listeners to mButtonPay and notice; both
        // stay null until findViews looks them up.
        findViews();

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        setListensers();
        // Both requests are sent asynchronously and independently, so the rate and notice
        // responses may arrive in either order.
        initRateManager();
        initNoticeManager();
    }

    private void findViews() {
        mButtonPay = (Button) findViewById(R.id.pay_btn);
        amount_text = (EditText) findViewById(R.id.amount);
        myRate = (TextView) findViewById(R.id.myRate);
        myNoticeTitle = (TextView) findViewById(R.id.title);
        myNoticeTime = (TextView) findViewById(R.id.add_time);
        notice = (RelativeLayout) findViewById(R.id.notice);
        // Called only after amount_text is bound, because watchEditText skips installing the
        // watcher while the field is still null.
        watchEditText();
    }

    private void setListensers() {
        mButtonPay.setOnClickListener(buttonClick);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RechargeActivity.this,
                        NoticeItemActivity.class);
                // The intent is built on every tap but started only once a notice has been loaded.
                if (!"".equals(notice_id)) {
                    intent.putExtra("notice_id", notice_id);
                    intent.putExtra("title", title);
                    intent.putExtra("add_time", add_time);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Rejects empty, whitespace-only and exactly "0" text; anything else passes, so "0.5" and
     * "0.0" are accepted. Used both by the pay click and by the watcher that recolours the pay
     * button.
     */
    private boolean validate() {
        String amountStr = amount_text.getText().toString();
        if (amountStr == null || amountStr.trim().equals("") || amountStr.equals("0")) {
            return false;
        }
        return true;
    }

    private void initNoticeManager() {
        // Unlike the rate and order requests, this one shows no progress indicator, so its handler
        // never dismisses one.
        if (Utils.getNetStatement(this)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams param = new RequestParams();

            client.get(Utils.SERVER_URL + "index.php/Index/notice",
                    param, new MyHttpNoticeHandler());
        } else {
            Toast.makeText(this, "网络未连接", Toast.LENGTH_LONG).show();
        }
    }

    private void initRateManager() {
        if (Utils.getNetStatement(getApplicationContext())) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams param = new RequestParams();
            // Utils.uid is turned into text by concatenation with an empty string.
            param.put("uid", Utils.uid + "");

            client.get(Utils.SERVER_URL + "index.php/Deal/myRate",
                    param, new MyHttpHandler());
            // The progress indicator is shown after the request is queued. MyHttpHandler dismisses
            // it on a parsed response, a JSON error or a network failure.
            showProgress();

        } else {
            Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
        }
    }


    private void initOrder() {
        if (Utils.getNetStatement(getApplicationContext())) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams param = new RequestParams();
            param.put("uid", Utils.uid+"");
            // The amount goes to the server as the raw field text, already normalised by the
            // amount watcher, so a typed ".5" arrives as "0.5".
            param.put("money", amount_text.getText().toString());

            client.get(Utils.SERVER_URL + "index.php/Deal/rechange_yb", param, new MyHttpOrderHandler());
            showProgress();
        } else {
            Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the pay_result extra is read; requestCode and resultCode are not checked. The three
     * values are compared case-insensitively, and any other value shows no toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (data != null) {
            String msg = "";
            /**
             * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
             */
            String str = data.getExtras().getString("pay_result");
            if (str.equalsIgnoreCase("success")) {
                msg = " 支付成功！ ";
                Toast.makeText(RechargeActivity.this, msg, 2000).show();

            } else if (str.equalsIgnoreCase("fail")) {
                msg = " 支付失败！ ";
                Toast.makeText(RechargeActivity.this, msg, 2000).show();
            } else if (str.equalsIgnoreCase("cancel")) {
                msg = " 你已取消了本次订单的支付！ ";
                Toast.makeText(RechargeActivity.this, msg, 2000).show();
            }

        }

    }

    /**
     * Installs a watcher that normalises the amount's first character and recolours the pay
     * button. A leading dot gets a zero in front, and a leading zero not followed by a dot is
     * dropped. So ".5" becomes "0.5" and "05" becomes "5", while "0.5" is kept.
     */
    public void watchEditText() {
        if (amount_text != null) {
            amount_text.addTextChangedListener(new TextWatcher() {
                Drawable login = getResources().getDrawable(R.drawable.login);
                Drawable login_gray = getResources().getDrawable(R.drawable.login_gray);

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    log(s.toString());
                    // Only text of two or more characters is rewritten, so a lone "." or "0" stays
                    // as typed until the next character arrives.
                    if (s.length() > 1) {
                        // The watcher detaches itself while calling setText so its own rewrite
                        // does not re-enter onTextChanged. It is re-attached after both checks.
                        amount_text.removeTextChangedListener(this);
                        char s_first = s.charAt(0);
                        if ('.' == s_first) {
                            String str = "0" + s;
                            amount_text.setText(str);
                            // setText resets the cursor, so it is moved back to the end for
                            // further typing.
                            amount_text.setSelection(amount_text.length());
                        }
                        // Both checks look at the original s, so after a dot was prefixed this
                        // test sees '.', not '0', and does not fire. Only one leading zero is
                        // dropped per change: pasting "007" leaves "07", because the watcher is
                        // detached during the rewrite.
                        if ('0' == s_first && '.' != s.charAt(1)) {
                            CharSequence sub = s.subSequence(1, s.length());
                            amount_text.setText(sub);
                            amount_text.setSelection(amount_text.length());
                        }
                        amount_text.addTextChangedListener(this);
                    }

                    // validate reads the field after any rewrite. The button stays clickable
                    // either way and only its background changes, so the click handler validates
                    // again.
                    if (validate()) {
                        mButtonPay.setBackground(login);
                    } else {
                        mButtonPay.setBackground(login_gray);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Handles the rate response and dismisses the progress indicator shown by initRateManager.
     */
    class MyHttpHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(String content) {
            if (content != null) {
                super.onSuccess(content);
                try {
                    System.out.println("-------------------------------------------------------" + content);
                    // A leading byte-order mark is stripped so the text begins with the brace that
                    // JSONObject expects.
                    if (content != null && content.startsWith("\uFEFF")) {
                        content = content.substring(1);
                    }
                    JSONObject json = new JSONObject(content);

                    // The branch is chosen by a plain substring search of the raw text. A body
                    // without "flag" is read for its rate key, which is shown in myRate. A body
                    // containing it, such as {"flag":"0","msg":"..."}, has its msg shown as a
                    // toast.
                    if (content.indexOf("flag") == -1) {

                        String rate = json.getString("rate");
                        myRate.setText(rate);
                    } else {
                        String msg = json.getString("msg");
                        Toast.makeText(RechargeActivity.this, msg, 2000).show();
                    }
                    dismissProgress();
                } catch (JSONException e) {
                    // On malformed JSON the progress indicator is still dismissed so it does not
                    // stay on screen.
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // A network failure also dismisses the progress indicator shown by initRateManager.
            Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
            dismissProgress();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }

    /**
     * Handles the notice response. It shows no progress indicator and only updates the notice row
     * and the fields read by its click listener.
     */
    class MyHttpNoticeHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(String content) {
            if (content != null) {
                super.onSuccess(content);
                try {
                    System.out.println("-------------------------------------------------------" + content);
                    if (content != null && content.startsWith("\uFEFF")) {
                        content = content.substring(1);
                    }
                    JSONObject json = new JSONObject(content);
                    // "notice" is first read as text only to test for an empty string. When it is
                    // non-empty it is read as an array and only its first element is used; a
                    // missing key or an empty array ends in the JSONException catch.
                    String noticeS = json.getString("notice");
                    if (!"".equals(noticeS)) {
                        JSONObject notice = json.getJSONArray("notice").getJSONObject(0);
                        // These three fields are what the notice row's click listener forwards to
                        // NoticeItemActivity.
                        notice_id = notice.getString("notice_id");
                        title = notice.getString("title");
                        add_time = notice.getString("add_time");
                        myNoticeTitle.setText(title);
                        myNoticeTime.setText(add_time);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only a toast is shown here, since this request never opened a progress indicator.
         */
        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Toast.makeText(RechargeActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }


    /**
     * Handles the order response to the request built by initOrder.
     */
    class MyHttpOrderHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(String content) {
            if (content != null) {
                super.onSuccess(content);
                try {
                    System.out.println("-------------------------------------------------------" + content);
                    if (content != null && content.startsWith("\uFEFF")) {
                        content = content.substring(1);
                    }
                    JSONObject json = new JSONObject(content);
                    System.out.println(json);
                    // The progress indicator is dismissed before the flag is read, so it is gone
                    // whichever branch follows. A missing flag or msg key falls to the catch,
                    // which dismisses it again.
                    dismissProgress();

                    String flag = json.getString("flag");
                    if (flag!=null && "1".equals(flag)) {
                        // 返回的 msg 为支付页面地址
                        String url = json.getString("msg");
                        showTestToast("url:\n" + url);
                        // The address is opened with ACTION_VIEW, so whatever app handles that URI
                        // shows the payment page.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(myIntent);
                    } else {
                        // Any flag other than "1" is treated as an error, and its msg is shown as
                        // a toast.
                        String msg = json.getString("msg");
                        showToast(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
            // A network failure dismisses the progress indicator that initOrder showed.
            dismissProgress();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }
}
