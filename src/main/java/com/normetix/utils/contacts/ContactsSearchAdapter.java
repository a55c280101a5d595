/*
 * Feeds an auto-complete list from the phone's contacts. The typed text goes through the filter
 * query provider into a phone-data query, each row shows a name over a number, and the string
 * converter turns the chosen row into its number. The adapter starts with no cursor, so nothing is
 * listed until text is typed.
 */
package com.normetix.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

/**
 * Suggests the phone's contacts whose name or number matches what is typed; the chosen one
 * puts its number in the field.
 */
public class ContactsSearchAdapter extends SimpleCursorAdapter {
    /**
     * _ID is kept because a cursor adapter needs an _id column; the other two columns feed both
     * the rows and the converter.
     */
    private static final String[] PROJECTION = new String[] {
            Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER
    };

    public ContactsSearchAdapter(Context context) {
        // Starts with a null cursor and flags 0, so the list is filled only by runQuery.
        super(context, android.R.layout.simple_list_item_2, null,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
                new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        final ContentResolver resolver = context.getContentResolver();
        setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // Null or empty text gives no cursor, so the list stays empty rather than showing
                // every contact.
                if (TextUtils.isEmpty(constraint)) {
                    return null;
                }
                // The filter URI matches names and numbers alike.
                return resolver.query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
                        Uri.encode(constraint.toString())), PROJECTION, null, null,
                        Phone.DISPLAY_NAME);
            }
        });
        setCursorToStringConverter(new CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                // NUMBER is always in PROJECTION, so the lookup cannot throw for cursors from
                // runQuery.
                return cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
            }
        });
    }
}
