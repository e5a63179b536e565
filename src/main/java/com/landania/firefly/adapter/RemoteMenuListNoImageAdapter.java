/*
 * Binds RemoteMenu names to text-only list rows with a right-side arrow background and separator
 * strips, without going through an image cache, so any Activity can host it. getCount caches the
 * size in menuLength, which getView uses to find the last row. selectPosition chooses which row
 * gets the highlighted arrow and is set by the caller without a redraw. updateData replaces the
 * list and notifies the view.
 */
package com.landania.firefly.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.resource.ResourceManager;

import java.util.List;

public class RemoteMenuListNoImageAdapter extends BaseAdapter {

	private List<RemoteMenu> remoteMenus;
	private LayoutInflater mInflater;
	/**
	 * Written by getCount; getView compares positions against it to find the last row.
	 */
	private int menuLength;
	private Activity ctx;
	private ResourceManager mResourceManager;

	/** 当前选择的位置 */
	private int selectPosition = -1;

	public int getSelectPosition() {
		return selectPosition;
	}

	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
	}

	public RemoteMenuListNoImageAdapter(Activity ctx,
			List<RemoteMenu> RemoteMenus) {
		this.remoteMenus = RemoteMenus;
		this.ctx = ctx;
		mResourceManager = ResourceManager.getInstance(ctx);
		mInflater = LayoutInflater.from(ctx);
	}

	public List<RemoteMenu> getRemoteMenus() {
		return remoteMenus;
	}

	/**
	 * Replaces the list without notifying the view.
	 */
	public void setRemoteMenus(List<RemoteMenu> RemoteMenus) {
		this.remoteMenus = RemoteMenus;
	}

	@Override
	public int getCount() {
		// Refreshes menuLength as a side effect; getView reads it.
		menuLength = remoteMenus.size();
		return menuLength;
	}

	@Override
	public Object getItem(int posotion) {
		return posotion;
	}

	@Override
	public long getItemId(int posotion) {
		return posotion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(mResourceManager
					.getLayoutId("fw_item_remote_menu_without_img"), null);
			// 链接数据源
			holder = new ViewHolder();
			holder.textView = (TextView) convertView
					.findViewById(mResourceManager.getId("itemtex"));
			// Separators and the arrow container are LinearLayouts in this layout, rather than the
			// ImageViews used by the image list adapter.
			holder.topLine = (LinearLayout) convertView
					.findViewById(mResourceManager.getId("top_line"));
			holder.bottomLine = (LinearLayout) convertView
					.findViewById(mResourceManager.getId("bottom_line"));
			holder.line = (LinearLayout) convertView
					.findViewById(mResourceManager.getId("line"));
			holder.linear_rightImg = (LinearLayout) convertView
					.findViewById(mResourceManager.getId("list_linear"));
			holder.tvDesc = (TextView) convertView.findViewById(mResourceManager.getId("itemdesc"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 是否选中
		if (selectPosition == position) {
			// 设置右侧图标
			holder.linear_rightImg.setBackgroundResource(mResourceManager.getDrawableId("fw_right_narrow_blue"));
		} else {
			// Setting the arrow in both branches clears any highlight a recycled row carried over;
			// with -1 no row matches.
			holder.linear_rightImg.setBackgroundResource(mResourceManager.getDrawableId("fw_right_narrow_black"));
		}

		// With menuLength 4, row 0 shows top line and divider, rows 1 and 2 only the divider, and
		// row 3 only the bottom line; a lone row is position 0 and takes the first branch.
		if (position == 0) {
			holder.topLine.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.VISIBLE);
			holder.bottomLine.setVisibility(View.GONE);
		} else if (position == menuLength - 1) {
			holder.topLine.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
			holder.bottomLine.setVisibility(View.VISIBLE);
		} else {
			holder.topLine.setVisibility(View.GONE);
			holder.line.setVisibility(View.VISIBLE);
			holder.bottomLine.setVisibility(View.GONE);
		}
		// 不同的位置填入不同的数据
		holder.textView.setText(remoteMenus.get(position).getMenuName());

		return convertView;
	}

	/**
	 * 更新数据刷页面
	 * 
	 **/
	public void updateData(List<RemoteMenu> menus) {
		this.remoteMenus = menus;
		// Asks the view to redraw after the list is swapped.
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView textView;
		TextView tvDesc;
		LinearLayout topLine;
		LinearLayout bottomLine;
		LinearLayout line;
		LinearLayout linear_rightImg;
	}

}
