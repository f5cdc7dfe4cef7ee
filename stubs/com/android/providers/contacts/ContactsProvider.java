// Stand-in for the system's contacts provider (authority ContactsContract.AUTHORITY), which Robolectric does not
// have. Tests and the example register it with Robolectric.setupContentProvider(ContactsProvider.class,
// ContactsContract.AUTHORITY) and insert raw contacts and data rows through the ContentResolver as an app would.
// Rows live in memory; each raw contact is its own contact. Selections of the form "col = ? AND col = 'v'" and a
// sort order "col [ASC|DESC]" are understood, which is what the callers in this tree send.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {

    private static final String[] CONTACT_COLUMNS = {"_id", "display_name", "photo_uri", "in_visible_group", "has_phone_number"};
    private static final String[] DATA_COLUMNS = {"_id", "contact_id", "raw_contact_id", "mimetype", "display_name", "data1", "data2", "data3", "data15"};

    private final List<Map<String, Object>> rawContacts = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        final List<Map<String, Object>> table;
        switch (uri.getPath()) {
            case "/raw_contacts": table = rawContacts; break;
            case "/data": table = data; break;
            default: throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        final Map<String, Object> row = new HashMap<>();
        for (String key : values.keySet()) row.put(key, values.get(key));
        if (values.containsKey("raw_contact_id")) row.put("raw_contact_id", values.getAsLong("raw_contact_id"));
        final long id = table.size() + 1;
        row.put("_id", id);
        table.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final List<Map<String, Object>> rows = new ArrayList<>();
        String[] columns = DATA_COLUMNS;
        switch (uri.getPath()) {
            case "/contacts":
                columns = CONTACT_COLUMNS;
                for (Map<String, Object> raw : rawContacts) rows.add(contactRow(raw.get("_id")));
                break;
            case "/data": rows.addAll(dataRows(null)); break;
            case "/data/phones": rows.addAll(dataRows(Phone.CONTENT_ITEM_TYPE)); break;
            case "/data/emails": rows.addAll(dataRows(Email.CONTENT_ITEM_TYPE)); break;
            default: throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        rows.removeIf(row -> !matches(row, selection, selectionArgs));
        if (sortOrder != null) {
            final String[] order = sortOrder.trim().split("\\s+");
            // Values are compared as strings, so numeric columns sort lexically (10 before 9) and
            // a missing value sorts as the text null, unlike SQLite, which orders integers
            // numerically and puts NULL first.
            Comparator<Map<String, Object>> byColumn = Comparator.comparing(row -> String.valueOf(row.get(order[0])));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        final String[] outColumns = projection != null ? projection : columns;
        final MatrixCursor cursor = new MatrixCursor(outColumns);
        for (Map<String, Object> row : rows) {
            final Object[] values = new Object[outColumns.length];
            for (int i = 0; i < outColumns.length; i++) values[i] = row.get(outColumns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private Map<String, Object> contactRow(Object contactId) {
        final Map<String, Object> row = new HashMap<>();
        row.put("_id", contactId);
        // Every contact is reported in a visible group; the real provider derives this from group
        // membership.
        row.put("in_visible_group", 1);
        row.put("has_phone_number", 0);
        for (Map<String, Object> d : data) {
            if (!contactId.equals(d.get("raw_contact_id"))) continue;
            final Object mimetype = d.get("mimetype");
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) row.put("display_name", d.get("data1"));
            if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) row.put("has_phone_number", 1);
            if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                row.put("photo_uri", Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, (Long) contactId),
                        Contacts.Photo.CONTENT_DIRECTORY).toString());
            }
        }
        return row;
    }

    private List<Map<String, Object>> dataRows(String mimetype) {
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> d : data) {
            if (mimetype != null && !mimetype.equals(d.get("mimetype"))) continue;
            final Map<String, Object> row = new HashMap<>(d);
            row.put("contact_id", d.get("raw_contact_id"));
            row.put("display_name", contactRow(d.get("raw_contact_id")).get("display_name"));
            rows.add(row);
        }
        return rows;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.isEmpty()) return true;
        int argIndex = 0;
        // Only AND-joined equality terms are parsed; a term without = throws and other operators
        // are not understood, whereas the real provider hands the selection to SQLite.
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            final String[] sides = term.split("=", 2);
            if (sides.length != 2) throw new IllegalArgumentException("Unsupported selection " + selection);
            String expected = sides[1].trim();
            expected = expected.equals("?") ? args[argIndex++] : expected.replaceAll("^'(.*)'$", "$1");
            if (!expected.equals(String.valueOf(row.get(sides[0].trim())))) return false;
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every uri, where the real provider answers with the contacts MIME
        // types.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting and updating throw here; the real provider supports both.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }
}
