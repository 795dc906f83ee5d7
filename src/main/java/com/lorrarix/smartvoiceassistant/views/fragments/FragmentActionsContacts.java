/*
 * Loads the device's phone contacts off the main thread and pairs them with fixed call and message
 * actions in the shared action-list adapter. refreshAction runs an AsyncTask that fills the
 * contacts field from the local database cache, or from the contacts provider when the cache is
 * empty or a refresh is forced. readPhoneContacts also rewrites that cache. While the task runs, a
 * spinner dialog shows and the screen orientation is locked; afterwards refreshRecyclerView(true)
 * runs on the main thread.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Contacts on device management fragment
 */
public class FragmentActionsContacts extends AbstractFragmentActions {

    /**
     * Assigned only at the start of doInBackground, so it is null before any load runs and is
     * replaced by a new list on every load.
     */
    private ArrayList<ObjectContact> contacts;

    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> actionKeywordList, ActionsHandler actionsHandler) {
        // Unlike the other categories, the current contacts list is passed in and the final flag
        // is true; the adapter receives whatever list the field holds at call time.
        return new CustomRecyclerViewActionsAdapter(actionKeywordList, contacts, null, actionsHandler, true);
    }


    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> actionKeywordList = new ArrayList<>();
        actionKeywordList.add(new ObjectActionKeyword("phone", getAttachedActivity().getResources().getString(R.string.layout_key_phone)));
        actionKeywordList.add(new ObjectActionKeyword("writeSMS", getAttachedActivity().getResources().getString(R.string.layout_key_write_message)));
        actionKeywordList.add(new ObjectActionKeyword("replySMS", getAttachedActivity().getResources().getString(R.string.layout_key_reply_message)));
        actionKeywordList.add(new ObjectActionKeyword("sendSMS", getAttachedActivity().getResources().getString(R.string.layout_key_send_message)));
        actionKeywordList.add(new ObjectActionKeyword("answerCall", getAttachedActivity().getResources().getString(R.string.layout_key_answer_call)));
        actionKeywordList.add(new ObjectActionKeyword("rejectCall", getAttachedActivity().getResources().getString(R.string.layout_key_reject_call)));
        return actionKeywordList;
    }

    @Override
    protected void refreshAction(final boolean refresh) {
        final ProgressDialog progressDialog = new ProgressDialog(getAttachedActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getAttachedActivity().getResources().getString(R.string.fragment_dialog_loading_title));
        progressDialog.setMessage(getAttachedActivity().getResources().getString(R.string.fragment_dialog_loading_contacts));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Locking orientation before the dialog shows keeps a rotation from recreating the
                // activity while the dialog and task refer to it; onPostExecute releases the lock.
                getAttachedActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                progressDialog.show();
                Log.d("FragmentActionContacts", "refreshContacts dialog start");
            }

            @Override
            protected void onPostExecute(Void o) {
                refreshRecyclerView(true);
                // An exception from either call is logged and swallowed; if dismiss throws, the
                // orientation reset after it is skipped.
                try {
                    progressDialog.dismiss();
                    getAttachedActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Log.d("FragmentActionContacts", "refreshContacts dialog dismiss");
                }catch(Exception e){
                    Log.d("FragmentActionContacts", "refreshContacts dialog load, on post");
                }

            }

            @Override
            protected Void doInBackground(Void... voids) {
                contacts = new ArrayList<>();

                List<ObjectContact> contactsFromDb=new ArrayList<>();

                // With refresh false the cached contacts are tried first; with refresh true the
                // cache is not read at all.
                if (!refresh) {
                    contactsFromDb = loadContactsFromDatabase();
                    contacts.addAll(contactsFromDb);
                }

                // For example, a first launch with an empty database falls through to
                // readPhoneContacts, which then fills the cache for later loads.
                if (contactsFromDb.isEmpty() || refresh) {
                    List<ObjectContact> contactsFromDevice = readPhoneContacts();
                    contacts.addAll(contactsFromDevice);
                }

                return null;

            }
        };

        loader.execute();
    }

    /**
     * Builds one ObjectContact per provider phone row with a non-empty number, queried in
     * display-name order. A number already stored keeps its saved sentence; otherwise one is
     * derived from the name. An exception before deleteContacts is logged, leaves the cache
     * untouched and returns the contacts gathered so far.
     */
    private List<ObjectContact> readPhoneContacts() {
        final List<ObjectContact> contacts=new ArrayList<>();
        try {
            final DbHandler dbHandler = new DbHandler(getAttachedActivity());
            CommonUtils.iterateCursor(getAttachedActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME), new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    String phoneNumber=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    if(phoneNumber==null || phoneNumber.length()==0)
                        return true;
                    String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Reusing the stored sentence means it survives a refresh even if the display
                    // name changed.
                    ObjectContact objectContact = dbHandler.getContactNo(phoneNumber);

                    if (objectContact != null) {
                        contacts.add(new ObjectContact(name, phoneNumber, objectContact.getSentence()));
                    } else {
                        // Punctuation becomes spaces and whitespace runs collapse: "J. Smith
                        // (work)" becomes "J Smith work", and its sentence "j smith work".
                        String sentenceName = name.replaceAll("[()!@#$%^&*\\-_\\.,\\/;'\\+=\\[\\]`~|?:]", " ");
                        sentenceName = sentenceName.replaceAll("\\s\\s+", " ").trim();
                        // A name made only of symbols, such as "***", cleans to empty.
                        if(sentenceName==null || sentenceName.length()==0)
                        {   // if the cleaned name is empty,
                            // take the phone number instead
                            sentenceName=phoneNumber;
                        }
                        // count is one plus the number of earlier entries with exactly the same
                        // display name, including entries whose sentence came from the database.
                        int count = 1;
                        for (ObjectContact item : contacts) {
                            if (item.getName().equals(name))
                                count++;
                        }

                        // Three contacts named "Anna" without stored sentences become "anna",
                        // "anna 2" and "anna 3", so their sentences differ.
                        String sentence = count == 1 ? sentenceName.toLowerCase() : sentenceName.toLowerCase() + " " + count;
                        contacts.add(new ObjectContact(name, phoneNumber, sentence));
                        Log.d("FragmentActionContacts",name + " " + phoneNumber);
                    }
                    return true;
                }});
            Log.d("FragmentActionContacts", "doContactList out of loop , " + contacts.size());
            // The whole cache table is replaced by the fresh list, so contacts removed from the
            // device disappear from it too.
            dbHandler.deleteContacts();
            for (ObjectContact contact : contacts) {
                dbHandler.addContact(contact);
            }
            dbHandler.close();
        } catch (Exception e) {
            Log.e("FragmentActionContacts", "failed ", e);
        }
        Log.d("FragmentActionContacts", "finished do contact list");
        return contacts;
    }

    /**
     * On an exception the list holds whatever addAll added before it, which is empty if the query
     * itself failed.
     */
    private List<ObjectContact> loadContactsFromDatabase() {
        List<ObjectContact> contactList = new ArrayList<>();
        try {
            DbHandler dbHandler = new DbHandler(getAttachedActivity());
            contactList.addAll(dbHandler.getAllUniqueContactsByName());
            dbHandler.close();
            Log.d("FragmentActionContacts", "doContactListFromDatabase successfull");
        } catch (Exception e) {
            Log.e("FragmentActionContacts", "doContactListFromDatabase unsuccessfull", e);
        }
        return contactList;
    }
}
