/*
 * Adapts a grid of micro-app entries. Each cell shows the entry's name and a logo fetched from the
 * base URL plus the icon path and the entry id. Tapping a cell builds a UniAppStartParam from
 * wgtCode, sets wgtBusPath as the page path, attaches the immediate-close parameter, and starts
 * the app through UniAppSDKManager. setPlatformBeanList only stores the list, and the caller
 * refreshes the adapter.
 */
package com.obnoza.client.work.main.tabWorkPlatform;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseViewHolder;
import com.obnoza.client.bean.workPlatform.WorkPlatformBean;
import com.obnoza.client.net.retrofit.NetUrlHelper;
import com.obnoza.client.utils.image.ImageUtil;
import com.obnoza.client.work.uniApp.UniAppSDKManager;
import com.obnoza.client.work.uniApp.UniAppStartParam;
import com.obnoza.client.work.uniApp.UniAppStartParamUtil;

import java.util.List;

import butterknife.BindView;

public class WorkPlatformItemAdapter extends RecyclerView.Adapter<WorkPlatformItemAdapter.WorkPlatformItemViewHolder> {
    /**
     * Sits between the base URL and the id. For a base B and id 7, the logo URL is
     * B/mobile/pub/microapp/icon/7.
     */
    private final String PART_IMAGE_URL = "/mobile/pub/microapp/icon/";

    public WorkPlatformItemAdapter(FragmentActivity context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public WorkPlatformItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_work_platform, viewGroup, false);
        return new WorkPlatformItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkPlatformItemViewHolder workPlatformItemViewHolder, int i) {
        // Declared final so the click listener below can capture this item.
        final WorkPlatformBean workPlatformBean = mPlatformBeanList.get(i);
        workPlatformItemViewHolder.mTvName.setText(workPlatformBean.name);
        String logoUrl = NetUrlHelper.getIns().getBaseUrl() + PART_IMAGE_URL + workPlatformBean.id;
        ImageUtil.load(mContext, logoUrl,  workPlatformItemViewHolder.mIvLogo);
        // The listener is replaced on every bind, so a recycled cell launches the item it
        // currently shows.
        workPlatformItemViewHolder.mLlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniAppStartParam uniAppStartParam = new UniAppStartParam(mContext, workPlatformBean.wgtCode);
                uniAppStartParam.setPagePath(workPlatformBean.wgtBusPath);
                uniAppStartParam.setUniAppParamJObject(UniAppStartParamUtil.getImmediateCloseParam());
                Log.d("TAG,TAG", "调用小程序 wgtCode: "+ workPlatformBean.wgtCode+" workPlatformBean.wgtBusPath: "+workPlatformBean.wgtBusPath+" ImmediateCloseParam: "+UniAppStartParamUtil.getImmediateCloseParam());
                UniAppSDKManager.getIns().startApp(uniAppStartParam);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Before any list is set, the grid reports zero cells.
        return mPlatformBeanList == null ? 0 : mPlatformBeanList.size();
    }

    static class WorkPlatformItemViewHolder extends BaseViewHolder {

        @BindView(R.id.iv_work_platform_item_logo)
        ImageView mIvLogo;
        @BindView(R.id.tv_work_platform_item_name)
        TextView mTvName;
        @BindView(R.id.ll_work_platform_item)
        LinearLayout mLlItem;

        public WorkPlatformItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Stores the reference only; the view holder calls notifyDataSetChanged afterwards.
     */
    public void setPlatformBeanList(List<WorkPlatformBean> platformBeanList) {
        this.mPlatformBeanList = platformBeanList;
    }

    private List<WorkPlatformBean> mPlatformBeanList;
    private FragmentActivity mContext;
}
