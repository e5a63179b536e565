/*
 * Shows RemoteMenu entries as rows with an icon, a name, a description and a checkbox, and lets
 * the user toggle each item's isChecked flag. The checkbox only mirrors the model: taps land on
 * the surrounding container, whose listener flips the box and writes the new value back into the
 * RemoteMenu at that position. The caller reads the choices back through getData or
 * getRemoteMenus.
 */
package com.landania.firefly.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.landania.firefly.activity.RemoteMenuBaseActivity;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.resource.ResourceManager;

import java.util.List;

public class RemoteMenuSelectAdapter extends BaseAdapter {
	private static final String TAG = RemoteMenuSelectAdapter.class.getName();
	private List<RemoteMenu> menus;
	private LayoutInflater mInflater;
	private RemoteMenuBaseActivity mContext;
	private ResourceManager mResourceManager;
	private int menuLength;
	/** 当前选择的位置 */
	private int selectPosition = -1;

	public RemoteMenuSelectAdapter(RemoteMenuBaseActivity ctx,
			List<RemoteMenu> remoteMenus) {
		this.menus = remoteMenus;
		mContext = ctx;
		mResourceManager = ResourceManager.getInstance(ctx);
		mInflater = LayoutInflater.from(mContext.getApplicationContext());
		
	}

	public List<RemoteMenu> getRemoteMenus() {
		return menus;
	}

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
		// Records the size in menuLength as well as returning it.
		menuLength = menus.size();
		return menuLength;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.mInflater.inflate(mResourceManager
							.getLayoutId("fw_item_remote_menu_select"), null);
			holder.iv_menu_icon = (ImageView) convertView.findViewById(mResourceManager.getId("fw_iv_menu_icon"));
			holder.tv_menu_name = (TextView) convertView.findViewById(mResourceManager.getId("fw_tv_menu_name"));
			holder.tv_menu_desc = (TextView) convertView.findViewById(mResourceManager.getId("fw_tv_desc"));
			
			holder.cb_morefunction = (CheckBox) convertView.findViewById(mResourceManager.getId("fw_cb_select"));
			holder.rl_checkbox = (ViewGroup) convertView.findViewById(mResourceManager.getId("fw_rl_checkbox"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		/** 获取不同位置的数据 */
		RemoteMenu menu = menus.get(position);
		if (menu != null) {
			// fw_ic_default_img is the fallback for the named icon.
			mContext.setImageCacheResource(holder.iv_menu_icon, menu.getImgName(), mResourceManager.getDrawableId("fw_ic_default_img"));
			holder.tv_menu_name.setText(menu.getMenuName());
			holder.tv_menu_desc.setText(menu.getMenuDesc());

			// The box is set from the model on every bind, so a recycled row shows the state of
			// its current item rather than the one it last displayed.
			holder.cb_morefunction.setChecked(menu.isChecked);
			// Made non-clickable so touches go to rl_checkbox, whose listener keeps the model and
			// the box in step.
			holder.cb_morefunction.setClickable(false);
			// A new listener is attached on each bind and captures this position, so a recycled
			// row's handler targets the item it now shows.
			holder.rl_checkbox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The checkbox is found inside the clicked container rather than through the
					// holder.
					CheckBox cb_morefunction = (CheckBox) v.findViewById(mResourceManager.getId("fw_cb_select"));
					// An unchecked box becomes checked and the reverse, and the value is stored in
					// menu.isChecked so it survives scrolling and rebinding.
					boolean isChecked = !cb_morefunction.isChecked();
					cb_morefunction.setChecked(isChecked);

					// Looked up again at click time from the current list, so after updateData the
					// click changes the new list's item at that position.
					RemoteMenu menu = menus.get(position);
					if (menu != null) {
						menu.isChecked = isChecked;
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * 更新数据刷页面
	 *
	 **/
	public void updateData(List<RemoteMenu> menus) {
		this.menus = menus;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, whose isChecked flags reflect the user's toggles.
	 */
	public List<RemoteMenu> getData() {
		return menus;
	}

	static class ViewHolder {
		ImageView iv_menu_icon;
		TextView tv_menu_name;
		TextView tv_menu_desc;
		CheckBox cb_morefunction;
		ViewGroup rl_checkbox;
	}


}
