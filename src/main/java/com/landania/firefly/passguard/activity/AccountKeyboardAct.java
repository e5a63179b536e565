/*
 * Runs a full-screen numeric keypad that edits an AccountEditText and hands the result to a static
 * OnKeyboardConfirm listener. The starting text and a length limit come from the launching Intent.
 * Digit and minus buttons append through inputString. The delete button removes one character per
 * click, or repeats every 100 ms while held. Confirm strips spaces, passes the text to the
 * listener and closes; cancel closes without calling it. The listener must be set through
 * setOnKeyboardConfirm before the activity starts, and it stays set for later launches.
 */
package com.landania.firefly.passguard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landania.firefly.passguard.keyboard.AccountEditText;
import com.landania.firefly.passguard.keyboard.OnKeyboardConfirm;
import com.landania.firefly.resource.ResourceManager;

public class AccountKeyboardAct extends Activity implements View.OnClickListener{

	private static final String tag = "AccountKeyboard";

	/**
	 * Shared by all instances, and nothing here clears it, so a listener set once is reused until
	 * replaced.
	 */
	private static OnKeyboardConfirm onKeyboardConfirm;

	private Button btn_one;
	private Button btn_two;
	private Button btn_three;
	private Button btn_four;
	private Button btn_five;
	private Button btn_six;
	private Button btn_seven;
	private Button btn_eight;
	private Button btn_nine;
	private Button btn_sub;
	private Button btn_zero;
	private Button btn_del;
	private Button btn_confirm;
	private Button btn_cancel;

	private AccountEditText editText;
	private int lengthLimit;

	/**
	 * Guards against posting DelThread twice. It is true from a long press until release, or until
	 * the text is empty.
	 */
	private boolean isDelRun = false;
	private Handler mHandler = new Handler();

	private ResourceManager mResource;

	public static void setOnKeyboardConfirm(OnKeyboardConfirm onKeyboardConfirm) {
		AccountKeyboardAct.onKeyboardConfirm = onKeyboardConfirm;
	}

	/**
	 * Despite its name, this is a Runnable run on the UI thread through mHandler. Each pass
	 * deletes one character and reposts itself 100 ms later. With 5 characters it deletes at 0,
	 * 100, 200, 300 and 400 ms, then the pass at 500 ms finds the text empty and stops.
	 */
	Runnable DelThread = new Runnable() {
		private static final long interval = 100L;

		@Override
		public void run() {

			if(editText.getText() == null || "".equals(editText.getText().toString())) {
				// Stopping here also resets isDelRun, so the next long press can start again.
				stopDelThread();
			} else {
				editText.inputDel();
				mHandler.postDelayed(this, interval);
			}
		}
	};

	private void startDelThread() {
		if(!isDelRun){
			isDelRun = true;
			mHandler.postDelayed(DelThread, 0);
		}
	}

	private void stopDelThread() {
		if(isDelRun) {
			mHandler.removeCallbacks(DelThread);
			isDelRun=false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mResource = ResourceManager.getInstance(getApplicationContext());

		setContentView(mResource.getLayoutId("fw_widget_keyboard_account"));
		init();
	}

	private void init() {
		// Defaults to 30 when the Intent carries no lengthLimit. It is set on the edit text before
		// the initial text is inserted, so the limit is in place first.
		lengthLimit = getIntent().getIntExtra("lengthLimit", 30);
		LinearLayout topPanel = (LinearLayout)findViewById(mResource.getId("top_panel"));
		// Alpha 140 out of 255 makes the panel background partly transparent.
		topPanel.getBackground().setAlpha(140);

		editText = (AccountEditText)findViewById(mResource.getId("digitalText"));
		editText.setLengthLimit(lengthLimit);
		editText.inputString(getIntent().getStringExtra("text"));
		editText.setBackgroundResource(mResource.getDrawableId("fw_keyboard_edittext_bg"));

		btn_zero=(Button)findViewById(mResource.getId("btn_zero"));
		btn_zero.setOnClickListener(this);
		btn_one=(Button)findViewById(mResource.getId("btn_one"));
		btn_one.setOnClickListener(this);
		btn_two=(Button)findViewById(mResource.getId("btn_two"));
		btn_two.setOnClickListener(this);
		btn_three=(Button)findViewById(mResource.getId("btn_three"));
		btn_three.setOnClickListener(this);
		btn_four=(Button)findViewById(mResource.getId("btn_four"));
		btn_four.setOnClickListener(this);
		btn_five=(Button)findViewById(mResource.getId("btn_five"));
		btn_five.setOnClickListener(this);
		btn_six=(Button)findViewById(mResource.getId("btn_six"));
		btn_six.setOnClickListener(this);
		btn_seven=(Button)findViewById(mResource.getId("btn_seven"));
		btn_seven.setOnClickListener(this);
		btn_eight=(Button)findViewById(mResource.getId("btn_eight"));
		btn_eight.setOnClickListener(this);
		btn_nine=(Button)findViewById(mResource.getId("btn_nine"));
		btn_nine.setOnClickListener(this);
		btn_sub=(Button)findViewById(mResource.getId("btn_sub"));
		btn_sub.setOnClickListener(this);


		btn_del=(Button)findViewById(mResource.getId("btn_del"));
		btn_del.setOnClickListener(this);

		btn_del.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {

				// Returning true consumes the long press, so no click, and so no extra single
				// deletion, follows it.
				startDelThread();
				return true;
			}
		});

		btn_del.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing the button stops the repeat. Returning false lets the button still
				// handle clicks and long presses.
				if(event.getAction() == MotionEvent.ACTION_UP && isDelRun){
                    stopDelThread();
                }
				return false;
			}
		});

		btn_confirm=(Button)findViewById(mResource.getId("btn_confirm"));
		btn_confirm.setOnClickListener(this);

		btn_cancel=(Button)findViewById(mResource.getId("btn_cancel"));
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity; a view that matches none is ignored.
		if (v.equals(btn_one)) {
			editText.inputString("1");
		} else if (v.equals(btn_two)) {
			editText.inputString("2");
		} else if (v.equals(btn_three)) {
			editText.inputString("3");
		} else if (v.equals(btn_four)) {
			editText.inputString("4");
		} else if (v.equals(btn_five)) {
			editText.inputString("5");
		} else if (v.equals(btn_six)) {
			editText.inputString("6");
		} else if (v.equals(btn_seven)) {
			editText.inputString("7");
		} else if (v.equals(btn_eight)) {
			editText.inputString("8");
		} else if (v.equals(btn_nine)) {
			editText.inputString("9");
		} else if (v.equals(btn_zero)) {
			editText.inputString("0");
		} else if (v.equals(btn_sub)) {
			editText.inputString("-");
		} else if (v.equals(btn_del)) {
			editText.inputDel();
		} else if (v.equals(btn_confirm)) { //确认
			confirm();
		} else if (v.equals(btn_cancel)) { //取消
			finish();
		}
	}

	private void confirm() {
		try {
			if (onKeyboardConfirm != null) {
                // Spaces are stripped before the callback, so "12 34" is delivered as "1234".
                onKeyboardConfirm.confirm(editText.getText().toString().replace(" ", ""));
            }
		} catch (Exception e) {
			// Any exception from the listener is logged, not propagated, and finally closes the
			// keypad either way.
			Log.e(tag, e.toString()+" AccountKeyboardAct.confirm() error !",e);
		} finally {
			finish();
		}
	}

}
