/*
 * Lets the user pick a phone number from the device contacts, or type one, and returns it to the
 * caller as a RESULT_OK intent with "number" and "name" extras, plus "contact_id" for address-book
 * picks. A CursorAdapter lists contacts that have a phone number and tags each row with a Person
 * holding the contact id and name. Tapping a row loads that contact's phone rows into nums: one
 * number finishes at once, while several open a picker dialog built from nums, which is kept
 * across recreation. Typing in the search box re-filters the list and, for number-like text, shows
 * a row that returns the typed number.
 */
package com.belsarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsarex.utils.PhoneValidator;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactSelectionActivity extends BaseListActivity {

	/**
	 * Phone rows of the last tapped contact, one Person per number, all sharing that contact's id
	 * and name. The picker dialog reads this list, so it must be filled before showDialog is
	 * called.
	 */
	private ArrayList<Person> nums;
	private RelativeLayout selectNewNumber;
	private ImageView userIcon;
	private TextView nameText;
	
	private ContactListCursorAdapter mContactAdapater;
	/**
	 * Projection for the contact list. The adapter reads DISPLAY_NAME and _ID by column name, so
	 * both must stay here. Because the query runs on the Contacts table, _ID is the contact id
	 * that row taps later match against CONTACT_ID.
	 */
	private final String[] from = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone._ID } ;

	@Override
	protected String getTag() {
		// Also sent as the third argument of each event this screen logs through mFlurry.
		return "add_player";
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
        setContentView(R.layout.contact_selection_activity);
        mActivityHelper.onPostCreate(savedInstanceState);
		mActivityHelper.setTitle("Select Person To Add");
		// A number picker restored after recreation is built from the saved numbers.
		if (savedInstanceState != null) {
			// The stored value is the list written in onSaveInstanceState, which is null if no
			// contact had been tapped before recreation.
			nums = (ArrayList<Person>) savedInstanceState.getSerializable("nums");
		}
		
		
		// The initial list holds every contact with a phone number, sorted by display name. The
		// adapter owns this cursor and closes it when the cursor is replaced or in onDestroy.
		Cursor c = getApplicationContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, from, "has_phone_number=1", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        mContactAdapater = new ContactListCursorAdapter(getApplicationContext(), c, false);
        
        setListAdapter(mContactAdapater);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
			public void onItemClick(AdapterView<?> parent,final View v, int position, long rowId)
            {
            	// The tag is set in bindView, so it carries the id and name of the row that was
            	// tapped.
            	Person contact = (Person) v.getTag();
            	
            	// Loads every phone-data row for that contact, passing the id as a string
            	// selection argument.
            	Cursor c = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
            										null,
            			                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =?", 
            			                            new String[] { "" + contact.getId() }, 
            			                            null); 

            	// A new list replaces the earlier one, so the dialog shows only this contact's
            	// numbers.
            	nums = new ArrayList<Person>();
            	while(c.moveToNext()){
            		Person p = new Person();
            		p.setId(contact.getId());
            		p.setName(contact.getName());
            		p.setNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            	  	nums.add(p);
            	}
            	c.close();
            	
            	// For example, a contact with one number is returned straight away, while a
            	// contact with two opens the dialog listing both. If the query returns no rows,
            	// the else branch opens a dialog with no items.
            	if(nums.size() == 1){
            		Intent i = new Intent();
        			i.putExtra("number", nums.get(0).getNumber());
        			i.putExtra("name", nums.get(0).getName());
        			i.putExtra("contact_id", nums.get(0).getId());
        			mFlurry.saveFlurryEvent("complete_contact_selection", "activity", getTag());
        			setResult(RESULT_OK, i);
        			finish();
            	}else{
            		// drop any cached dialog so it is rebuilt with this contact's numbers
            		removeDialog(DIALOG_SHOW_NUMBER_SELECTOR);
            		showDialog(DIALOG_SHOW_NUMBER_SELECTOR);
            	}
            }        
        });
        
        selectNewNumber = (RelativeLayout) findViewById(R.id.select_new_number);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        nameText = (TextView) findViewById(R.id.name);
        
		EditText search = (EditText) findViewById(R.id.search_box);
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
				// The row appears when isAlmostNumber accepts the text, but a tap returns a result
				// only when isNumber accepts it. Text that is still being typed can therefore show
				// the row without being accepted.
				if(PhoneValidator.isAlmostNumber(s.toString())){
					selectNewNumber.setVisibility(View.VISIBLE);
					// The text is kept on the row's tag so the click reads the value at tap time.
					// A new listener replaces the old one on each keystroke.
					selectNewNumber.setTag(s.toString());
					userIcon.setImageResource(R.drawable.icon_avatar);
					nameText.setText(s.toString());
					
					//set On Click Listener
					selectNewNumber.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// No contact_id extra is set, so CreateGameActivity reads 0 and stores
							// a null id, which means no photo is shown for this invitee.
							if(PhoneValidator.isNumber((String) v.getTag())){
					    		Intent i = new Intent();
					    		i.putExtra("number", (String)v.getTag());
					    		i.putExtra("name", "Secret Agent Man");
					    		setResult(RESULT_OK, i);
					    		mFlurry.saveFlurryEvent("select_non_address_book_contact", "activity", getTag());
					    		finish();
					    	}
					    	
						}
					});
				}else{
					selectNewNumber.setVisibility(View.GONE);
				}
				
				// re-query the contacts matching the search text
		    	Cursor c = getApplicationContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, from, "has_phone_number=1 AND display_name like ? ", new String[] { "%" + s + "%" }, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		    	// changeCursor closes the previous cursor, so only the newest query stays open.
		    	// For example, typing "an" lists contacts whose name contains "an".
		    	mContactAdapater.changeCursor(c);
		    	
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
				
			}
		});
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// nums may be null here if no contact was tapped.
		outState.putSerializable("nums", nums);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closes the adapter's current cursor, from the first query or the last search
		mContactAdapater.changeCursor(null);
	}
	
	/**
	 * Id passed to showDialog and removeDialog, and matched in onCreateDialog to build the number
	 * picker.
	 */
	private final int DIALOG_SHOW_NUMBER_SELECTOR = 1;
	
	@Override
    protected Dialog onCreateDialog(int id) {
       Dialog dialog = null;
       AlertDialog.Builder builder = new AlertDialog.Builder(this);

       switch(id) {
       case DIALOG_SHOW_NUMBER_SELECTOR:
    	   
    	   // One item is built per entry in nums, in query order, so the index of a tapped item
    	   // maps directly back to nums.
    	   final CharSequence[] items = new CharSequence[nums.size()];
    	   
    	   for(int i = 0; i < nums.size(); i++){
    		   items[i] = nums.get(i).getNumber();
    	   }
    	   
    	    builder.setTitle("Select a number");
    	    builder.setItems(items, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int item) {
    	        	
    	        	Intent i = new Intent();
        			// item is the tapped index, which is also the position in nums.
        			i.putExtra("number", nums.get(item).getNumber());
        			i.putExtra("name", nums.get(item).getName());
        			i.putExtra("contact_id", nums.get(item).getId());
        			mFlurry.saveFlurryEvent("complete_contact_selection", "activity", getTag());
        			setResult(RESULT_OK, i);
        			finish();
    	        }
    	    });
    	    
    	    dialog = builder.create();
           break;
       default:
          break;
       }
       // Any other id yields null.
       return dialog;
    }
	
	/**
	 * Binds contacts from a cursor to person list items
	 */
	public class ContactListCursorAdapter extends CursorAdapter {
	
	    private final LayoutInflater mInflater;
	
	    public ContactListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
	        super(context, c, autoRequery);
	        mInflater = LayoutInflater.from(context);
	    }
	
	    @Override
	    public void bindView(View v, Context context, Cursor c) {
	
	    	ImageView icon = (ImageView) v.findViewById(R.id.user_icon);
	    	TextView name = (TextView) v.findViewById(R.id.name);
	    	
	    	name.setText(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
	    	
            // The _ID read here is the contact id, which getPhotoUri appends to the Contacts URI.
            Uri imgTmp = getPhotoUri(c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)), getApplicationContext());
            if (imgTmp != null) {
                 try {
					// Loading may throw or leave no drawable when the contact has no photo. The
					// avatar fallback below covers both cases.
					icon.setImageURI(imgTmp);
				} catch (Exception e) {
				}
                 
                 if(icon.getDrawable() == null){
           			icon.setImageResource(R.drawable.icon_avatar);
           		}
            }           
            // This Person becomes the row tag read by the item click listener. Its number is left
            // unset because numbers are loaded per tap.
            Person p = new Person();
            p.setName(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
            p.setId(c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
            
            v.setTag(p);      
            
	    }
	
	    @Override
	    public View newView(Context context, Cursor c, ViewGroup parent) {
	        return mInflater.inflate(R.layout.person_list_item, parent, false);
	    }
	    
		public Uri getPhotoUri(int id, Context ctx) { 
		     // For id 42 the result is the Contacts URI followed by "42/photo".
		     return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), 
		       ContactsContract.Contacts.Photo.CONTENT_DIRECTORY); 
		}
	    
	}
	
	
	/**
	 * Serializable so that nums can be put into the saved-state bundle.
	 */
	private static class Person implements Serializable {
		
		private String number;
		private String name;
		private int id;
		
		public Person(){
			
		}
		
		public Person(String num, String nm){
			this.number = num;
			this.name = nm;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public void setId(int id){
			this.id = id;
		}
		
		public int getId(){
			return this.id;
		}
		
	}
	
	
}
