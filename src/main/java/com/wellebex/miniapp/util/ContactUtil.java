/*
 * Builds a list of contact data rows (name, nickname, note, phones, organization, website, email,
 * three postal addresses, a chat handle) from loose string fields and hands them to the system
 * contacts editor through an Intent started for a result. addContact fills one ContentValues per
 * row and uses addPhoneNumber and addAddress for the repeated phone and address shapes. Every row
 * goes into one list that becomes the Insert.DATA extra. The flow runs only when the hybrid core's
 * current activity is a PageBaseActivity, and that activity receives the editor's outcome under
 * REQUEST_ADD_CONTACT_CODE.
 */
package com.wellebex.miniapp.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.util.ArrayList;

public class ContactUtil {

    /**
     * Request code passed to startActivityForResult, so the launching activity can tell the
     * contact editor's result apart from its other results in onActivityResult.
     */
    public static final int REQUEST_ADD_CONTACT_CODE = 102;

    /**
     * Label stored as the custom instant-messaging protocol of the chat-handle row; the contacts
     * app shows it in place of a built-in protocol name.
     */
    private static final String VALUE_IM_PROTOCOL_WECHAT = "微信";

    /**
     * Fills the given ContentValues as a phone row with the number and one of the Phone.TYPE_*
     * constants, then appends it to data. Callers pass a fresh ContentValues each time because the
     * object itself is stored in the list, so reusing one would make several entries share and
     * overwrite the same row.
     */
    private static void addPhoneNumber(
            final ContentValues values, final ArrayList<ContentValues> data,
            final String mobile, final int num) {
        values.put(StructuredName.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, mobile);
        values.put(Phone.TYPE, num);
        data.add(values);
    }

    /**
     * Fills the given ContentValues as a postal row and appends it. Each structured column is set
     * only when its part is non-empty, while FORMATTED_ADDRESS always joins all five parts with
     * spaces in street, city, region, country, postcode order. For example "1 Main St",
     * "Springfield", "IL", "US", "62701" gives "1 Main St Springfield IL US 62701".
     */
    private static void addAddress(
            final ContentValues values, final ArrayList<ContentValues> data,
            final String country, final String region, final String city,
            final String street, final String postcode, final int type) {
        values.put(StructuredName.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, street + " " + city + " " + region + " " + country + " " + postcode);
        if (!TextUtils.isEmpty(country)) {
            values.put(CommonDataKinds.StructuredPostal.COUNTRY, country);
        }
        if (!TextUtils.isEmpty(region)) {
            values.put(CommonDataKinds.StructuredPostal.REGION, region);
        }
        if (!TextUtils.isEmpty(city)) {
            values.put(CommonDataKinds.StructuredPostal.CITY, city);
        }
        if (!TextUtils.isEmpty(street)) {
            values.put(CommonDataKinds.StructuredPostal.STREET, street);
        }
        if (!TextUtils.isEmpty(postcode)) {
            values.put(CommonDataKinds.StructuredPostal.POSTCODE, postcode);
        }
        values.put(CommonDataKinds.StructuredPostal.TYPE, type);
        data.add(values);
    }

