/*
 * Binds a list of RemoteMenu entries to rows that show an icon, a name, a right-side arrow and
 * separator lines. getCount stores the list size in menuLength, and getView reads that cached size
 * to decide which separators a row shows. The caller marks one highlighted row through
 * setSelectPosition, which does not refresh the view by itself. Icons are loaded through the
 * owning activity's setImageCacheResource, with a default drawable as fallback.
 */
package com.landania.firefly.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landania.firefly.activity.RemoteMenuBaseActivity;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.resource.ResourceManager;

import java.util.List;

public class RemoeMenuListHaveImageAdapter extends BaseAdapter {
	private static final String TAG = RemoeMenuListHaveImageAdapter.class.getName();
	private List<RemoteMenu> menus;
	private LayoutInflater mInflater;
	private RemoteMenuBaseActivity mContext;
	private ResourceManager mResourceManager;
	/**
	 * Written by getCount and read by getView to recognise the last row.
	 */
	private int menuLength;
	/** 当前选择的位置 */
	private int selectPosition = -1;

	public RemoeMenuListHaveImageAdapter(RemoteMenuBaseActivity ctx,
			List<RemoteMenu> RemoteMenus) {
		this.menus = RemoteMenus;
		mContext = ctx;
		mResourceManager = ResourceManager.getInstance(ctx);
		mInflater = LayoutInflater.from(mContext.getApplicationContext());
		
	}

	public List<RemoteMenu> getRemoteMenus() {
		return menus;
	}

	/**
	 * Swaps the list without notifying the view; use updateData when the rows must follow.
	 */
	public void setRemoteMenus(List<RemoteMenu> RemoteMenus) {
		this.menus = RemoteMenus;
	}

	public int getSelectPosition() {
		return selectPosition;
	}

	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
	}

	@Override
	public int getCount() {
		// Also refreshes menuLength, which getView depends on for its separator choice.
		menuLength = menus.size();
		return menuLength;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the RemoteMenu at it; callers reach the item through
		// getRemoteMenus.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated only when there is no recycled row; layout and view ids are resolved by
			// name through ResourceManager, and a recycled row reuses the holder kept in its tag.
			convertView = this.mInflater.inflate(mResourceManager
							.getLayoutId("fw_item_remote_menu_with_img"), null);
			holder.imageView = (ImageView) convertView
					.findViewById(mResourceManager.getId("item_image"));
			holder.textView = (TextView) convertView
					.findViewById(mResourceManager.getId("itemtex"));
			holder.topLine = (ImageView) convertView
					.findViewById(mResourceManager.getId("top_line"));
			holder.bottomLine = (ImageView) convertView
					.findViewById(mResourceManager.getId("bottom_line"));
			holder.line = (ImageView) convertView.findViewById(mResourceManager.getId("line"));
			holder.linear_rightImg = (ImageView) convertView
					.findViewById(mResourceManager.getId("list_linear"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 是否选中

		if (position == selectPosition){
			// Both branches set the arrow, so a recycled row never keeps the highlight of the
			// position it showed before; with selectPosition at -1 no row matches.
			holder.linear_rightImg.setBackgroundResource(mResourceManager.getDrawableId("right_narrow_blue"));
		} else {
			holder.linear_rightImg.setBackgroundResource(mResourceManager.getDrawableId("right_narrow_black"));
		}

		// With menuLength 3, row 0 shows top line and divider, row 1 only the divider, and row 2
		// only the bottom line; a single row shows top and bottom lines with no divider.
		if (menuLength == 1) {
			holder.topLine.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.GONE);
			holder.bottomLine.setVisibility(View.VISIBLE);
		} else if (position == 0) {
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

		
		/** 获取不同位置的数据 */
		RemoteMenu menu = menus.get(position);
		// Null entries are skipped, so only non-null items get an icon and a name.
		if (menu != null) {
			// fw_default_menu is passed as the fallback drawable for the image named by
			// getImgName.
			mContext.setImageCacheResource(holder.imageView, menu.getImgName(), mResourceManager.getDrawableId("fw_default_menu"));
			holder.textView.setText(menu.getMenuName());
		}
		return convertView;
	}

	/**
	 * 更新数据刷页面
	 *
	 **/
	public void updateData(List<RemoteMenu> menus) {
		this.menus = menus;
		// Replaces the list and asks the attached view to redraw, which leads it to call getCount
		// again and so refresh menuLength.
		notifyDataSetChanged();
	}

	/**
	 * Holds the row's child views so later binds skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView textView;
		ImageView topLine;
		ImageView bottomLine;
		ImageView line;
		ImageView linear_rightImg;
	}

}
