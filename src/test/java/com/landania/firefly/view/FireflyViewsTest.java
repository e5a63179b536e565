package com.landania.firefly.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.landania.firefly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** TitleBarView from its XML attributes, CmbcToast, SecurityFilter as callers use them. */
@RunWith(RobolectricTestRunner.class)
public class FireflyViewsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own created, started and
     * resumed activity.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Looks the view up by its id's resource name. An unknown name gives id 0, findViewById then
     * returns null, and the caller's cast or click fails.
     */
    private <T extends View> T view(View root, String id) {
        return root.findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName()));
    }

    /**
     * Every window added through the window manager shows up in this list, including each toast
     * this code shows.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) act.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void titleBarTakesItsXmlAttributesAndItsBackKeyClosesTheScreen() {
        // Attributes built in code take the place of a layout's XML, so the constructor reads them
        // exactly as it would when inflated.
        TitleBarView bar = new TitleBarView(act, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fw_titleName, "Transfers")
                .addAttribute(R.attr.fw_background, "#ff112233").build());
        act.setContentView(bar);
        assertEquals("Transfers", bar.getTitleName());
        View root = view(bar, "titlebar_root");
        // "#ff112233" is parsed as ARGB, so the background must be a ColorDrawable with exactly
        // that int.
        assertEquals(0xff112233, ((ColorDrawable) root.getBackground()).getColor());
        bar.setRightBtn("Help", v -> bar.setTitle("help"));
        view(bar, "btn_right").performClick();
        assertEquals("help", ((TextView) view(bar, "tv_title")).getText().toString());
        // With no other screen to return to, the back button finishes the activity.
        view(bar, "btn_back").performClick();
        assertTrue(act.isFinishing());
        // a layout's own background attribute is set while the view is still being made
        new TitleBarView(act, Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#ff000000").build());
    }

    @Test
    public void toastShowsForItsDurationAndFilterRejectsForbiddenInput() {
        // Counted before any input, so later counts are the toasts this test causes.
        int before = windows().size(); // the activity's own window
        EditText edit = new EditText(act);
        // The anonymous subclass adds "script" to the forbidden words. A rejected input shows a
        // toast of the input followed by this suffix.
        edit.setFilters(new android.text.InputFilter[]{new SecurityFilter(act, " not allowed") {
            @Override
            public void addFilter(List<String> filter) {
                filter.add("script");
            }
        }});
        edit.setText("abc");
        // "<" is rejected even though only "script" was added here.
        edit.append("<");
        assertEquals("abc", edit.getText().toString());
        // The first window after the activity's is the toast, and its first child holds the
        // message.
        assertEquals("< not allowed", ((TextView) ((android.view.ViewGroup) windows().get(before)).getChildAt(0))
                .getText().toString());
        edit.append(" SELECT"); // checked without case against what is there and what is added
        edit.append("scr");
        edit.append("ipt");
        // "scr" is accepted on its own, but "ipt" is refused because it would complete "script"
        // with what is already there.
        assertEquals("abcscr", edit.getText().toString());
        // Three inputs were rejected ("<", " SELECT", "ipt"), and each one showed its own toast
        // window.
        assertEquals(before + 3, windows().size());

        // LENGTH_SHORT is in milliseconds. Ten more lets every toast's removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CmbcToast.LENGTH_SHORT + 10));
        assertEquals(before, windows().size());
        edit.setText("scrt");
        edit.getText().insert(3, "ip"); // completed in the middle
        assertEquals("scrt", edit.getText().toString());
    }
}
