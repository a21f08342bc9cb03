/*
 * Adapts a list of ebooks for display and lets a caller replace an entry in place by matching
 * folders. Each adapter builds its own Facebook connector with the shared permission set when it
 * is constructed.
 */
package com.selvelin.tkbook.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.selvelin.tkbook.facebook.FacebookConnector;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.resource.SharedVariable;

import java.util.List;
import java.util.ListIterator;

public class EbookArrayAdapter extends ArrayAdapter<EbookObject>
{
	protected Context _context;
	protected int _layoutResourceId;
	protected List<EbookObject> _ebookList;
	protected LayoutInflater _inflator;
	protected FacebookConnector _facebookConnector;
	
	public EbookArrayAdapter(Context context, int resourceId, List<EbookObject> ebookList)
	{
		super(context, resourceId, ebookList);
		_context = context;
		_layoutResourceId = resourceId;
		_ebookList = ebookList;
		_inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_facebookConnector = new FacebookConnector(context, "YOUR_FACEBOOK_APP_ID", SharedVariable.FACEBOOK_PERMISSION);
	}
	
	public List<EbookObject> getEbookList()
	{
		return _ebookList;
	}
	
	/**
	 * Scans from the start and replaces only the first entry whose folder equals the given
	 * object's folder, then returns true. With no match the list is left unchanged and false is
	 * returned. The given folder must not be null.
	 */
	public boolean setEbookObject(EbookObject object)
	{
		boolean isSuccess = false;
		String folderA = object.getFolder();
		
		ListIterator<EbookObject> iterator = _ebookList.listIterator();
		int index = 0;
		while (iterator.hasNext())
		{
			EbookObject tempObject = iterator.next();
			String folderB = tempObject.getFolder();
			
			if (folderA.equals(folderB))
			{
				_ebookList.set(index, object);
				isSuccess = true;
				break;
			}
			index++;
		}
		
		return isSuccess;
	}
}
