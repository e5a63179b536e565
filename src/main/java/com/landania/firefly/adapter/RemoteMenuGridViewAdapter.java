/*
 * Feeds RemoteMenu entries to a grid whose cells show an icon and a title. Unlike the list
 * adapters, it treats a null list as empty in getCount and keeps no selection state. updateData
 * swaps the list and triggers a redraw.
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

public class RemoteMenuGridViewAdapter extends BaseAdapter {
	private static final String TAG = RemoteMenuGridViewAdapter.class.getName();
	private List<RemoteMenu> menus;
	private LayoutInflater mInflater;
	private RemoteMenuBaseActivity mContext;
	private ResourceManager mResourceManager;
	
	public RemoteMenuGridViewAdapter(RemoteMenuBaseActivity context, List<RemoteMenu> beans) {
		mContext = context;
		menus = beans;
		mResourceManager = ResourceManager.getInstance(context);
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		    // A null list yields zero cells, so the grid asks getView for none.
		    return menus == null ? 0 : menus.size();
	}

	public Object getItem(int position) {
		    // The position is returned in place of the RemoteMenu.
		    return position;
	}

	public long getItemId(int position) {
		    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder = null;
		    if (convertView == null) {
			    holder = new ViewHolder();
			    // Inflated only when no recycled cell is given; the holder stored in the tag is
			    // reused afterwards.
			    convertView = this.mInflater.inflate(mResourceManager.getLayoutId("fw_item_remote_menu_gridview"),null);
			    holder.imageView = (ImageView) convertView.findViewById(mResourceManager.getId("bar_image"));
			    holder.textView = (TextView) convertView.findViewById(mResourceManager.getId("bar_title"));
			    convertView.setTag(holder);
		    } else {
			    holder = (ViewHolder) convertView.getTag();
		    }
		    /** 获取不同位置的数据 */
		    RemoteMenu menu = menus.get(position);
		    if (menu != null) {
				// The activity's image cache sets the icon named by getImgName, with
				// fw_default_menu as fallback.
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
		notifyDataSetChanged();
	}

	static class ViewHolder {
		    ImageView imageView;
		    TextView textView;
	}

}
