/*
 * Reads device contacts through the ContentResolver, either counting them or copying one into a
 * caller-supplied char buffer as a NUL-terminated string. Both methods walk the contacts cursor in
 * the same order. With emails-only set, both look up each contact's first email row and skip
 * contacts without one. As a result, an index below getNumContacts selects the matching contact in
 * getContactInfo, provided the contacts do not change between the calls.
 */
package com.zalnezo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

public class Contacts {
    private static final String TAG = "EngDebug";
    private static final boolean debugOn = false;
    	
	/**
	 * With _emails_only set, this runs one extra email query per contact, so the cost grows with
	 * the size of the address book.
	 */
	public static int getNumContacts(Context _context, boolean _emails_only)
	{
		if (debugOn) Log.i(TAG, "Contacts::getNumContacts > Starting...");
		int num_contacts = 0;
		ContentResolver cr = _context.getContentResolver();
    	Cursor cu = cr.query(ContactsContract.Contacts.CONTENT_URI, null, 
    			null, null, null);
    	if (cu.getCount() > 0) {
    		while (cu.moveToNext()) {
        		String id = cu.getString(cu.getColumnIndex(ContactsContract.Contacts._ID));
				String email = "";
				if (_emails_only) {
					Cursor cuCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
	    					null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
	    					new String[]{ id }, null);
					while (cuCur.moveToNext()) {
						email = cuCur.getString(cuCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						// Only the first email row is read. If that value is empty, the contact is
						// not counted, even when later rows hold addresses.
						break; // Just use the first one
	        		}
	        		cuCur.close();					
				}
		    	if (!_emails_only || email.length() > 0) {
	    			num_contacts++;	
		    	}        						
    		}
    	}
    	cu.close();
    	if (debugOn) Log.i(TAG, "Contacts::getNumContacts > Done. Num=" + num_contacts);
    	
    	return num_contacts;			
	}
	
	/**
	 * Copies the contact at zero-based index _contact_num, counted the same way as getNumContacts,
	 * into _native_string. The text is the display name, or name + "\n" + first email when
	 * emails-only is set, followed by '\0'. Returns false for a null or zero-length limit, for
	 * text that does not fit, or for an index past the last matching contact.
	 */
	public static boolean getContactInfo(Context _context, boolean _emails_only, int _contact_num, char[] _native_string, int _max_native_string_length)
	{
		if (debugOn) Log.i(TAG, "Contacts::getContactInfo(" + _contact_num + ") > Starting...");
		if (_native_string == null ||  _max_native_string_length < 1) {
			Log.e(TAG, "getContactInfo: Bad native string.");
			return false;
		}
		// Here num_contacts is the index the next matching contact will take, not a running total.
		int num_contacts = 0;
		ContentResolver cr = _context.getContentResolver();
    	Cursor cu = cr.query(ContactsContract.Contacts.CONTENT_URI, null, 
    			null, null, null);
    	if (cu.getCount() > 0) {
    		while (cu.moveToNext()) {
        		String id = cu.getString(cu.getColumnIndex(ContactsContract.Contacts._ID));
				String email = "";
				if (_emails_only) {
					int num_emails = 0;
					Cursor cuCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
	    					null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
	    					new String[]{ id }, null);
					while (cuCur.moveToNext()) {
						email = cuCur.getString(cuCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						if (debugOn) Log.i(TAG, "Contacts::getContactInfo: " + num_contacts + "(" + num_emails + ") email=" + email);
						num_emails++;
						break; // Just use the first one
	        		}
	        		cuCur.close();					
				}
		    	if (!_emails_only || email.length() > 0) {
		    		// Only contacts that pass the filter advance the index, so skipped contacts
		    		// never use up a number.
		    		if (_contact_num == num_contacts) {
	        			String name = cu.getString(cu.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        			String name_email = name;
	        			if (_emails_only)
		        			name_email = name + "\n" + email;
	        			if (name_email.length() >= _max_native_string_length) {
	        				Log.e(TAG, "getContactInfo: String size not long enough.");
	        				// Each early return closes the cursor itself, because the close at the
	        				// end of the method is skipped.
	        				cu.close();
	        				return false;
	        			}
	        			for (int i = 0; i < name_email.length(); i++) {
	        				_native_string[i] = name_email.charAt(i);
	        			}
	        			_native_string[name_email.length()] = '\0';
	        			if (debugOn) Log.i(TAG, "Contacts::getContactInfo > Done. Name=" + name_email + "** contact num=" + num_contacts + "** native str length=" + _native_string.length);
	        			cu.close();
	        			return true;
	        		}
	    			num_contacts++;	
		    	}        						
    		}
    	}
    	cu.close();
    	// Reached when _contact_num is negative or not below the number of matching contacts.
    	Log.e(TAG, "getContactInfo > Could not find contact " + _contact_num + ".");
    	return false;			
	}

}
