/*
 * Adapts a list of categories to list rows that show the category's name, plus a pointer icon only
 * when the category has at least one child id. Rows follow the view-holder pattern: a new row is
 * inflated and its child views are cached in a holder stored as the row's tag, and a recycled row
 * reuses that holder.
 */
package com.selvelin.tkbook.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvelin.tkbook.resource.CategoryObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.FontFace;

import java.util.ArrayList;
import java.util.List;

import th.or.evtetix.tkapp.R;

public class CategoryListViewItem extends ArrayAdapter<CategoryObject>
{
	private Context _context;
	private int _layoutResourceId;
	/**
	 * The constructor replaces this empty list with its argument, so getView reads from, and
	 * getCategoryList returns, the caller's own list.
	 */
	private List<CategoryObject> _categoryList = new ArrayList<CategoryObject>();
	private LayoutInflater _inflator;
	
	public CategoryListViewItem(Context context, int resourceId, List<CategoryObject> categoryList)
	{
		super(context, resourceId, categoryList);
		_context = context;
		_layoutResourceId = resourceId;
		_categoryList = categoryList;
		_inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public List<CategoryObject> getCategoryList()
	{
		return _categoryList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// category object and its property
		View rowView = convertView;
		CategoryObject category = _categoryList.get(position);
		String name = category.getCategoryName();
		// getChildIdList must not return null, because its emptiness decides whether the pointer
		// icon is shown.
		List<Integer> childIdList = category.getChildIdList();
		
		// view holder
		CategoryViewHolder holder = null;
		
		if (rowView == null)
		{
			rowView = _inflator.inflate(_layoutResourceId, null);
			holder = new CategoryViewHolder();
			holder.categoryNameTextView = (TextView) rowView.findViewById(R.id.category_name_text_view);
			holder.pointerImageView = (ImageView) rowView.findViewById(R.id.pointer_image_view);
			// Both child views carry this row's category as their tag, and the recycled branch
			// resets it so a reused row never keeps the category of its previous position.
			holder.categoryNameTextView.setTag(category);
			holder.pointerImageView.setTag(category);
			
			// The bold typeface is created from assets only when a row is first inflated, and
			// recycled rows keep the font already applied.
			Typeface mFont = Typeface.createFromAsset(_context.getAssets(), SharedVariable.FONT_FACE_BOLD);
			FontFace.setTextViewFontFace(holder.categoryNameTextView, mFont);
			
			rowView.setTag(holder);
		}
		else
		{
			holder = (CategoryViewHolder) rowView.getTag();
			holder.categoryNameTextView.setTag(category);
			holder.pointerImageView.setTag(category);
		}
		
		// category name
		if (name != null)
			holder.categoryNameTextView.setText(name);
		else
			holder.categoryNameTextView.setText("??????");
		
		// child category
		if (childIdList.isEmpty())
			holder.pointerImageView.setVisibility(View.GONE);
		else
			holder.pointerImageView.setVisibility(View.VISIBLE);
		
		return rowView;
	}
	
	private class CategoryViewHolder
	{
		public TextView categoryNameTextView;
		public ImageView pointerImageView;
	}
}
