/*
 * Callback for ebook deletion; subclasses must implement onSuccess, which receives the book id.
 */
package com.selvelin.tkbook.util;

public abstract class DeleteEbookCallback extends APICallback {

	public DeleteEbookCallback() {
	}

	public abstract void onSuccess(String bookId);
}
