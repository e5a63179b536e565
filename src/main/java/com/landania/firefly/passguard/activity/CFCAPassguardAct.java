/*
 * Shows a PassGuardEdit password field with confirm and cancel buttons and reports the outcome to
 * a static OnKeyboardConfirm listener. onCreate configures the field and starts its keyboard,
 * wires the buttons, and moves the button panel above the keyboard while it is shown. Confirm
 * passes getOutput1() to the listener and cancel passes null; both stop the keyboard and finish.
 * onDestroy releases the field.
 */
package com.landania.firefly.passguard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cmbc.passguard.PassGuardEdit;
import cn.cmbc.passguard.doAction;

import com.landania.firefly.R;
import com.landania.firefly.login.LoginManager;
import com.landania.firefly.passguard.keyboard.OnKeyboardConfirm;

public class CFCAPassguardAct extends Activity {

    private static final String TAG = CFCAPassguardAct.class.getSimpleName();

    /**
     * Static, so it must be set before launch and applies to every instance. A listener must treat
     * a null argument as cancel.
     */
    private static OnKeyboardConfirm sOnKeyboardConfirm;

    private Button mBtnCancel;
    private Button mBtnConfirm;
    private PassGuardEdit mPassGuardEdit;
    private LinearLayout mLinearLayout;

    public static void setOnKeyboardConfirm(OnKeyboardConfirm keyboardConfirm) {
        sOnKeyboardConfirm = keyboardConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fw_activity_cfcapassguard);

        initView();
    }

    private void initView() {
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mPassGuardEdit = findViewById(R.id.passguardEdit);
        mLinearLayout = findViewById(R.id.ll_keyboard);

        initPassGuardEdit();
        
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPassGuardEdit != null) {
                    mPassGuardEdit.StopPassGuardKeyBoard();

                    if (sOnKeyboardConfirm != null) {
                        // The keyboard is stopped before its output is read and handed to the
                        // listener.
                        sOnKeyboardConfirm.confirm(mPassGuardEdit.getOutput1());
                    }

                }
                finish();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPassGuardEdit != null) {
                    mPassGuardEdit.StopPassGuardKeyBoard();

                    if (sOnKeyboardConfirm != null) {
                        // Cancel reports through the same confirm method, with null in place of
                        // output.
                        sOnKeyboardConfirm.confirm(null);
                    }
                }

                finish();
            }
        });

        mPassGuardEdit.setKeyBoardHideAction(new doAction() {
            @Override
            public void doActionFunction() {
                // When the keyboard hides, the bottom margin returns to 0 and the panel drops
                // back. The cast requires ll_keyboard to sit inside a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mLinearLayout.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                mLinearLayout.setLayoutParams(layoutParams);
            }
        });

        mPassGuardEdit.setKeyBoardShowAction(new doAction() {
            @Override
            public void doActionFunction() {
                int height = mPassGuardEdit.getKeyBoardHeight();
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mLinearLayout.getLayoutParams();
                // The bottom margin equals the keyboard height, so a height of 600 becomes a
                // 600-pixel margin that keeps the buttons above the keyboard.
                layoutParams.setMargins(0, 0, 0, height);
                mLinearLayout.setLayoutParams(layoutParams);

            }
        });

        mPassGuardEdit.requestFocus();
    }

    private void initPassGuardEdit() {
        // Every setting is applied before initPassGuardKeyBoard, which is called last. The cipher
        // key comes from LoginManager for this context.
        mPassGuardEdit.setCipherKey(LoginManager.getInstance(this).getPassguardKey());
        mPassGuardEdit.setEncrypt(true);
        mPassGuardEdit.setButtonPress(true);
        mPassGuardEdit.setMaxLength(20);
        mPassGuardEdit.setShowPassword(false);
        mPassGuardEdit.setWatchOutside(true);
        mPassGuardEdit.setPublicKey(0,
                "30818702818100B9800F6965ECCDD3621E2DF1974FEDF8B8BFCD5ECF58155DCB279CAA8F8838480B6DFC973752CC678C2A291A799927C08CCD7CB31218DB8B3A5A675C4E83B997F7D0479C3692DD53D52B52C61ECEE4708B1C0F2199001DD298A52BBF5750EDED9F03CA05B19E295D84CFB1798E084458E972A506F6629C4B22509713B9C72F5F020103", "D244E8214F4EF70CEB26DBD3AE387B5F6EFCBC3396007476E44A0B3A26705B1285A7716A4C05205E3CD0D3B992B3528026E7DEE7FC1850D2957311A00937248EF48EBA9E42896A3A1ED47BC1901F4F8917D2023C28F888C442EFCE242FB0936B0549B3FC83F2A381FADCC430C8AEE7E50F70A0580B745DBBB75FA099C301B02D");
        // Accepts 6 to 20 letters or digits, which fits the maximum length of 20 set above.
        // "abc12", with 5 characters, does not match.
        mPassGuardEdit.setMatchRegex("[0-9a-zA-Z]{6,20}");
        mPassGuardEdit.initPassGuardKeyBoard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPassGuardEdit != null) {
            // Releases the field when the activity goes away, whichever button closed it.
            mPassGuardEdit.destory();
        }
    }
}
