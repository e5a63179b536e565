/*
 * An activity with no setup logic that only supplies activity_message as its layout ID.
 */
package com.obnoza.client.work.firstPage.message;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

public class MessageActivity extends BaseActivity {

    @Override
    protected void init(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_message;
    }
}
