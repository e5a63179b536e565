/*
 * Adapts the outer list, one row per work-platform category. Each row shows the category name
 * above a nested 4-column grid. Each view holder creates the grid's WorkPlatformItemAdapter once
 * and reuses it. Binding a row passes that category's bean list to the holder's adapter and
 * refreshes the grid. setPlatformCategories only stores the list, so the caller must notify the
 * adapter.
 */
package com.obnoza.client.work.main.tabWorkPlatform;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseViewHolder;
import com.obnoza.client.bean.workPlatform.WorkPlatformBean;
import com.obnoza.client.bean.workPlatform.WorkPlatformCategory;

import java.util.List;

import butterknife.BindView;

public class WorkPlatformCategoryAdapter extends RecyclerView.Adapter<WorkPlatformCategoryAdapter.WorkPlatformCategoryViewHolder> {
    public WorkPlatformCategoryAdapter(FragmentActivity context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public WorkPlatformCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_work_platform_category, viewGroup, false);
        // The activity is passed down so the nested adapter can inflate cells and launch
        // micro-apps.
        return new WorkPlatformCategoryViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkPlatformCategoryViewHolder workPlatformCategoryViewHolder, int i) {
        WorkPlatformCategory workPlatformCategory = mPlatformCategories.get(i);
        workPlatformCategoryViewHolder.mTvName.setText(workPlatformCategory.name);
        workPlatformCategoryViewHolder.setAdapterData(workPlatformCategory.workPlatformBeanList);
    }

    @Override
    public int getItemCount() {
        // Before any list is set, the adapter reports zero rows.
        return mPlatformCategories == null ? 0 : mPlatformCategories.size();
    }

    static class WorkPlatformCategoryViewHolder extends BaseViewHolder {

        @BindView(R.id.tv_work_platform_category_name)
        TextView mTvName;
        @BindView(R.id.rv_work_platform_item)
        RecyclerView mRecyclerView;

        private WorkPlatformItemAdapter mAdapter;

        public WorkPlatformCategoryViewHolder(@NonNull View itemView, FragmentActivity context) {
            super(itemView);
            // mRecyclerView is used right after super, so it must already be bound by that point.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mAdapter = new WorkPlatformItemAdapter(context);
            mRecyclerView.setAdapter(mAdapter);
        }

        public void setAdapterData(List<WorkPlatformBean> list) {
            mAdapter.setPlatformBeanList(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setPlatformCategories(List<WorkPlatformCategory> platformCategories) {
        // Stores the reference without notifying; updateUI calls notifyDataSetChanged afterwards.
        this.mPlatformCategories = platformCategories;
    }

    private List<WorkPlatformCategory> mPlatformCategories;
    private FragmentActivity mContext;
}
