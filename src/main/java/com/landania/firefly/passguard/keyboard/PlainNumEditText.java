/*
 * A digits-only field that keeps the system soft keyboard hidden and is edited through inputString
 * and inputDel. Each edit splices the change into the current text and inserts a "^" marker where
 * the cursor should land. format then removes the marker, shows the text without grouping and
 * moves the selection there. Paste is routed through the same path after non-digits are stripped.
 */
package com.landania.firefly.passguard.keyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;

public class PlainNumEditText extends EditText {
    private static final String tag = "PlainNumEditText";
    /**
     * Caps the length of each inserted string and, without a selection, the total length after
     * spaces are removed.
     */
    private int lengthLimit = 30; //最大输入长度
    private static final String cursor = "^";
    /**
     * Matches every non-digit character, so replaceAll with "" keeps digits only.
     */
    private static final String regEx = "[^\\d]"; //输入时限制非法字符

    public PlainNumEditText(Context context) {
        super(context);
        forbidSystemKeyboard(context);
    }

    public PlainNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        forbidSystemKeyboard(context);
    }

    public PlainNumEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        forbidSystemKeyboard(context);
    }


    /**
     * From API 15 the keyboard-on-focus setter is looked up by name and called with false, with
     * failures only logged; older versions fall back to TYPE_NULL. Clicks and touches also hide
     * any open keyboard.
     */
    private void forbidSystemKeyboard(final Context context) {
        if (Build.VERSION.SDK_INT >= 15) {
            String methodName = "setSoftInputShownOnFocus";
            if (Build.VERSION.SDK_INT >= 16) {
                methodName = "setShowSoftInputOnFocus";
            }
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(this, false);
            } catch (Exception e) {
                Log.e(tag, "setShowSoftInputOnFocus", e);
                e.printStackTrace();
            }
        } else {
            this.setInputType(InputType.TYPE_NULL);
        }
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the touch first so focus and selection still work, and its result
        // is returned after the keyboard is hidden.
        boolean re = super.onTouchEvent(event);
        //隐藏输入游标，隐藏系统输入法（即使是第三方输入法，我们的安全键盘仍不应与之同时存在）
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        return re;
    }

    /**
     * 拦截系统粘贴，改为过滤后输入
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste is consumed and reported as handled even if filtering throws, so raw clipboard
        // text never reaches the superclass.
        if (id == android.R.id.paste) {
            try {
                pasteFilter();
            }catch (Exception e) {
                Log.e(tag, e.toString() + " PlainNumEditText.paste error!", e);
            }
            return true;
        } else {
            return super.onTextContextMenuItem(id);
        }
    }
    /**
     * 粘贴过滤
     */
    private void pasteFilter() {
        CharSequence paste = null;
        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clip.hasPrimaryClip()) {
                // Only the first item of the primary clip is read, coerced to text; with no
                // primary clip nothing is pasted.
                ClipData.Item item = clip.getPrimaryClip().getItemAt(0);
                if (item != null) {
                    paste = item.coerceToText(getContext());
                }
            }
        } else {
            android.text.ClipboardManager clip = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            paste = clip.getText();
        }
        if (paste != null) {
            // inputString drops the filtered paste whole if it is empty or longer than
            // lengthLimit.
            inputString(paste.toString().replaceAll(regEx, ""));
        }
    }

    /**
     * 直接更新文本内容、光标位置
     */
    private void updateText(String text, int cursorPos) {
        setText(text);
        setSelection(cursorPos);
    }

    /**
     * 更新文本在界面上的显示，并修改光标位置
     *
     * @return 去掉光标标记后的文本
     */
    private String format(String text) {
        if (text == null || "".equals(text.trim())) {
            return text;
        }
        //去掉光标标记，光标移到标记所在位置
        int cursorPos = text.indexOf(cursor);
        if (cursorPos >= 0) {
            text = text.replace(cursor, "");
            updateText(text, cursorPos);
        } else {
            updateText(text, text.length());
        }
        return text;
    }

    /**
     * 输入字符串，不知道输入结果，但有个光标标记
     *
     */
    public void inputString(String str) {
        // The length check on str holds in both branches; on an empty field no marker is added, so
        // the cursor ends after the inserted text.
        if (str != null && !"".equals(str) && str.length() <= lengthLimit) {
            String text = this.getText().toString();//原内容
            if ("".equals(text)) {//text为空时，直接填入字符串
                text = String.valueOf(str);
                format(text);
            } else {
                // A selection is replaced by str, and then the total may exceed lengthLimit;
                // spaces are removed only after the splice, so these offsets still match the shown
                // text.
                int selStart = this.getSelectionStart();//选择开始位置
                int selEnd = this.getSelectionEnd();//选择结束位置
                //现在无选择和粘贴的最大长度限制，前面可以处理，后面总是原文本中没有了selText
                if (text.replace(" ", "").length() + str.length() <= lengthLimit || selEnd != selStart) {
                    //未超过最大长度则插入，或者有选择的插入可以可越过最大长度
                    text = text.substring(0, selStart) + str + cursor + text.substring(selEnd);
                    text = text.replace(" ", "");
                    format(text);
                }
            }
        }
    }

    /**
     * 删除时，左侧：有选择时删除选择掉的串，无选择时删除字符
     */
    public void inputDel() {
        String text = this.getText().toString();//原内容
        if ("".equals(text.trim())) {//text为空时
            text = "";
            updateText(text, text.length());
        } else {
            int selStart = this.getSelectionStart();//选择开始位置
            int selEnd = this.getSelectionEnd();//选择结束位置
            // A selection is cut and replaced by the marker; otherwise the character left of the
            // cursor goes, and at position 0 nothing happens. "1234" with the cursor at 3 becomes
            // "12^4", shown as "124" with the cursor at 2.
            if (selEnd != selStart) {
                text = text.substring(0, selStart) + cursor + text.substring(selEnd);
                text = text.replace(" ", "");
                format(text);
            } else {
                if (selStart > 0) {
                    text = text.substring(0, selStart - 1) + cursor + text.substring(selEnd);
                    text = text.replace(" ", "");
                    format(text);
                }
            }
        }
    }

    public int getLengthLimit() {
        return lengthLimit;
    }

    /**
     * A new limit is not applied to text already in the field.
     */
    public void setLengthLimit(int lengthLimit) {
        this.lengthLimit = lengthLimit;
    }
}
