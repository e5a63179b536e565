/*
 * Home tab fragment that fills a notice view with two generated entries on lazy init. It routes
 * taps on the message area to the message screen and taps on the scan icon to the QR scanner.
 */
package com.obnoza.client.work.main.tabHome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;
import com.obnoza.client.work.firstPage.message.MessageActivity;
import com.obnoza.client.work.main.tabHome.view.IndexNoticeView;
import com.obnoza.client.work.main.tabHome.view.NewNoticeListBean;
import com.obnoza.client.work.zxing.ScanQRCodeHelper;

import java.util.ArrayList;
import java.util.List;

public class TabHomeFragt extends BaseFragment {

    /**
     * Created with an empty argument bundle; MainActivity makes it this way on a fresh start.
     */
    public static TabHomeFragt newInstance() {
        Bundle args = new Bundle();
        TabHomeFragt fragment = new TabHomeFragt();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_main_tab_home;
    }

    @Override
    protected void lazyInit() {
        // Builds two beans, with ids id_0 and id_1 and titles ending in _0 and _1, and hands the
        // list to the notice view.
        List<NewNoticeListBean> noticeListBeans = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            NewNoticeListBean newNoticeListBean = new NewNoticeListBean();
            newNoticeListBean.setId("id_" + i);
            newNoticeListBean.setTitle("This is a text_" + i);
            noticeListBeans.add(newNoticeListBean);
        }
        mIndexNoticeView.setData(noticeListBeans);
    }

    void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.rl_tab_home_message: {
                Intent msgIntent = new Intent(getContext(), MessageActivity.class);
                startActivity(msgIntent);
                break;
            }

            // Passes the host activity to the scanner helper.
            case R.id.iv_tab_home_scan: {
                ScanQRCodeHelper.getIns().toScanQRCode(getActivity());
                break;
            }
        }
    }

    IndexNoticeView mIndexNoticeView;


}
