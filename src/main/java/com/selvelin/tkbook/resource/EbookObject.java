/*
 * Holds one ebook's server metadata together with mutable UI state: download and compression
 * flags, progress, like count and liked flag. The no-argument constructor builds a placeholder
 * that isEmpty reports, so lists can hold a slot that is not a real book. FacebookConnector
 * changes the like state through setSumLike and setIsLiked after a successful like.
 */
package com.selvelin.tkbook.resource;

import java.util.Date;

public class EbookObject {

	/**
	 * True only for objects built with the no-argument constructor.
	 */
	private boolean _isEmpty = false;
	private int _id, _coverWidth, _coverHeight, _sumLike;
	private String _thumbnail;
	private String _title;
	private String _folder;
	private String _fullDetail;
	/**
	 * Controller sizes are already in pixels, computed by Ebook from server fractions and the
	 * screen size.
	 */
	private float _contentSize, _controllerSizeLandscape, _controllerSizePortrait, _progressPercent;
	/**
	 * Ebook sets the controller positions to "none" when a book has no controller; a size is only
	 * computed for TOP, RIGHT, BOTTOM or LEFT.
	 */
	private String _contentSizeText, _controllerPositionLandscape, _controllerPositionPortrait, _controllerRotation, _progressSizeText;
	private boolean _isDownloading, _isCompressing, _isLiked, _isHaveNav, _isHaveController;
	private Date _publishedDate;
	
	/**
	 * A placeholder: id is 0 and the strings are null, and the size text is "0.00" without the "
	 * MB" suffix that Ebook uses.
	 */
	public EbookObject(){
		_isEmpty = true;
		this._coverWidth = 0;
		this._coverHeight = 0;
		this._contentSize = 0;
		this._contentSizeText = "0.00";
		this._sumLike = 0;
		this._isLiked = false;
		this._publishedDate = null;
	}
	
	/**
	 * Arguments must follow the order Ebook passes them in. Several neighbours share a type (two
	 * floats, several strings), so a swap still compiles.
	 */
	public EbookObject(int id, String thumbnail, String title, String folder, String fullDetail, boolean isHaveNav, boolean isHaveController, float controllerSizeLandscape, float controllerSizePortrait, String controllerPositionLandscape, String controllerPositionPortrait, String controllerRotation, int cover_width, int cover_height, float contentSize, String contentSizeText, int sumLike, boolean isLiked, Date published_date){
		this._id = id;
		this._thumbnail = thumbnail;
		this._title = title;
		this._folder = folder;
		this._fullDetail = fullDetail;
		this._isHaveNav = isHaveNav;
		this._isHaveController = isHaveController;
		this._controllerSizeLandscape = controllerSizeLandscape;
		this._controllerSizePortrait = controllerSizePortrait;
		this._controllerPositionLandscape = controllerPositionLandscape;
		this._controllerPositionPortrait = controllerPositionPortrait;
		this._controllerRotation = controllerRotation;
		this._coverWidth = cover_width;
		this._coverHeight = cover_height;
		this._contentSize = contentSize;
		this._contentSizeText = contentSizeText;
		this._sumLike = sumLike;
		this._isLiked = isLiked;
		this._publishedDate = published_date;
	}
	
	public int getId(){
		return _id;
	}
	
	public String getThumbnail(){
		return _thumbnail;
	}
	
	public String getTitle(){
		return _title;
	}
	
	public String getFolder(){
		return _folder;
	}
	
	public String getFullDetail(){
		return _fullDetail;
	}
	
	public boolean getIsHaveNav(){
		return _isHaveNav;
	}
	
	public boolean getIsHaveController(){
		return _isHaveController;
	}
	
	public float getControllerSizeLandscape(){
		return _controllerSizeLandscape;
	}
	
	public float getControllerSizePortrait(){
		return _controllerSizePortrait;
	}
	
	public String getControllerPositionLandscape(){
		return _controllerPositionLandscape;
	}
	
	public String getControllerPositionPortrait(){
		return _controllerPositionPortrait;
	}
	
	public String getControllerRotation(){
		return _controllerRotation;
	}
	
	public boolean getIsDownloading(){
		return _isDownloading;
	}
	
	public void setIsDownloading(boolean bool){
		this._isDownloading = bool;
	}
	
	public boolean getIsCompressing(){
		return _isCompressing;
	}
	
	public void setIsCompressing(boolean bool){
		this._isCompressing = bool;
	}
	
	public String getProgressSizeText(){
		return _progressSizeText;
	}
	
	public void setProgressSizeText(String text){
		this._progressSizeText = text;
	}
	
	public float getProgressPercent(){
		return _progressPercent;
	}
	
	public void setProgressPercent(float text){
		this._progressPercent = text;
	}
	
	public boolean isEmpty(){
		return _isEmpty;
	}
	
	public int getCoverWidth(){
		return _coverWidth;
	}
	
	public int getCoverHeight(){
		return _coverHeight;
	}
	
	public float getContentSize(){
		return _contentSize;
	}
	
	public String getContentSizeText(){
		return _contentSizeText;
	}
	
	/**
	 * Changed after a successful like so the list shows the server's new total without reloading.
	 */
	public void setSumLike(int sumLike){
		this._sumLike = sumLike;
	}
	
	public int getSumLike(){
		return _sumLike;
	}
	
	public void setIsLiked(boolean isLiked){
		this._isLiked = isLiked;
	}
	
	public boolean getIsLiked(){
		return _isLiked;
	}
	
	public Date getPublishedDate(){
		return _publishedDate;
	}
}
