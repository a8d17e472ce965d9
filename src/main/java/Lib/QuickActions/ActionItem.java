package Lib.QuickActions;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickActionDropDown: title, optional icon, the click listener run when the entry
 * is picked, and a free tag for the caller's own data.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;
	private Object tag;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * The listener gets the clicked entry view, whose tag is this item.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
