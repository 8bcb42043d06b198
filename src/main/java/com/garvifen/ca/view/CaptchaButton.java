/*
 * A button that gates a verification-code request behind a 60-second countdown and, optionally, a
 * phone-number check. The internal click handler installed by init starts the countdown and then
 * forwards to the listener kept by setOnClickListener. countDown reschedules itself on the UI
 * thread each second until zero, when validate restores the active background. The valid and
 * countDown fields together decide the background and whether clicks are accepted.
 */
package com.garvifen.ca.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvifen.ca.activity.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;

/**
 * Title: 验证码Button<br>
 * Description: 验证码Button<br>
 */
@EView
public class CaptchaButton extends Button {

    /**
     * Starting countdown value in seconds, since each countDown step runs after a 1000 ms delay.
     */
    static int MAX_COUNT = 60;

    /**
     * Seconds remaining; zero means no countdown is running and a click may start one.
     */
    int countDown;

    OnClickListener onClickListener;

    EditText phoneNumEditText;

    boolean valid = true;

    public CaptchaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is only stored, so the handler from init stays registered and calls it only
        // when a countdown actually starts.
        this.onClickListener = onClickListener;
    }

    @AfterViews
    void init() {
        setText("获取验证码");
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks during a countdown or while the bound phone field fails the check are
                // ignored, so the caller's listener never fires.
                if (countDown == 0 && valid) {
                    countDown = MAX_COUNT;
                    setText("请等待" + countDown + "秒");
                    countDown();
                    setBackground(getContext().getResources().getDrawable(R.drawable.login_gray));
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                }
            }
        });
        validate();
    }

    @UiThread(delay = 1000)
    void countDown() {
        // Example: from 1 the decrement gives 0, so the else branch resets the label and
        // recomputes the background.
        countDown--;
        if (countDown > 0) {
            setText("请等待" + countDown + "秒");
            countDown();
        } else {
            setText("获取验证码");
            validate();
        }
    }

    /**
     * 绑定手机编辑框
     * 
     * @param editText
     */
    public void bindPhoneEdit(EditText editText) {
        phoneNumEditText = editText;
        watchEditText(editText);
        // Starts invalid so the button stays gray until a text change in the field matches the
        // pattern.
        valid = false;
        validate();
    }

    /**
     * 校验按钮状态
     */
    private void validate() {
        if (valid && countDown == 0) {
            setBackground(getContext().getResources().getDrawable(R.drawable.identifying));
        } else {
            setBackground(getContext().getResources().getDrawable(R.drawable.login_gray));
        }
    }

    /**
     * 监控手机编辑框
     * 
     * @param editText
     */
    private void watchEditText(EditText editText) {
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Accepts exactly 11 digits, a listed three-character prefix plus eight
                    // digits; the anchors make find() test the whole text.
                    String phoneRegExp = "^((13[0-9])|(14[5-9])|(15[^4,\\D])|(16[2567])|(17[0-8])|(18[0-9])|(19[0-35-9]))\\d{8}$";
                    Pattern p = Pattern.compile(phoneRegExp);
                    Matcher m = p.matcher(s.toString());
                    valid = m.find();
                    validate();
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

}
