/*
 * Shows a digits-only keypad without a point key and writes presses into a PlainNumEditText capped
 * by the "lengthLimit" extra, which defaults to 15. The initial value comes from the "text" extra.
 * Holding delete repeats inputDel every 100 ms through a Handler until the field empties or the
 * finger lifts, with isDelRun keeping a single chain. Confirm passes the raw field text to a
 * static OnKeyboardConfirm and then closes, while cancel only closes.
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

import com.landania.firefly.passguard.keyboard.OnKeyboardConfirm;
import com.landania.firefly.passguard.keyboard.PlainNumEditText;
import com.landania.firefly.resource.ResourceManager;

public class PlainNumKeyboardAct extends Activity implements android.view.View.OnClickListener{
	private static final String tag = "PlainNumKeyboard";
	private Button btn_zero;//0
	private Button btn_one;//1
	private Button btn_two;//2
	private Button btn_three;//3
	private Button btn_four;//4
	private Button btn_five;//5
	private Button btn_six;//6
	private Button btn_seven;//7
	private Button btn_eight;//8
	private Button btn_nine;//9
	private Button btn_del;
	private Button btn_confirm;
	private Button btn_cancel;

	private PlainNumEditText editText;

	/**
	 * Static and shared by all instances; register it with setOnKeyboardConfirm before starting
	 * the activity.
	 */
	private static OnKeyboardConfirm onKeyboardConfirm; 
	
	private ResourceManager mResource;
	
	/**
	 * Read once in init and passed to the edit text before any text goes in.
	 */
	private int lengthLimit;
	
	public static void setOnKeyboardConfirm(OnKeyboardConfirm k){
		onKeyboardConfirm = k;
	}
	
	/**
	 * Guards startDelThread and stopDelThread so at most one delete chain is queued.
	 */
	private boolean isDelRun = false;
	
	private Handler mHandler = new Handler();
	//long click del 
	Runnable DelThread = new Runnable() {
	    private static final long interval = 100;
	    public void run() {
			if (editText.getText()==null || "".equals(editText.getText().toString())) {
				stopDelThread();
			} else {
				editText.inputDel();
				mHandler.postDelayed(this, interval);
			}
	    }
	};
	
	private void startDelThread(){
		if (!isDelRun) {
			isDelRun = true;
			// A delay of 0 runs the first delete on the next pass of the message loop, right after
			// the long press registers.
			mHandler.postDelayed(DelThread, 0);
		}
	}
	private void stopDelThread(){
		if (isDelRun) {
			mHandler.removeCallbacks(DelThread);
			isDelRun = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, or Android refuses the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mResource = ResourceManager.getInstance(getApplicationContext());
		int id = mResource.getLayoutId("fw_widget_keyboard_plainnum");
		setContentView(id);
		init();
		// btn_none is given only a background and no listener, so tapping it triggers nothing
		// here.
		id = mResource.getId("btn_none");
		this.findViewById(id).setBackgroundResource(mResource.getDrawableId("fw_right_key_pressed"));
	}
	
	private void init(){
		lengthLimit = this.getIntent().getIntExtra("lengthLimit",15);
		int top_panel_id = mResource.getId("top_panel");
		LinearLayout top_panel = (LinearLayout)findViewById(top_panel_id);
		top_panel.getBackground().setAlpha(140);

		int id = mResource.getId("digitalText");
		editText = (PlainNumEditText)findViewById(id);
		// The limit is set first so the initial text goes through inputString, the same path key
		// presses use.
		editText.setLengthLimit(lengthLimit);
		editText.inputString(this.getIntent().getStringExtra("text"));
		editText.setBackgroundResource(mResource.getDrawableId("fw_keyboard_edittext_bg"));

		id = mResource.getId("btn_zero");
		btn_zero = (Button)findViewById(id);
		btn_zero.setOnClickListener(this);

		id = mResource.getId("btn_one");
		btn_one = (Button)findViewById(id);
		btn_one.setOnClickListener(this);

		id = mResource.getId("btn_two");
		btn_two = (Button)findViewById(id);
		btn_two.setOnClickListener(this);

		id = mResource.getId("btn_three");
		btn_three = (Button)findViewById(id);
		btn_three.setOnClickListener(this);

		id = mResource.getId("btn_four");
		btn_four = (Button)findViewById(id);
		btn_four.setOnClickListener(this);

		id = mResource.getId("btn_five");
		btn_five = (Button)findViewById(id);
		btn_five.setOnClickListener(this);

		id = mResource.getId("btn_six");
		btn_six = (Button)findViewById(id);
		btn_six.setOnClickListener(this);

		id = mResource.getId("btn_seven");
		btn_seven = (Button)findViewById(id);
		btn_seven.setOnClickListener(this);

		id = mResource.getId("btn_eight");
		btn_eight = (Button)findViewById(id);
		btn_eight.setOnClickListener(this);

		id = mResource.getId("btn_nine");
		btn_nine = (Button)findViewById(id);
		btn_nine.setOnClickListener(this);

		id = mResource.getId("btn_del");
		btn_del = (Button)findViewById(id);
		btn_del.setOnClickListener(this);
		// Returning true consumes the long press, so release does not also trigger onClick and one
		// more delete.
		btn_del.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				startDelThread();
				return true;
			}
		});
		// Returns false so click and long-click detection still see the events; lifting the finger
		// ends the repeating delete.
		btn_del.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isDelRun) {
						stopDelThread();
					}
				}
				return false;
			}
		});
		
		id = mResource.getId("btn_confirm");
		btn_confirm = (Button)findViewById(id);
		btn_confirm.setOnClickListener(this);
		
		id = mResource.getId("btn_cancel");
		btn_cancel = (Button)findViewById(id);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares against the buttons bound in init; unlike the decimal keypad there is no point
		// key.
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
		} else if (v.equals(btn_del)) {
			editText.inputDel();
		} else if (v.equals(btn_confirm)){
			confirm();
		} else if (v.equals(btn_cancel)) {
			finish();
		} 
	}
	
	private void confirm() {
		try{
			if(onKeyboardConfirm != null){
				// Sends the field's displayed text unchanged; any exception is logged and the
				// finally block still closes the screen.
				onKeyboardConfirm.confirm(editText.getText().toString());
			}
		}catch(Exception e){
			Log.e(tag, e.toString() + " PlainNumKeyboardAct.confirm() error!", e);
		}finally{
			finish();
		}
	}
}
