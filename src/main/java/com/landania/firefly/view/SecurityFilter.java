/*
 * Rejects input edits that would introduce blocked strings and shows a toast naming the string.
 * The constructor fills the list from a built-in set and then lets a subclass add more through
 * addFilter. Android then calls filter for each edit, which checks both the inserted text and the
 * text that would result.
 */
package com.landania.firefly.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全过滤器（发现非法字符时以Toast提示）
 * @see #SecurityFilter(Context, String...) 此方法第一个参数为Context对象，第二个提示信息，可选（默认为"是非法字符"）
 */
public abstract class SecurityFilter implements InputFilter {

	private static final String[] FILTER = {
			"<",
			">",
			"select"
	};

	private List<String> filter = new ArrayList<>();
	private String mToastMessage;
	private Context mContext;

	public SecurityFilter(Context context, String... toastMessage) {
		mContext = context;
		mToastMessage = (toastMessage != null && toastMessage.length > 0) ? toastMessage[0] : null;
		if (TextUtils.isEmpty(mToastMessage)) {
			mToastMessage = "是非法字符";
		}
		// addFilter runs inside the superclass constructor, so a subclass's own instance fields
		// are not yet initialized when it is called.
		setFilter();
	}
	 
	private void setFilter(){
		for (int i = 0; i < FILTER.length; i++) {
			filter.add(FILTER[i]);
		}
		addFilter(filter);
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String s = source.subSequence(start, end).toString(); //输入框要添加的内容
		String d = dest.toString(); //输入框里原有的内容
		if(filter.contains(s)){
			CmbcToast.makeText(mContext, s + mToastMessage, CmbcToast.LENGTH_SHORT).show();
			return "".trim();
		}
		for(String str:filter){
			// Also catches blocked words built up across several edits. With "sel" already present
			// and "ect" typed at the end, the would-be text "select" matches case-insensitively
			// and the edit is refused.
			if(s.contains(str) || (d.substring(0, dstart) + s + d.substring(dend)).toLowerCase().contains(str.toLowerCase())){
				CmbcToast.makeText(mContext, str + mToastMessage, CmbcToast.LENGTH_SHORT).show();
				return "".trim();
			}
		}
		// Returning null keeps the edit as typed, while the empty strings above drop it.
		return null;
	}
	/**
	 * 向集合中添加元素
	 * @param mFilter 需要添加非法字符
	 */
	public abstract void addFilter(List<String> mFilter);

}
