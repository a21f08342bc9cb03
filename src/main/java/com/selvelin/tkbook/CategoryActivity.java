/*
 * Lets the user drill through the category tree held in HomeActivity._categoryList and hands the
 * chosen category back to the caller as an activity result. Each level lists the categories whose
 * parent id matches the current id, with 0 as the root. Tapping a category with children shows
 * those children. Tapping a leaf, or pressing view all, sets RESULT_OK with "categoryId" and
 * "categoryIdList" extras and finishes. _parentList holds the ids to climb back through; each item
 * tap rebuilds it and the back button pops it.
 */
package com.selvelin.tkbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selvelin.tkbook.component.CategoryListViewItem;
import com.selvelin.tkbook.resource.CategoryObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.FontFace;

import java.util.ArrayList;
import java.util.List;

import th.or.evtetix.tkapp.R;

public class CategoryActivity extends Activity {

	private CategoryListViewItem _adapter;
	private ImageButton _backButton, _viewAllButton;
	/**
	 * Ancestor ids, root 0 first; null until the first item tap.
	 */
	private List<Integer> _parentList;
	private ListView _categoryListView;
	private TextView _textHeaderTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_activity);

		_textHeaderTitle = (TextView) findViewById(R.id.text_header_title);
		_categoryListView = (ListView) findViewById(R.id.category_list_view);
		_viewAllButton = (ImageButton) findViewById(R.id.view_all_button);
		_backButton = (ImageButton) findViewById(R.id.back_button);
		// Hidden at the root because _parentList has no value until an item is tapped.
		_backButton.setVisibility(View.GONE);

		Typeface mFont = Typeface.createFromAsset(getAssets(), SharedVariable.FONT_FACE_BOLD);
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		FontFace.setFontFace(mContainer, mFont);

		initComponent();
	}

	private void initComponent() {

		List<CategoryObject> categoryList = getCategoryList(0);
		_adapter = new CategoryListViewItem(CategoryActivity.this, R.layout.category_list_view_item, categoryList);

		_viewAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent data = new Intent(CategoryActivity.this, HomeActivity.class);
				Bundle extras = new Bundle();
			    // View all returns the root id 0 with a null id list.
			    extras.putInt("categoryId", 0);
			    extras.putIntegerArrayList("categoryIdList", null);
			    data.putExtras(extras);
			    setResult(Activity.RESULT_OK, data);
			    finish();
			}
		});

		_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the last stored id and lists its children; e.g. [0, 3, 7] shows level 7 and
				// leaves [0, 3], and popping the final 0 hides the button.
				if (!_parentList.isEmpty()) {
					_backButton.setVisibility(View.VISIBLE);
					int lastIndex = _parentList.size() - 1;
					int parentId = _parentList.get(lastIndex);

					_parentList.remove(lastIndex);
					if (_parentList.isEmpty()) {
						_backButton.setVisibility(View.GONE);
					}

					CategoryObject category = getCategory(parentId);
					String categoryName = category.getCategoryName();
					_textHeaderTitle.setText(categoryName);
					
					List<CategoryObject> categoryList = getCategoryList(parentId);
					_adapter = new CategoryListViewItem(CategoryActivity.this, R.layout.category_list_view_item, categoryList);
					_categoryListView.setAdapter(_adapter);
				}
			}
		});

		_categoryListView.setAdapter(_adapter);
		_categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The category comes from the tag on the row's name view, not from the position
				// argument.
				CategoryObject category = (CategoryObject) view.findViewById(R.id.category_name_text_view).getTag();
				int catId = category.getId();
				String categoryName = category.getCategoryName();
				List<Integer> childList = category.getChildIdList();

				if (!childList.isEmpty()) {
					_backButton.setVisibility(View.VISIBLE);
					_textHeaderTitle.setText(categoryName);
					
					List<CategoryObject> categoryList = getCategoryList(catId);
					_adapter = new CategoryListViewItem(CategoryActivity.this, R.layout.category_list_view_item, categoryList);
					_categoryListView.setAdapter(_adapter);
				} else {
					Intent data = new Intent(CategoryActivity.this, HomeActivity.class);
					Bundle extras = new Bundle();
				    extras.putInt("categoryId", catId);
				    // The cast holds only when getCategoryIdList returns an ArrayList; any other
				    // List type throws ClassCastException.
				    extras.putIntegerArrayList("categoryIdList", (ArrayList<Integer>) category.getCategoryIdList());
				    data.putExtras(extras);
				    setResult(Activity.RESULT_OK, data);
				    finish();
				}

				// Parent path for the back button: drop the last id, start from the root (0)
				_parentList = new ArrayList<Integer>(category.getCategoryIdList());
				// E.g. an id list [3, 7, 12] becomes [3, 7], then [0, 3, 7], so back goes to 7,
				// then 3, then 0; an empty list gives just [0].
				if (!_parentList.isEmpty()) {
					int lastIndex = _parentList.size() - 1;
					_parentList.remove(lastIndex);
				}
				_parentList.add(0,0);
			}
		});
	}
	
	/**
	 * Linear scan of every stored category by parent id, kept in _categoryList's storage order; an
	 * id with no children yields an empty list.
	 */
	private List<CategoryObject> getCategoryList(int parentId){
		List<CategoryObject> result = new ArrayList<CategoryObject>();
		
		CategoryObject category;
		int tempParentId;		
		int size = HomeActivity._categoryList.size();
		for (int i = 0; i < size; i++) {
			category = HomeActivity._categoryList.valueAt(i);
			tempParentId = category.getParentId();
			if(tempParentId == parentId){
				result.add(category);
			}
		}
				
		return result;
	}
	
	private CategoryObject getCategory(int catId){
		// Keyed lookup by category id rather than by position in the collection.
		return HomeActivity._categoryList.get(catId);
	}

}
