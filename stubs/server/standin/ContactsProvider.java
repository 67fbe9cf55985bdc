// Stand-in for the device's address book (the Contacts provider), which Robolectric lacks: four
// contacts held in memory, answering only the queries ContactSelectionActivity and
// CreateGameActivity make. Tests register it with
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    /** id, display name, phone numbers; sorted by name. No photos: opening one fails, as for a contact without. */
    static final Object[][] CONTACTS = {
        {1, "Mark Twain", new String[] {"5550000202", "+15550000203"}},
        {2, "Maya Lin", new String[] {"5550000201"}},
        {3, "Nora Quiet", new String[] {}},
        {4, "Zoe Park", new String[] {"5550000204"}},
    };

    @Override
    public boolean onCreate() { return true; }

    /**
     * Contacts.CONTENT_URI with "has_phone_number=1" and, from the search box, "AND display_name like ?"
     * ("%text%"); Phone.CONTENT_URI with "contact_id =?".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        if (path.equals(List.of("contacts"))) {
            // Strips every % and matches the rest as a substring, ignoring the selection text and
            // sort order, which the real provider runs as SQL.
            String like = args == null ? "" : args[0].replace("%", "").toLowerCase();
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] ct : CONTACTS)
                if (((String[]) ct[2]).length > 0 && ((String) ct[1]).toLowerCase().contains(like))
                    c.newRow().add(Phone.DISPLAY_NAME, ct[1]).add(Phone.HAS_PHONE_NUMBER, 1).add(Phone._ID, ct[0]);
            return c;
        }
        if (path.equals(List.of("data", "phones"))) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            for (Object[] ct : CONTACTS)
                if (String.valueOf(ct[0]).equals(args[0]))
                    for (String number : (String[]) ct[2]) c.addRow(new Object[] {c.getCount() + 100, ct[0], ct[1], number});
            return c;
        }
        throw new UnsupportedOperationException("the address-book stand-in has no " + uri);
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
