/*
 * Drives the WildlifeBackupManager singleton through set, setAll, get, delete, getAll and clear,
 * turning each callback-based read into a CompletableFuture that the calling thread waits on for
 * at most five seconds. It then registers ContactsProvider under the contacts authority, writes
 * two contacts through addContact, grants READ_CONTACTS and reads them back through AddressBook,
 * printing every field of each contact. Each read depends on the writes before it, so the call
 * order is the order of the printed results. A callback that never fires makes get throw a
 * TimeoutException, which ends run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider;
import com.melvanex.WildlifeBackupManager;
import com.priterex.essentialkit.addressbook.AddressBook;
import com.priterex.essentialkit.addressbook.AddressBookContact;
import com.priterex.essentialkit.addressbook.IAddressBookHandler;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The game's part for the cloud backup bridge and the address book. */
class BackupAndContactsPart {

    static void run(Activity activity) throws Exception {
        WildlifeBackupManager backup = WildlifeBackupManager.getInstance();
        backup.set("level", "12");
        // Names and values go in as parallel arrays, coins beside 250 and gems beside 4.
        backup.setAll(new String[]{"coins", "gems"}, new String[]{"250", "4"});
        CompletableFuture<String> level = new CompletableFuture<>();
        // get answers through a callback, so completing a future turns it into a value the next
        // line can block on; get(5, SECONDS) throws TimeoutException if the callback has not run
        // by then.
        backup.get("level", level::complete);
        System.out.println("backup get level -> " + level.get(5, TimeUnit.SECONDS));
        // gems is deleted before getAll asks for it, so the printed array shows a deleted key next
        // to two present ones.
        backup.delete(new String[]{"gems"});
        CompletableFuture<String[]> all = new CompletableFuture<>();
        backup.getAll(new String[]{"level", "coins", "gems"}, all::complete);
        System.out.println("backup getAll level,coins,gems -> " + Arrays.toString(all.get(5, TimeUnit.SECONDS)));
        // clear comes before the next read, so the coins line shows what the key reads as after
        // clear, against the 250 stored by setAll.
        backup.clear();
        CompletableFuture<String> cleared = new CompletableFuture<>();
        backup.get("coins", cleared::complete);
        System.out.println("backup after clear, get coins -> " + cleared.get(5, TimeUnit.SECONDS));

        // The device's address book, with the player having allowed access to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The inserts go through the Activity's resolver, which reaches the provider registered on
        // the line above; registering must come first or the inserts have no provider to reach.
        ContentResolver resolver = activity.getContentResolver();
        addContact(resolver, "Mia Stone", "Mia", "Stone", "+1 555 0142", "mia@example.com");
        addContact(resolver, "Leo Park", "Leo", "Park", "+1 555 0177", null);
        // Granted after the inserts but before AddressBook is created, so both isAuthorized and
        // readContacts run with the permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        AddressBook addressBook = new AddressBook(activity);
        System.out.println("address book isAuthorized -> " + addressBook.isAuthorized());
        CompletableFuture<String> read = new CompletableFuture<>();
        // Both listener methods complete the same future, so the wait below ends either way and a
        // failure prints its reason instead of timing out.
        addressBook.readContacts(new IAddressBookHandler.IReadContactsListener() {
            @Override public void onSuccess(List<AddressBookContact> contactList) {
                // Two contacts give "2 contacts" followed by one indented line per contact.
                StringBuilder out = new StringBuilder(contactList.size() + " contacts");
                for (AddressBookContact c : contactList) {
                    out.append("\n  ").append(c.getDisplayName()).append(" (given ").append(c.getGivenName())
                            .append(", family ").append(c.getFamilyName()).append(") phones ")
                            .append(Arrays.toString(c.getPhoneNumbers())).append(" emails ")
                            .append(Arrays.toString(c.getEmailAddresses())).append(" photo ").append(c.getProfilePicture());
                }
                read.complete(out.toString());
            }

            @Override public void onFailure(String reason) {
                read.complete("failure: " + reason);
            }
        });
        System.out.println("address book readContacts -> " + read.get(10, TimeUnit.SECONDS));
    }

    /**
     * Writes one raw contact as the contacts provider stores it: an empty raw-contact row first,
     * whose id each Data row names through RAW_CONTACT_ID, then a name row, a phone row and, only
     * when email is non-null, an email row. Each row's MIMETYPE tells the provider which kind of
     * data its columns hold.
     */
    private static void addContact(ContentResolver resolver, String displayName, String given, String family, String phone, String email) {
        // parseId reads the new row's id from the last path segment of the returned URI; a null
        // URI from a failed insert makes it throw.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, displayName);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.RAW_CONTACT_ID, id);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        // The phone is stored with the mobile type and the email below with the home type.
        number.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, number);
        // Leo Park is added with a null email, so only Mia Stone gets an email row.
        if (email != null) {
            ContentValues address = new ContentValues();
            address.put(Data.RAW_CONTACT_ID, id);
            address.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            address.put(Email.ADDRESS, email);
            address.put(Email.TYPE, Email.TYPE_HOME);
            resolver.insert(Data.CONTENT_URI, address);
        }
    }
}