    /**
     * Assembles every data row and launches either an insert screen or an insert-or-edit picker.
     * When the current activity is not a PageBaseActivity, including when it is null, the method
     * does nothing. Empty or null optional fields are skipped through TextUtils.isEmpty, except
     * the organization row and the three address rows, which are always added.
     */
    public static void addContact(boolean addToExisting, String familyName,
                                  String nickName, String name, String middleName, String note,
                                  String workMobile, String wechat,
                                  String otherAddressCountry, String otherAddressRegion,
                                  String otherAddressCity, String otherAddressStreet,
                                  String otherAddressPostcode,
                                  String company, String jobTitle, String workFax,
                                  String workNumber, String companyNumber, String email,
                                  String webSite,
                                  String workAddressCountry, String workAddressRegion,
                                  String workAddressCity, String workAddressStreet,
                                  String workAddressPostcode, String homeFax,
                                  String homeNumber, String homeAddressCountry,
                                  String homeAddressRegion, String homeAddressCity,
                                  String homeAddressStreet, String homeAddressPostcode) {
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        if (activity instanceof PageBaseActivity) {

            final ArrayList<ContentValues> data = new ArrayList<>();
            final ContentValues values = new ContentValues();
            // Display name for the new-contact screen: the three parts joined by single spaces.
            // For example "Li", "", "" gives "Li  ", and the trailing-space strip below turns that
            // into "Li".
            final String simpleName = familyName + " " + middleName
                    + " " + name;
            // The name row is always the first entry in data and is written even when every name
            // part is empty.
            values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.GIVEN_NAME, familyName);
            if (!TextUtils.isEmpty(name)) {
                values.put(StructuredName.FAMILY_NAME, name);
            }
            if (!TextUtils.isEmpty(middleName)) {
                values.put(StructuredName.MIDDLE_NAME, middleName);
            }
            data.add(values);

            if (!TextUtils.isEmpty(nickName)) {
                final ContentValues values1 = new ContentValues();
                // MIMETYPE here is the shared Data column name that every CommonDataKinds class
                // inherits, so StructuredName.MIMETYPE on this row still stores the nickname type.
                values1.put(StructuredName.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                values1.put(Nickname.NAME, nickName);
                data.add(values1);
            }

            if (!TextUtils.isEmpty(note)) {
                final ContentValues values2 = new ContentValues();
                values2.put(StructuredName.MIMETYPE, Note.CONTENT_ITEM_TYPE);
                values2.put(Note.NOTE, note);
                data.add(values2);
            }
            // 添加电话

            if (!TextUtils.isEmpty(workMobile)) {
                // Each phone kind gets its own row in a fixed order: mobile, company main, work,
                // work fax, home, home fax. The Phone.TYPE_* value is the label the contacts app
                // shows for the number.
                addPhoneNumber(new ContentValues(), data, workMobile, Phone.TYPE_MOBILE);
            }
            if (!TextUtils.isEmpty(companyNumber)) {
                addPhoneNumber(new ContentValues(), data, companyNumber, Phone.TYPE_COMPANY_MAIN);
            }
            if (!TextUtils.isEmpty(workNumber)) {
                addPhoneNumber(new ContentValues(), data, workNumber, Phone.TYPE_WORK);
            }
            if (!TextUtils.isEmpty(workFax)) {
                addPhoneNumber(new ContentValues(), data, workFax, Phone.TYPE_FAX_WORK);
            }
            if (!TextUtils.isEmpty(homeNumber)) {
                addPhoneNumber(new ContentValues(), data, homeNumber, Phone.TYPE_HOME);
            }
            if (!TextUtils.isEmpty(homeFax)) {
                addPhoneNumber(new ContentValues(), data, homeFax, Phone.TYPE_FAX_HOME);
            }

            // The organization row is appended even when both company and job title are empty, so
            // it may carry only its MIME type.
            final ContentValues values4 = new ContentValues();
            values4.put(StructuredName.MIMETYPE,
                    Organization.CONTENT_ITEM_TYPE);

            if (!TextUtils.isEmpty(company)) {
                values4.put(Organization.COMPANY, company);
            }

            if (!TextUtils.isEmpty(jobTitle)) {
                values4.put(Organization.TITLE, jobTitle);
            }

            data.add(values4);

            //添加网址
            if (!TextUtils.isEmpty(webSite)) {
                final ContentValues values1 = new ContentValues();
                values1.put(StructuredName.MIMETYPE,
                        Website.CONTENT_ITEM_TYPE);
                values1.put(Website.URL, webSite);
                data.add(values1);
            }

            if (!TextUtils.isEmpty(email)) {
                final ContentValues values3 = new ContentValues();
                values3.put(ContactsContract.CommonDataKinds.Email.MIMETYPE,
                        Email.CONTENT_ITEM_TYPE);
                values3.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
                // The email row is labelled Email.TYPE_MOBILE whatever address is given.
                values3.put(ContactsContract.CommonDataKinds.Email.TYPE,
                        Email.TYPE_MOBILE);
                data.add(values3);
            }

            // 其他地址
            addAddress(new ContentValues(), data, otherAddressCountry, otherAddressRegion, otherAddressCity, otherAddressStreet, otherAddressPostcode, StructuredPostal.TYPE_OTHER);

            // 家庭地址
            addAddress(new ContentValues(), data, homeAddressCountry, homeAddressRegion, homeAddressCity, homeAddressStreet, homeAddressPostcode, StructuredPostal.TYPE_HOME);

            // 工作地址
            addAddress(new ContentValues(), data, workAddressCountry, workAddressRegion, workAddressCity, workAddressStreet, workAddressPostcode, StructuredPostal.TYPE_WORK);

            if (!TextUtils.isEmpty(wechat)) {
                final ContentValues values1 = new ContentValues();
                values1.put(StructuredName.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                // PROTOCOL_CUSTOM makes the provider read the protocol name from CUSTOM_PROTOCOL
                // instead of a built-in protocol constant.
                values1.put(CommonDataKinds.Im.PROTOCOL, CommonDataKinds.Im.PROTOCOL_CUSTOM);
                values1.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, VALUE_IM_PROTOCOL_WECHAT);
                values1.put(CommonDataKinds.Im.DATA, wechat);
                data.add(values1);
            }

            Intent intent = null;
            // A new contact uses ACTION_INSERT on the contacts URI and pre-fills the trimmed
            // display name. Adding to an existing contact uses the insert-or-edit action with the
            // single-contact item type, which lets the user pick the target contact, so no name
            // extra is set on that path.
            if (!addToExisting) {
                intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                //去掉尾部空格
                intent.putExtra(
                        ContactsContract.Intents.Insert.NAME,
                        simpleName.replaceAll("\\s+$", ""));
            } else {
                intent = new Intent("android.intent.action.INSERT_OR_EDIT");
                intent.setType(Contacts.CONTENT_ITEM_TYPE);
            }

            // Both paths carry the same row list. The editor adds these rows to the new or chosen
            // contact, and the outcome returns to the activity under REQUEST_ADD_CONTACT_CODE.
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            activity.startActivityForResult(intent, REQUEST_ADD_CONTACT_CODE);
        }
    }
}
