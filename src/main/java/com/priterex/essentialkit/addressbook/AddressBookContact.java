/*
 * Holds one contact's names, phone numbers, email addresses and optional photo asset, filled
 * through the nested Builder and turned into an AddressBookContact by build(). Name fields default
 * to empty strings, and the photo defaults to null when never set. The contact takes the Builder's
 * lists by reference without copying them, so later additions through the same Builder show up in
 * the built contact.
 */
package com.priterex.essentialkit.addressbook;

import android.content.Context;
import android.net.Uri;

import com.priterex.essentialkit.utilities.common.Asset;

import java.util.ArrayList;

public class AddressBookContact {

    public String displayName = "";
    public String familyName = "";
    public String givenName = "";
    public ArrayList<String> phoneList = new ArrayList<>();
    public ArrayList<String> emailList = new ArrayList<>();
    public Asset profilePicture;

    public String getDisplayName() {
        return displayName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    /**
     * Returns a new array on each call, so changing it does not touch phoneList.
     */
    public String[] getPhoneNumbers() {
        return phoneList.toArray(new String[phoneList.size()]);
    }

    public String[] getEmailAddresses() {
        return emailList.toArray(new String[emailList.size()]);
    }

    public Asset getProfilePicture() {
        return profilePicture;
    }

    public AddressBookContact(final Builder builder) {
        this.displayName = builder.displayName;
        this.familyName = builder.familyName;
        this.givenName = builder.givenName;
        this.phoneList = builder.phoneList;
        this.profilePicture = builder.profilePicture;
        this.emailList = builder.emailList;
    }

    public static class Builder {

        public String displayName = "";
        public String familyName = "";
        public String givenName = "";
        public ArrayList<String> phoneList = new ArrayList<>();
        public ArrayList<String> emailList = new ArrayList<>();
        public Asset profilePicture;

        /**
         * Unlike givenName, this stores null as given.
         */
        public Builder displayName(final String name) {
            displayName = name;
            return this;
        }

        /**
         * A null name becomes "", so a name set here never reads back as null.
         */
        public Builder givenName(String name) {
            if (name == null) {
                name = "";
            }
            givenName = name;
            return this;
        }

        public Builder familyName(final String name) {
            familyName = name;
            return this;
        }

        /**
         * The type argument is ignored, and repeated numbers are appended again without a
         * duplicate check.
         */
        public Builder addPhoneNumber(final String phone, final int type) {
            // type = 2 for mobile number
            phoneList.add(phone);
            return this;
        }

        /**
         * The email type is ignored as well, and duplicates are kept.
         */
        public Builder addEmail(final String email, final int type) {
            emailList.add(email);
            return this;
        }

        /**
         * The Asset is built from the URI at call time, and each call replaces any earlier
         * picture.
         */
        public Builder photo(final Context context, final Uri uri) {
            profilePicture = new Asset.Builder(context).withUri(uri).build();
            return this;
        }

        public AddressBookContact build() {
            return new AddressBookContact(this);
        }
    }
}
