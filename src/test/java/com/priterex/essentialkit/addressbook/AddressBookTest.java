/*
 * Checks the AddressBook plug-in against the platform ContactsProvider under Robolectric. The
 * first test inserts raw contacts and their data rows through the ContentResolver, then reads them
 * back with readContacts and expects names, phones, emails and a photo URI. The second test drives
 * the permission flow: the plug-in starts an activity for result, and answer replies to it with a
 * granted or denied result for READ_CONTACTS. Every listener completes a CompletableFuture, so
 * each callback is awaited with a timeout.
 */
package com.priterex.essentialkit.addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /**
     * JUnit creates a new instance per test method, so each test has its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void readContactsHandsBackVisibleContactsWithPhonesEmailsAndPhoto() throws Exception {
        // Granted beforehand, so this test reads contacts without the dialog flow the other test
        // answers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the provider under the contacts authority so the resolver's inserts and the
        // plug-in's queries reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        long zoe = insertContact(resolver, "Zoe Kim", "Zoe", "Kim");
        insertData(resolver, zoe, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 555 0100", Phone.TYPE, Phone.TYPE_MOBILE);
        insertData(resolver, zoe, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "zoe@example.com", Email.TYPE, Email.TYPE_HOME);
        // The photo is stored as raw bytes with no type column; the second contact gets no photo
        // row.
        insertData(resolver, zoe, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[]{1, 2}, null, null);
        long adam = insertContact(resolver, "Adam Ray", "Adam", "Ray");
        insertData(resolver, adam, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 555 0199", Phone.TYPE, Phone.TYPE_WORK);

        CompletableFuture<List<AddressBookContact>> read = new CompletableFuture<>();
        new AddressBook(activity).readContacts(listener(read));
        List<AddressBookContact> contacts = read.get(10, TimeUnit.SECONDS);

        // Each contact carries only its own data rows. The contact inserted second comes back
        // first, ahead by display name.
        assertEquals(2, contacts.size());
        AddressBookContact first = contacts.get(0);
        AddressBookContact second = contacts.get(1);
        assertEquals("Adam Ray|Adam|Ray", first.getDisplayName() + "|" + first.getGivenName() + "|" + first.getFamilyName());
        assertArrayEquals(new String[]{"+1 555 0199"}, first.getPhoneNumbers());
        // A contact without a photo row has a null profile picture.
        assertNull(first.getProfilePicture());
        assertEquals("Zoe Kim", second.getDisplayName());
        assertArrayEquals(new String[]{"+1 555 0100"}, second.getPhoneNumbers());
        assertArrayEquals(new String[]{"zoe@example.com"}, second.getEmailAddresses());
        // The picture is a content URI built from the contact id, not the photo bytes.
        assertEquals("content://com.android.contacts/contacts/" + zoe + "/photo", second.getProfilePicture().toString());
    }

    @Test
    public void permissionRequestReportsTheUsersAnswer() throws Exception {
        AddressBook addressBook = new AddressBook(activity);
        // This test grants nothing, so access starts unauthorized.
        assertFalse(addressBook.isAuthorized());

        CompletableFuture<String> granted = new CompletableFuture<>();
        addressBook.requestPermission(new IAddressBookHandler.IRequestContactsPermissionListener() {
            @Override public void onSuccess() { granted.complete("granted"); }
            @Override public void onFailure(String reason) { granted.complete(reason); }
        });
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", granted.get(5, TimeUnit.SECONDS));

        CompletableFuture<List<AddressBookContact>> read = new CompletableFuture<>();
        // Reading without permission opens another request, which is answered with a denial here.
        addressBook.readContacts(listener(read));
        answer(PackageManager.PERMISSION_DENIED);
        try {
            read.get(5, TimeUnit.SECONDS);
            // Reached only when the read completed normally, which would mean the denial was
            // ignored.
            throw new AssertionError("read succeeded without permission");
        } catch (java.util.concurrent.ExecutionException e) {
            // The future wraps the failure reason in an ExecutionException whose cause holds the
            // plug-in's message.
            assertEquals("Access to contacts was denied.", e.getCause().getMessage());
        }
    }

    /** Answers the system's permission dialog that the plug-in opened. */
    private void answer(int result) {
        // The most recent activity started for result is the permission request, and receiveResult
        // matches the reply to it by its intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private static IAddressBookHandler.IReadContactsListener listener(CompletableFuture<List<AddressBookContact>> read) {
        return new IAddressBookHandler.IReadContactsListener() {
            @Override public void onSuccess(List<AddressBookContact> contactList) { read.complete(contactList); }
            // Wrapping the reason in an Exception makes get() throw, so a failure cannot pass for
            // an empty contact list.
            @Override public void onFailure(String reason) { read.completeExceptionally(new Exception(reason)); }
        };
    }

    /**
     * Inserts an empty raw contact, parses its id from the returned URI and attaches a
     * structured-name data row. It returns that raw contact id for the caller's further data rows.
     */
    private static long insertContact(ContentResolver resolver, String displayName, String given, String family) {
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, displayName);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, name);
        return id;
    }

    private static void insertData(ContentResolver resolver, long rawContactId, String mimeType, String column, Object value, String typeColumn, Integer type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        // byte arrays are stored as blobs and every other value as a String. The type column is
        // written only when typeColumn is not null, which the photo row uses.
        if (value instanceof byte[]) values.put(column, (byte[]) value); else values.put(column, (String) value);
        if (typeColumn != null) values.put(typeColumn, type);
        resolver.insert(Data.CONTENT_URI, values);
    }
}
