/*
 * Changes the account password. The phone field, the old password and two new-password entries are
 * checked locally, then both passwords are MD5-hashed and posted with Utils.uid and the phone to
 * the changePwd endpoint. The same validate method runs on every keystroke to switch the button
 * background between active and grey. It runs again on click, where a failure only shows a toast.
 * The response handler reads flag and msg from the JSON reply and closes the screen only when flag
 * is "1".
 */
package com.garvifen.ca.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {

    private EditText userPhone;
    private EditText old_password;
    private EditText password;
    private EditText password2;
    private Button btnUpdate;
    /**
     * Modal loading dialog created by initManager; every response callback dismisses it.
     */
    private  ProgressDialog dialog;
    private ImageButton back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allActivity.add(this);
        setContentView(R.layout.updatepwd);
        
        back = (ImageButton) this.findViewById(R.id.back);
        userPhone = (EditText) this.findViewById(R.id.editPhone);
        old_password = (EditText) this.findViewById(R.id.editPwd);
        password = (EditText) this.findViewById(R.id.editNewPwd);
        password2 = (EditText) this.findViewById(R.id.editNewPwd2);
        btnUpdate = (Button)findViewById(R.id.btnUpdate);
        
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                if (validate()) {
                    initManager();
                } else {
                    // The button is never disabled, so each click checks again and only warns when
                    // the input is invalid.
                    showTestToast("请检查输入");
                }
            }
        });
        
        back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        watchAllEditText();
    }
    
    /**
     * Returns true only when the trimmed phone matches the mobile pattern, the old password is
     * non-empty, and both new entries are non-empty and equal. The checks stop at the first
     * failure.
     */
    private boolean validate() {
        boolean result = true;
        String phone = userPhone.getText().toString().trim();
        // These locals shadow the password fields, hence this.password to reach the views.
        String password = this.password.getText().toString().trim();
        String password2 = this.password2.getText().toString().trim();
        // Accepts 11 digits: one of the listed three-digit prefixes and then 8 more. For example,
        // 13812345678 passes through 13[0-9], while 15412345678 fails because 15 may not be
        // followed by 4.
        String phoneRegExp = "^((13[0-9])|(14[5-9])|(15[^4,\\D])|(16[2567])|(17[0-8])|(18[0-9])|(19[0-35-9]))\\d{8}$";
        Pattern p = Pattern.compile(phoneRegExp);
        Matcher m = p.matcher(phone);

        String pwdRegExp = "^[a-zA-Z]\\w{5,17}$";
        Pattern p1 = Pattern.compile(pwdRegExp);
        p1.matcher(password);
        
        // Only emptiness is checked for the old password, and it is not trimmed, so a single space
        // passes.
        String old = old_password.getText().toString();
        if (!m.find()) {
            result = false;
        } else if ("".equals(old)) {
            result = false;
        } else if ("".equals(password)) {
            result = false;
        } else if ("".equals(password2)) {
            result = false;
        } else if (!password2.equals(password)){
            result = false;
        }

        return result;
    }

    /**
     * Reads the fields again instead of reusing validate's values. The new password is trimmed
     * before hashing, while the old one is hashed as typed, and the mobile number is sent
     * untrimmed.
     */
    private void initManager() {
        String old = old_password.getText().toString();
        old = Utils.md5(old);
        String pwd = password.getText().toString().trim();
        pwd = Utils.md5(pwd);
        if (Utils.getNetStatement(getApplicationContext())) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("uid", Utils.uid+"");
            params.put("old_password", old);
            params.put("password", pwd);
            params.put("mobile", userPhone.getText().toString());
            client.post(Utils.SERVER_URL + "index.php/Index/changePwd", params, new MyHttpHandler());
            // Shown once the post is queued. It is indeterminate and cannot be cancelled, so the
            // user waits until a callback dismisses it.
            dialog = ProgressDialog.show(this, "Loading...                         ", "Please wait...                ", true, false);
        } else {
            // No request is sent and no dialog is shown on this branch, so nothing needs
            // dismissing.
            Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
        }
    }

    public void watchAllEditText(){
        watchEditText(userPhone);
        watchEditText(old_password);
        watchEditText(password);
        watchEditText(password2);
    }
    
    /**
     * Null views are skipped. Each watcher loads its own copies of the two button drawables once,
     * then checks all fields again on every change, so editing any one field can turn the button
     * active or grey.
     */
    public void watchEditText(EditText editText){
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                Drawable login = getResources().getDrawable(R.drawable.login);
                Drawable login_gray = getResources().getDrawable(R.drawable.login_gray);
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    if (editText == userPhone) {
                        // Only edits to the phone field are passed to log, with the field's full
                        // current text.
                        log(s.toString());
                    }
                    if (validate()) {
                        btnUpdate.setBackground(login);
                    } else {
                        btnUpdate.setBackground(login_gray);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
    
    class MyHttpHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }


        @Override
        public void onSuccess(String content) {
            if (null != content) {
                super.onSuccess(content);
                try {
                    System.out.println("-------------------------------------------------------"
                            + content);
                    String jsonString = null;
                    if (content != null && content.startsWith("\ufeff")) {
                        jsonString = content.substring(1);
                    } else {
                        jsonString = content;
                    }
                    JSONObject obj = new JSONObject(jsonString);
                    
                    // Both flag and msg are required. A reply missing either goes to the catch,
                    // which closes the dialog without any toast.
                    String state = obj.getString("flag");
                    String msg = obj.getString("msg");
                    // Flag "1" means the server accepted the change: the dialog closes, msg is
                    // shown and the screen finishes. Any other flag shows msg and leaves the
                    // screen open with the inputs unchanged.
                    if(state.equals("1")){
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        UpdatePasswordActivity.this.finish();
                    }else{
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // Transport failures show a general connection toast, since there is no server msg to
            // display.
            super.onFailure(error, content);
            Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }
}
