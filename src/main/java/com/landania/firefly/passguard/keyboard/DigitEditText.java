/*
 * A money-style number field that takes no soft-keyboard input and is fed one character at a time
 * through inputString and inputDel. Each accepted digit or point is added to the comma-free text,
 * format regroups the integer part with commas, and the cursor stays at the end.
 * getTextWithoutFormat and getTextWithoutFormat2 turn the shown text back into plain numbers.
 */
package com.landania.firefly.passguard.keyboard;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * 数字Edit
 */
public class DigitEditText extends EditText {
    private static final String tag = "DigitEditText";

    /**
     * Number of fraction digits allowed; setDigit ignores values of zero or below.
     */
    private int digit = 2; //小数点后位数
    /**
     * Formats only the integer part, which is first parsed as a double, regrouping it with commas.
     */
    private DecimalFormat fmt = new DecimalFormat("#,###,###,###.##");
    private int maxLength = 20; //最大输入长度，小数点不算，小数点后的算
    private int maxIntegerLength = 12; //最大整数长度

    public DigitEditText(Context context) {
        super(context);
        init();
    }

    public DigitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setInputType(InputType.TYPE_NULL);
        this.setFocusableInTouchMode(false);
    }

    //============================================display format methods======================================

    /**
     * 获取不带分隔符的显示文本
     */
    public String getTextWithoutFormat() {
        String text = this.getText().toString();
        if ("".equals(text.trim())) {
            text = "0.00";
        } else {
            text = text.replace(",", "");
            //为小数补0到digit位
            int index = text.indexOf(".");
            if (index == -1) {
                //无小数点
                text = text + ".00";
            } else {
                // Pads the fraction to digit places: with digit 2, "1,234.5" gives index 4 and
                // scale 1, so "1234.50"; a trailing point as in "12." gets two zeros.
                int scale = digit - (text.length() - 1 - index);
                StringBuffer sb = new StringBuffer(text);
                for (; scale > 0; scale--) {
                    sb.append("0");
                }
                text = sb.toString();
            }
        }
        return text;
    }


    /**
     * 获取不带分隔符的显示文本，末尾的小数点去掉
     */
    public String getTextWithoutFormat2() {
        String text = this.getText().toString();
        if ("".equals(text.trim())) {
            text = "0";
        } else {
            text = text.replace(",", "");
            // A trailing point is removed: "1,234." gives "1234".
            if (text.contains(".") && text.endsWith(".")) {
                text = text.replaceAll("\\.", "");
            }
        }
        return text;
    }

    /**
     * 输入的字符串，如键盘输入为 0-9或.,超过范围作废
     *
     * @param str
     */
    public void inputString(String str) {
        // Only a lone "." or a single digit is acted on; longer strings and other characters are
        // ignored.
        if (str != null && !str.trim().equals("")) {
            if (".".equals(str)) {
                inputPoint();
            } else if (str.matches("\\d")) {
                inputNum(Integer.valueOf(str));
            }
        }
    }

    /**
     * 输入数字
     *
     * @param num
     */
    private void inputNum(int num) {
        String text = this.getText().toString().replace(",", ""); //不带逗号的数字
        boolean flag = false;//判断是否可以输入
        int index = text.indexOf("."); //点位于字符串中的位置
        int len = text.length();
        // Without a point the integer digits are capped by both maxLength and maxIntegerLength, so
        // 12 by default; with a point, len - 1 leaves the point out of the maxLength count.
        if (index == -1) {
            //无点
            if (len < maxLength && len < maxIntegerLength) {
                flag = true; //整数部分未达到最大位数，可以继续输入，逗号是没计算进去的
            }
        } else {
            //已有点
            if (len - 1 - index < digit && len - 1 < maxLength) {
                //小数部分未达到最大位数并且最大输入长度没超，可以继续输入
                flag = true;
            }
        }
        if (flag) {
            text = text + String.valueOf(num);
            text = format(text);
            updateText(text, text.length());
        }
    }

    /**
     * 格式化文本在界面上的显示，不添加点
     *
     * @return 带逗号分隔的文本
     */
    private String format(String text) {
        if (text == null || "".equals(text.trim())) {
            return text;
        }
        String result = text;
        // The integer part goes through the double formatter, which drops leading zeros ("05"
        // shows as "5"); the point and fraction are appended untouched, so "12345.6" becomes
        // "12,345.6".
        int index = text.indexOf(".");
        if (index == -1) {
            result = fmt.format(Double.parseDouble(result));
        } else {
            String integerPart = text.substring(0, index); //整数部分，不带小数点
            result = fmt.format(Double.parseDouble(integerPart)) + text.substring(index); // 取小数点及后面的字符
        }
        return result;
    }

    /**
     * 添加点
     */
    private void inputPoint() {
        String text = this.getText().toString();
        String temp = text.replaceAll(",", ""); //不带逗号的数字
        if ("".equals(text.trim())) {
            //没填数据，直接添加"0."
            text = "0.";
        } else {
            // A point is refused once a point is present or the digit count reaches maxLength.
            if (digit > 0 && !text.contains(".") && temp.length() < maxLength) {
                //小数位数不为0并且没有点，可以输入点
                text = text + ".";
            }
        }
        updateText(text, text.length());
    }

    /**
     * 删除时
     */
    public void inputDel() {
        String text = this.getText().toString();
        text = text.replace(",", "");
        if (text.length() > 0) {
            // Deletes the last character and regroups: "1,234.5" becomes "1234." and shows as
            // "1,234."; removing the only digit leaves "", which format returns as is.
            text = text.substring(0, text.length() - 1);
            text = format(text);
        } else {
            text = "";
        }
        updateText(text, text.length());
    }

    /**
     * 直接更新文本内容、光标位置
     */
    private void updateText(String text, int cursorPos) {
        setText(text);
        setSelection(cursorPos);
    }

    /**
     * 保留小数点后的位数，不大于0不修改
     *
     * @param digit
     */
    public void setDigit(int digit) {
        if (digit <= 0) {
            return;
        }
        this.digit = digit;
    }

    /**
     * 传入的字符串带有逗号的格式化
     *
     * @param text
     */
    public void setTextWithFormat(String text) {
        if (text == null || "".equals(text.trim())) {
            text = "";
        } else {
            DecimalFormat fmt = new DecimalFormat("#,###,###,###.##");
            try {
                // Text that does not start with a number raises ParseException and clears the
                // field; the pattern keeps at most two fraction digits whatever digit is set to.
                text = fmt.format(fmt.parse(text).doubleValue());
            } catch (ParseException e) {
                Log.e(tag, e.toString() + " DigitEditText.setTextWithFormat() error!", e);
                text = "";
            }
        }
        updateText(text, text.length());
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxIntegerLength(int maxIntegerLength) {
        this.maxIntegerLength = maxIntegerLength;
    }
}
