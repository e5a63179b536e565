package com.obnoza.client.work.user.mine.versionUpdate;

import android.os.Bundle;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.utils.DeviceInfoUtil;
import com.obnoza.client.work.helper.downloadOperate.DownloadOperateHelper;

/**
 * 版本更新：显示当前版本并检测新版本（有新版本时下载并安装）
 */
public class VersionUpdateActivity extends BaseActivity {

    /**
     * Shows the installed version and starts the upgrade check on every opening of this screen.
     */
    @Override
    protected int getLayoutID() {
        return R.layout.activity_version_update;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        TextView tvCurrent = (TextView) findViewById(R.id.tv_version_update_current);
        // The version name fills the placeholder in the version_update_current string.
        tvCurrent.setText(getString(R.string.version_update_current, DeviceInfoUtil.getVersionName()));
        // This activity is handed over as the context for any upgrade prompt or download.
        DownloadOperateHelper.getIns().appUpgrade(this);
    }
}
