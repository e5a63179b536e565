package com.landania.firefly.passguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.landania.firefly.passguard.activity.AccountKeyboardAct;
import com.landania.firefly.passguard.activity.DigitKeyboardAct;
import com.landania.firefly.passguard.activity.PlainNumKeyboardAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three keypads, started with their extras; typed keys build the text, confirm hands it on, cancel closes. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    /**
     * An array so the lambdas can write to it. JUnit makes a new instance per test, so it starts
     * null in each one.
     */
    private final String[] confirmed = new String[1];

    private <T extends Activity> T start(Class<T> clz, Intent extras) {
        // setClass sets the target, so callers pass only the extras.
        return Robolectric.buildActivity(clz, extras.setClass(RuntimeEnvironment.getApplication(), clz)).setup().get();
    }

    /** Taps the keys named by their id (btn_one...), as a finger would. */
    private static void tap(Activity act, String... ids) {
        for (String id : ids) {
            // Ids are looked up by name at run time; a misspelled name finds no view and the test
            // fails with an exception.
            act.findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName())).performClick();
        }
    }

    private static String shown(Activity act) {
        return ((TextView) act.findViewById(act.getResources().getIdentifier("digitalText", "id",
                act.getPackageName()))).getText().toString();
    }

    @Test
    public void accountKeypadGroupsByFourAndConfirmsTheDigits() {
        AccountKeyboardAct.setOnKeyboardConfirm(text -> confirmed[0] = text);
        AccountKeyboardAct act = start(AccountKeyboardAct.class, new Intent().putExtra("lengthLimit", 7)
                .putExtra("text", "62"));
        tap(act, "btn_two", "btn_five", "btn_sub", "btn_eight", "btn_nine", "btn_one");
        assertEquals("6225 -89", shown(act)); // the 8th key is over the limit of 7
        tap(act, "btn_del", "btn_three");
        assertEquals("6225 -83", shown(act));
        tap(act, "btn_confirm");
        // The confirmed text has no display space: "62" + 2,5 - 8,3 gives "6225-83", the group
        // space being shown only.
        assertEquals("6225-83", confirmed[0]);
        assertTrue(act.isFinishing());
    }

    @Test
    public void amountKeypadFormatsThousandsAndLimitsDecimals() {
        DigitKeyboardAct.setOnKeyboardConfirm(text -> confirmed[0] = text);
        DigitKeyboardAct act = start(DigitKeyboardAct.class, new Intent().putExtra("digit", 2)
                .putExtra("number", "1234"));
        // The preset "1234" is shown with a thousands comma.
        assertEquals("1,234", shown(act));
        tap(act, "btn_five", "btn_point", "btn_zero", "btn_seven", "btn_nine", "btn_point");
        // 1234 then 5 gives 12345; ".07" fills the 2 allowed decimals, so 9 and the second point
        // are refused.
        assertEquals("12,345.07", shown(act));
        tap(act, "btn_confirm");
        assertEquals("12345.07", confirmed[0]);
    }

    @Test
    public void plainKeypadCancelClosesWithoutAnswer() {
        PlainNumKeyboardAct.setOnKeyboardConfirm(text -> confirmed[0] = text);
        PlainNumKeyboardAct act = start(PlainNumKeyboardAct.class, new Intent().putExtra("lengthLimit", 4));
        tap(act, "btn_one", "btn_zero", "btn_zero", "btn_eight", "btn_nine");
        // With lengthLimit 4, the fifth key (9) is ignored.
        assertEquals("1008", shown(act));
        tap(act, "btn_cancel");
        assertTrue(act.isFinishing());
        // Cancel never calls the confirm callback.
        assertNull(confirmed[0]);
    }
}
