/*
 * Shows a rotating notice strip in which two TextViews take turns: one slides out while the other
 * slides in with the next item's title. setData stores the list and shows the item at
 * showDataPosition. When the list has more than one item, setData loads both animations and
 * schedules the first roll after 4 seconds. The handler then rolls and re-posts itself every 5
 * seconds. roll depends on setData having already set mData and the animations.
 */
package com.obnoza.client.work.main.tabHome.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoza.client.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 首页通告控件
 */
public class IndexNoticeView extends LinearLayout {

    private static final int HANLDER_MSG_START_ROLL = 1;
    private static final int HANLDER_MSG_REMOVE = 2;

    TextView tvMsg1, tvMsg2;

    private SimpleDateFormat sdf;

    Animation outAnimation;
    Animation inAnimation;
    /**
     * The roll chain continues only while this view has a parent and a grandparent. Once it is
     * detached, no new message is posted, so the rotation stops by itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (HANLDER_MSG_START_ROLL == msg.what) {
                if (getParent() != null && getParent().getParent() != null) {
                    roll();
                    handler.sendEmptyMessageDelayed(HANLDER_MSG_START_ROLL, 5000);
                }
            }
        }
    };
    private int showDataPosition = 0;
    List<NewNoticeListBean> mData;
    private TextView showingTextView;

    public IndexNoticeView(Context context) {
        super(context);
        initView();
    }

    public IndexNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IndexNoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        sdf = new SimpleDateFormat("MM/dd/yyyy");
        LayoutInflater.from(getContext()).inflate(R.layout.index_notice_modify, this, true);

        tvMsg1 = findViewById(R.id.tv_msg1);
        tvMsg2 = findViewById(R.id.tv_msg2);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void setData(List<NewNoticeListBean> data) {
        if (data == null || data.isEmpty())
            return;
        this.mData = data;
        TextView firstDataShowTv;
        // On the first call, tvMsg1 shows the first item. Later calls cancel the pending roll and
        // restart from position 0 on whichever view is currently visible.
        if (showingTextView == null) {
            firstDataShowTv = tvMsg1;
        } else {
            reset();
            firstDataShowTv = showingTextView;
        }
        setShowMsg(firstDataShowTv, mData.get(showDataPosition));
        // With exactly one item, no animation is loaded and nothing rolls.
        if (data.size() > 1) {
            outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.come_out_vertical);
            inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.come_in_vertical);
            startRoll();
        }
    }

    private void setShowMsg(TextView textView, NewNoticeListBean msg) {
        textView.setText(msg.getTitle());
        textView.setTag(msg);
        // showingTextView always names the visible view; roll uses it to pick the other one as the
        // incoming view.
        showingTextView = textView;
        textView.setTag(msg);
    }

    private void startRoll() {
        handler.sendEmptyMessageDelayed(HANLDER_MSG_START_ROLL, 4000);
    }

    private void reset() {
        handler.removeMessages(HANLDER_MSG_START_ROLL);
        showDataPosition = 0;
    }

    private List<NewNoticeListBean> data;

    void delete() {
        if (showingTextView == null)
            return;

        // data holds the same list object as mData, so the swap below changes mData too.
        data = mData;
        roll();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after the roll, so showDataPosition already points at the item that
                // just slid in. That item is written into slot 0 and the old slot-0 item into the
                // last slot, then setData restarts the strip from position 0. Any exception skips
                // setData.
                NewNoticeListBean currentData = mData.get(showDataPosition);
                try {
                    NewNoticeListBean tolast = data.get(0);
                    data.set(0, currentData);
                    data.set(data.size() - 1, tolast);
                    setData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }


    public void roll() {
        showingTextView.startAnimation(outAnimation);
        // The outgoing view stops taking clicks.
        showingTextView.setClickable(false);
        TextView otherTextView;
        if (showingTextView == tvMsg1)
            otherTextView = tvMsg2;
        else
            otherTextView = tvMsg1;
        // The position wraps around: with 3 items, position 2 advances to (2+1)%3 = 0.
        int nexPosition = (showDataPosition + 1) % mData.size();
        setShowMsg(otherTextView, mData.get(nexPosition));

        otherTextView.startAnimation(inAnimation);
        showDataPosition = nexPosition;
    }

}
