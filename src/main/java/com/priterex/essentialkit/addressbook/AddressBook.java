/*
 * Reads the device's visible contacts after the READ_CONTACTS permission is granted, and hands
 * them to a listener as AddressBookContact objects. readContacts first calls requestPermission. If
 * permission is granted, it starts a new thread that runs readContactsInBackground. If it is
 * denied, a localized reason goes to the listener. The background read makes one query for contact
 * ids and photo URIs, one name query per contact, and then one scan over all phone rows and one
 * over all email rows, attaching each row to its contact through a map keyed by contact id.
 * Results and errors reach the listener on that worker thread.
 */
package com.priterex.essentialkit.addressbook;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.PermissionUtil;
import com.priterex.essentialkit.utilities.ResourcesUtil;
import com.priterex.essentialkit.utilities.StringUtil;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;
import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressBook implements IFeature{

    public static AddressBook INSTANCE             = null;
    public static String permissionReason;

    public static final String ROOT_CONTACT_ID             = "_id";
    public static final String PHOTO_CONTENT_DIRECTORY     = ContactsContract.Contacts.Photo.CONTENT_DIRECTORY;

    public static final Uri CONTACT_CONTENT_URI            = ContactsContract.Contacts.CONTENT_URI;
    public static final String PHOTO_URI                   = ContactsContract.Contacts.PHOTO_URI;
    public static final String HAS_PHONE_NUMBER            = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    public static final String CONTACT_IN_VISIBLE_GROUP    = ContactsContract.Contacts.IN_VISIBLE_GROUP;

    public static final String CONTENT_ITEM_TYPE   = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    public static final String DISPLAY_NAME        = ContactsContract.Contacts.DISPLAY_NAME;
    public static final String GIVEN_NAME          = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
    public static final String FAMILY_NAME         = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;

    public static final Uri PHONE_CONTENT_URI      = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    public static final String PHONE_CONTACT_ID    = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    public static final String PHONE_DISPLAY_NAME  = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    public static final String PHONE_NUMBER        = ContactsContract.CommonDataKinds.Phone.NUMBER;
    public static final String PHONE_TYPE          = ContactsContract.CommonDataKinds.Phone.TYPE;

    public static final Uri EMAIL_CONTENT_URI      = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    public static final String EMAIL_CONTACT_ID    = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    public static final String EMAIL_DATA          = ContactsContract.CommonDataKinds.Email.DATA;
    public static final String EMAIL_TYPE          = ContactsContract.CommonDataKinds.Email.TYPE;

    /**
     * Used for the content resolver, permission checks, string resources and photo assets.
     */
    public Context context;

    public AddressBook(Context context) {
        this.context = context;
    }

    /**
     * Builders are kept in root-cursor order (display name ascending), so the delivered list keeps
     * that order, while contactsMap gives lookup by id for the phone and email passes. Any
     * exception stops the read and records its message, and the listener then gets onFailure
     * instead of the contacts.
     */
    private void readContactsInBackground(IAddressBookHandler.IReadContactsListener readContactsListener) {

        Cursor rootContactCursor = null;
        List<AddressBookContact.Builder> builderList = new ArrayList<>();
        String errorMessage = null;

        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{ROOT_CONTACT_ID, PHOTO_URI};
            // Keeps only contacts whose IN_VISIBLE_GROUP column equals 1.
            String selection = CONTACT_IN_VISIBLE_GROUP + " = '" + ("1") + "'";
            String sortBy = DISPLAY_NAME + " ASC";
            rootContactCursor = cr.query(CONTACT_CONTENT_URI, projection, selection, null, sortBy);
            // moveToFirst returns false on an empty cursor. In that case the phone and email
            // passes are skipped too, and the listener gets an empty list.
            boolean hasContacts = rootContactCursor.moveToFirst();
            Map<String, AddressBookContact.Builder> contactsMap = new HashMap<>(rootContactCursor.getCount());
            if (hasContacts) {
                do {
                    AddressBookContact.Builder contactBuilder = new AddressBookContact.Builder();

                    // This id is both the parameter for the name query and the key that phone and
                    // email rows are matched against.
                    String contactId = getCursorString(rootContactCursor, ROOT_CONTACT_ID);
                    
                    // Limiting MIMETYPE to the structured-name item type picks this contact's name
                    // row out of the generic Data table.
                    String whereClause = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                    String[] whereParamArray = new String[]{CONTENT_ITEM_TYPE, contactId};

                    Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{DISPLAY_NAME, FAMILY_NAME, GIVEN_NAME}, whereClause, whereParamArray, GIVEN_NAME);

                    // Move To first
                    nameCursor.moveToFirst();
                    // If the contact has no structured-name row, moveToFirst fails and
                    // getCursorString's read throws inside its own try. All three names then come
                    // back null, and the builder keeps its empty-string defaults.
                    String displayName  = getCursorString(nameCursor, DISPLAY_NAME);
                    String familyName   = getCursorString(nameCursor, FAMILY_NAME);
                    String givenName    = getCursorString(nameCursor, GIVEN_NAME);

                    if (displayName != null) {
                        contactBuilder.displayName(displayName);
                    }
                    if (familyName != null) {
                        contactBuilder.familyName(familyName);
                    }
                    if (givenName != null) {
                        contactBuilder.givenName(givenName);
                    }

                    // Close name cursor
                    nameCursor.close();

                    // PHOTO_URI comes from the root cursor's projection. A null or empty value
                    // means no photo, so profilePicture stays null.
                    String photoUriString = getCursorString(rootContactCursor, PHOTO_URI);
                    if (!StringUtil.isNullOrEmpty(photoUriString)) {
                        contactBuilder.photo(context, Uri.parse(photoUriString));
                    }

                    // The same builder object goes into both the map and the list, so numbers and
                    // emails added through the map appear in the builders that are later built.
                    contactsMap.put(contactId, contactBuilder);
                    builderList.add(contactBuilder);
                } while (rootContactCursor.moveToNext());
                // Queries every phone row on the device with no projection or selection. Rows
                // whose contact id is not in the map, such as contacts outside visible groups, are
                // skipped.
                final Cursor phoneCursor = cr.query(PHONE_CONTENT_URI, null, null, null, null);
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = getCursorString(phoneCursor, PHONE_NUMBER);
                    int phoneTypeInt = getCursorInt(phoneCursor, PHONE_TYPE);
                    String contactId = getCursorString(phoneCursor, PHONE_CONTACT_ID);
                    AddressBookContact.Builder contactBuilder = contactsMap.get(contactId);
                    if (contactBuilder == null) continue;
                    // A contact with several numbers gets each one appended in cursor order.
                    contactBuilder.addPhoneNumber(phoneNumber, phoneTypeInt);
                }

                // Close phone cursor
                phoneCursor.close();

                final Cursor emailCursor = cr.query(EMAIL_CONTENT_URI, null, null, null, null);
                // Email rows with a null address are dropped before the contact lookup.
                while (emailCursor.moveToNext()) {
                    String emailAddress = getCursorString(emailCursor, EMAIL_DATA);
                    if (emailAddress != null) {
                        int emailType = getCursorInt(emailCursor, EMAIL_TYPE);
                        String contactId = getCursorString(emailCursor, EMAIL_CONTACT_ID);
                        AddressBookContact.Builder contactBuilder = contactsMap.get(contactId);
                        if (contactBuilder == null) continue;
                        contactBuilder.addEmail(emailAddress, emailType);
                    }
                }

                // Close email cursor
                emailCursor.close();

            }

            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            Logger.error(errorMessage);
        }
        finally {
            // To close root contact cursor after everything is complete.
            if (rootContactCursor != null) {
                rootContactCursor.close();
            }
        }

        Logger.debug("Total contacts : " + builderList.size());

        // With a null listener, the read only logs the count.
        if (readContactsListener != null) {
            // create contacts
            List<AddressBookContact> contactList = new ArrayList<>();
            for (AddressBookContact.Builder builder: builderList) {
                contactList.add(builder.build());
            }

            // On failure the built list is dropped and only the message is passed on.
            if (errorMessage == null) {
                readContactsListener.onSuccess(contactList);
            }
            else {
                readContactsListener.onFailure(errorMessage);
            }
        }

    }

    /**
     * Unlike getCursorString, this has no fallback for a missing column or a read error, so any
     * failure propagates to the caller's catch.
     */
    public int getCursorInt(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    /**
     * Returns null when the column is absent (getColumnIndex gives -1) or the read throws, for
     * example when the cursor is not on a row. Callers treat null as no value.
     */
    public String getCursorString(Cursor cursor, String key) {
        try {
            int columnIndex = cursor.getColumnIndex(key);
            if (columnIndex != -1) {
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override public String getFeatureName() {
        return "Address Book";
    }

    /**
     * Only checks the permission and never prompts. readContacts does not consult it and always
     * goes through requestPermission.
     */
    public boolean isAuthorized() {
        return ApplicationUtil.hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * The permission decision is left to PermissionUtil. The read itself runs on a new thread, so
     * the listener's callbacks arrive off the calling thread.
     */
    public void readContacts(final IAddressBookHandler.IReadContactsListener readListener) {
        requestPermission(new IAddressBookHandler.IRequestContactsPermissionListener() {
            @Override
            public void onFailure(String message) {
                if (readListener != null) {
                    readListener.onFailure(message);
                }
            }

            @Override
            public void onSuccess() {
                // Each call starts its own plain Thread, so overlapping calls run independent
                // reads.
                Runnable runnable = () -> readContactsInBackground(readListener);
                new Thread(runnable).start();
            }
        });
    }

    public void requestPermission(IAddressBookHandler.IRequestContactsPermissionListener permissionListener) {
        String appName = ApplicationUtil.getApplicationName(context);
        // The resource's %app_name% placeholder is replaced with the app's name. For example,
        // "Allow %app_name% to read contacts" with the name "Notes" becomes "Allow Notes to read
        // contacts".
        String reasonMessage = ResourcesUtil.getString(context, "ADDRESS_BOOK_PERMISSON_REASON").replace("%app_name%", appName);
        PermissionUtil.requestPermission(context, Manifest.permission.READ_CONTACTS, reasonMessage,
            new IPermissionRequestCallback() {
                @Override
                public void onPermissionDeny() {
                    String reason = ResourcesUtil.getString(context, "ACCESS_DENIED");
                    // permissionListener must be non-null, since both callbacks call it without a
                    // check.
                    permissionListener.onFailure(reason);
                }

                @Override
                public void onPermissionGrant() {
                    permissionListener.onSuccess();
                }
            });
    }

}
