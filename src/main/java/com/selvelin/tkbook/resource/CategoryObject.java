/*
 * Holds one category node: its id, name, parent id, and lists of category, child and content ids.
 * The constructor and setters store the given lists by reference, and the getters return those
 * same lists, so changes made through any of them are shared.
 */
package com.selvelin.tkbook.resource;

import java.util.ArrayList;
import java.util.List;

public class CategoryObject {

	private int _id;
	private String _categoryName;
	private int _parentId;
	private List<Integer> _categoryIdList = new ArrayList<Integer>();
	/**
	 * Starts empty until setChildIdList replaces it.
	 */
	private List<Integer> _childIdList = new ArrayList<Integer>();
	/**
	 * Starts empty until setContentIdList replaces it.
	 */
	private List<Integer> _contentIdList = new ArrayList<Integer>();
	
	public CategoryObject(int id, String categoryName, int parentId, List<Integer> categoryIdList){
		this._id = id;
		this._categoryName = categoryName;
		this._parentId = parentId;
		this._categoryIdList = categoryIdList;
	}
	
	public int getId(){
		return _id;
	}
	
	public String getCategoryName(){
		return _categoryName;
	}
	
	public int getParentId(){
		return _parentId;
	}
	
	public List<Integer> getCategoryIdList(){
		return _categoryIdList;
	}
	
	public List<Integer> getChildIdList(){
		return _childIdList;
	}
	
	public void setChildIdList(List<Integer> categoryIdList){
		this._childIdList = categoryIdList;
	}
	
	public void setContentIdList(List<Integer> contentIdList){
		this._contentIdList = contentIdList;
	}
	
	public List<Integer> getContentIdList(){
		return _contentIdList;
	}

}
