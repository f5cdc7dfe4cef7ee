/*
 * Groups the two callbacks AddressBook uses: one for the contact read result and one for the
 * permission outcome.
 */
package com.priterex.essentialkit.addressbook;

import java.util.List;

public interface IAddressBookHandler {
    interface IReadContactsListener {
        void onSuccess(List<AddressBookContact> contactList);

        void onFailure(String reason);
    }

    interface IRequestContactsPermissionListener {
        void onSuccess();

        void onFailure(String reason);
    }
}
