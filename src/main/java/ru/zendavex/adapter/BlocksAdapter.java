/*
 * Shows a flat list of title and attribute elements, each tied to a UserBlock. getView picks the
 * header or attribute layout by the element's type, using the resource ids given to the
 * constructor. It reuses a recycled view only when that view's tag matches the type, and attaches
 * the element's click listener if it has one. Every row reports itself disabled, so clicks arrive
 * only through those view listeners.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;

public class BlocksAdapter extends BaseAdapter {

	private final int mHeaderId;
	private final int mAttritubId;
	private final LayoutInflater mInflater;
	private final Context mContext;
	private List<BlockElement> mElements = new ArrayList<BlockElement>();
	private int width;

	public BlocksAdapter(Context context, int headerId, int attributeId) {
		mInflater = LayoutInflater.from(context);
		mHeaderId = headerId;
		mAttritubId = attributeId;
		mContext = context;
		width = LPApplication.displayMetrics.widthPixels;
	}

	/**
	 * Replaces the list by reference, so later addElement and clear calls change the caller's
	 * list, which must therefore be mutable.
	 */
	public void setElements(List<BlockElement> elements) {
		mElements = elements;
	}

	public void addElement(BlockElement e) {
		// Null elements are ignored, so getView never meets one added this way.
		if (e == null)
			return;
		mElements.add(e);
	}

	public void clear() {
		mElements.clear();
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public BlockElement getItem(int position) {
		// Returns null past the end, while getView indexes the list directly and would throw there
		// instead.
		if (position < getCount())
			return mElements.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BlockElement e = mElements.get(position);

		Integer type = e.getType();
		Object convertViewTag = null;
		if (convertView != null)
			convertViewTag = convertView.getTag();

		switch (type) {
			case BlockElement.TYPE_TITLE:
				// A recycled view is reused only if its tag is an Integer equal to this type. A
				// tag of any other class throws ClassCastException. The layout is inflated without
				// a parent.
				if ((convertViewTag == null) || (((Integer) convertViewTag).intValue() != type.intValue())) {
					convertView = mInflater.inflate(mHeaderId, null);
				}

				BlockTitle title = (BlockTitle) e;
				// The listener is set only when the element supplies one.
				if (title.clickListener != null) {
					convertView.setOnClickListener(title.clickListener);
				}
				break;
			case BlockElement.TYPE_ATTRIBUT:
				if ((convertViewTag == null) || (((Integer) convertViewTag).intValue() != type.intValue())) {
					convertView = mInflater.inflate(mAttritubId, null);
				}

				BlockAttribut att = (BlockAttribut) e;
				if (att.clickListener != null) {
					convertView.setOnClickListener(att.clickListener);
				}

				// Normalises the title. A colon is appended when the title has no ":", "." or "?".
				// The text is then trimmed, and one trailing colon is removed. For example, "Age"
				// becomes "Age:" and then "Age". "Height: " trims to "Height:" and then becomes
				// "Height". "Why?" stays unchanged.
				String ediDialog = att.title;
				if (!(ediDialog.contains(":") || ediDialog.contains(".") || ediDialog.contains("?"))) {
					ediDialog += ":";
				}
				ediDialog = ediDialog.trim();
				if (ediDialog.endsWith(":"))
					ediDialog = ediDialog.substring(0, ediDialog.length() - 1);

				// Calling equals on the literal tolerates a null block name, but a null block
				// would still throw.
				boolean isOtherUser = !"self".equals(e.block.name);

				break;
		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * The type constants 1 and 2 are the cases getView switches on, and each subclass returns one
	 * of them.
	 */
	public static abstract class BlockElement {
		public final UserBlock block;
		public static final int TYPE_TITLE = 1;
		public static final int TYPE_ATTRIBUT = 2;

		public BlockElement(final UserBlock block) {
			this.block = block;
		}

		public abstract Integer getType();

	}

	public static class BlockTitle extends BlockElement {
		public final String title;
		public final View.OnClickListener clickListener;

		public BlockTitle(final UserBlock block, final String title, final View.OnClickListener clickListener) {
			super(block);
			this.title = title;
			this.clickListener = clickListener;
		}

		@Override
		public Integer getType() {
			return TYPE_TITLE;
		}
	}

	public static class BlockAttribut extends BlockElement {
		public final UserBlockAttr valueAttr;
		public final String title;
		public final String value;
		public final View.OnClickListener clickListener;
		/**
		 * Stays null when the constructor without a SpannableString is used.
		 */
		public final SpannableString spannedValue;

		public BlockAttribut(final UserBlock block, final UserBlockAttr valueAttr, final String title, final String value,
							 final View.OnClickListener clickListener) {
			super(block);
			this.title = title;
			this.valueAttr = valueAttr;
			this.value = value;
			this.spannedValue = null;
			this.clickListener = clickListener;
		}

		public BlockAttribut(final UserBlock block, final UserBlockAttr valueAttr, final String title, final String value,
							 final SpannableString spannedValue, final View.OnClickListener clickListener) {
			super(block);
			this.title = title;
			this.valueAttr = valueAttr;
			this.value = value;
			this.spannedValue = spannedValue;
			this.clickListener = clickListener;
		}

		@Override
		public Integer getType() {
			return TYPE_ATTRIBUT;
		}
	}

}
