/*
 * Shows the outcome of a withdrawal. The amount, holder and card number come from the launching
 * intent's string extras. The time is taken when the screen is created, and the OK button just
 * closes the screen.
 */
package com.garvifen.ca.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 提现成功：金额、持卡人、卡号和时间
 */
public class SuccesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.succes);
		TextView money = (TextView) findViewById(R.id.money);
		TextView holder = (TextView) findViewById(R.id.holder);
		TextView cardId = (TextView) findViewById(R.id.card_id);
		TextView time = (TextView) findViewById(R.id.time);
		Bundle extras = getIntent().getExtras();
		// Without extras, the three fields keep whatever text the layout gives them.
		if (extras != null) {
			money.setText(extras.getString("money"));
			holder.setText(extras.getString("holder"));
			cardId.setText(extras.getString("card_num"));
		}
		// This is the clock at creation, formatted to the minute. It is not a time passed in by
		// the caller.
		time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
				.format(new Date()));
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
