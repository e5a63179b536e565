/*
 * Builds the work-platform tab, a vertical list of categories in which each category holds
 * micro-app entries. lazyInit switches the status bar to dark icons, sets up the list and adapter,
 * then requests the micro-app roles. The response body is a JSON array of objects. Each key of
 * each object becomes one WorkPlatformCategory named by that key, and its value is parsed by Gson
 * into a WorkPlatformBean list. The collected categories go to updateUI, which hands them to the
 * adapter and refreshes it. Network failures are only logged.
 */
package com.obnoza.client.work.main.tabWorkPlatform;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;
import com.obnoza.client.bean.workPlatform.WorkPlatformBean;
import com.obnoza.client.bean.workPlatform.WorkPlatformCategory;
import com.obnoza.client.net.function.generalAPI.GeneralAPIHelper;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import butterknife.BindView;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabWorkPlatformFragt extends BaseFragment {
    private static final String TAG = "TabWorkPlatformFragt";

    public static TabWorkPlatformFragt newInstance() {
        Bundle args = new Bundle();
        TabWorkPlatformFragt fragment = new TabWorkPlatformFragt();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_main_tab_work_platform;
    }

    @Override
    protected void lazyInit() {
        // 让状态栏字体变成黑色
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvCategory.setLayoutManager(linearLayoutManager);
        mCategoryAdapter = new WorkPlatformCategoryAdapter(getActivity());
        mRvCategory.setAdapter(mCategoryAdapter);

        GeneralAPIHelper.getIns().microAppRole(new CusSub<ResponseBody>() {
            @Override
            public void onSuc(ResponseBody data) {
                String respJsonStr = null;
                try {
                    // bytes() reads the whole body at once, and it is decoded as UTF-8.
                    respJsonStr = new String(data.bytes(), "UTF-8"); // 获取响应体的json字符串
                    Log.i(TAG, "onSuc: resp" + respJsonStr);
                    // The top level must be an array. Otherwise a JSONException is printed and the
                    // list is left unchanged.
                    JSONArray jsonArray = new JSONArray(respJsonStr);
                    List<WorkPlatformCategory> platformCategories = new ArrayList<>();
                    Type type = new TypeToken<List<WorkPlatformBean>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // For example, [{"A":[...],"B":[...]},{"C":[...]}] yields three categories, A,
                    // B and C, each holding the beans parsed from its array.
                    for (int i = 0; i < jsonArray.length(); i++) { // 遍历jsonArray
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // For an array value, getString returns the array's JSON text, which
                            // Gson then parses with the List<WorkPlatformBean> type built above.
                            String valueArrStr = jsonObject.getString(key);
                            WorkPlatformCategory workPlatformCategory = new WorkPlatformCategory();
                            List<WorkPlatformBean> workPlatformBeanList = gson.fromJson(valueArrStr, type);
                            workPlatformCategory.name = key;
                            workPlatformCategory.workPlatformBeanList = workPlatformBeanList;
                            Log.i(TAG, "onSuc: key" + key);
                            platformCategories.add(workPlatformCategory);
                        }
                    }
                    updateUI(platformCategories);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                Log.i(TAG, "onFailed: " + cusNetThrowable.getMessage());
            }
        });
    }

    private void updateUI(List<WorkPlatformCategory> workPlatformCategories) {
        // A null or empty result returns early, so the adapter keeps whatever it showed before.
        if (workPlatformCategories == null || workPlatformCategories.size() <= 0) {
            return;
        }
        Log.i(TAG, "updateUI: size = " + workPlatformCategories.size());
        mCategoryAdapter.setPlatformCategories(workPlatformCategories);
        mCategoryAdapter.notifyDataSetChanged();
    }

    @BindView(R.id.rv_work_platform)
    RecyclerView mRvCategory;

    private WorkPlatformCategoryAdapter mCategoryAdapter;
}
