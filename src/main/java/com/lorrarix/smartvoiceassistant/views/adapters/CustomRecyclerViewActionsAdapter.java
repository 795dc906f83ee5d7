/*
 * Feeds one RecyclerView with action keyword rows first, then, when contactList or appList is
 * non-null, an optional refresh row followed by contact or app rows. getItemViewType and
 * getItemCount derive that layout from the list sizes and hasRefreshRow, and onBindViewHolder
 * subtracts actionList.size() and refreshRows() to map an adapter position back to an index in the
 * contact or app list. Binding each row opens a DbHandler, joins the stored sentences for that row
 * with commas, and closes it again. Clicks are forwarded to the ActionsHandler, and the dark theme
 * preference picks dark or light row layouts and colors.
 */
package com.lorrarix.smartvoiceassistant.views.adapters;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.fragments.AbstractFragmentActions;

import java.util.List;

public class CustomRecyclerViewActionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int VIEW_TYPE_ACTIONS = 0;
    public static final int VIEW_TYPE_REFRESH = 1;
    public static final int VIEW_TYPE_CONTACTS = 2;
    public static final int VIEW_TYPE_APPS = 3;
    /**
     * Never null-checked here, so it must be non-null; it always occupies adapter positions 0 to
     * size minus 1.
     */
    private List<ObjectActionKeyword> actionList;
    /**
     * When non-null, contact rows follow the actions; it is checked before appList, so contacts
     * win if both lists are given.
     */
    private List<ObjectContact> contactList;
    /**
     * Used only when contactList is null, giving app rows after the actions.
     */
    private List<ObjectApplication> appList;
    private AbstractFragmentActions.ActionsHandler actionsHandler;
    /**
     * Adds one row between the actions and the contacts or apps; it has no effect when both of
     * those lists are null.
     */
    private boolean hasRefreshRow;

    public CustomRecyclerViewActionsAdapter(List<ObjectActionKeyword> actionList, List<ObjectContact> contactList,
                                            List<ObjectApplication> appList, AbstractFragmentActions.ActionsHandler actionsHandler,
                                            boolean hasRefreshRow) {

        this.actionList = actionList;
        this.contactList = contactList;
        this.appList = appList;
        this.actionsHandler = actionsHandler;
        this.hasRefreshRow = hasRefreshRow;
    }

    /** Rows between the actions and the contacts or apps: the refresh row, when there is one. */
    private int refreshRows() {
        // Example: with 3 actions and a refresh row, adapter position 4 maps to contact index 4 -
        // 3 - 1 = 0.
        return hasRefreshRow ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (this.contactList != null) {
            if (position < actionList.size()) {
                viewType = VIEW_TYPE_ACTIONS;
            } else {
                if (position == actionList.size() && hasRefreshRow) {
                    viewType = VIEW_TYPE_REFRESH;
                } else
                    viewType = VIEW_TYPE_CONTACTS;
            }
        } else if (this.appList != null) {
            if (position < actionList.size()) {
                viewType = VIEW_TYPE_ACTIONS;
            } else {
                if (position == actionList.size() && hasRefreshRow) {
                    viewType = VIEW_TYPE_REFRESH;
                } else
                    viewType = VIEW_TYPE_APPS;
            }
        } else {
            // With neither contactList nor appList every row is an action row.
            viewType = VIEW_TYPE_ACTIONS;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int itemsCount;
        if (this.contactList != null) {
            if (hasRefreshRow) {
                itemsCount = actionList.size() + contactList.size() + 1;
            } else
                itemsCount = actionList.size() + contactList.size();
        } else if (this.appList != null) {
            if (hasRefreshRow) {
                itemsCount = actionList.size() + appList.size() + 1;
            } else
                itemsCount = actionList.size() + appList.size();
        } else {
            itemsCount = actionList.size();
        }
        return itemsCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View view;

        // Get the preferences from preference manager
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(parent.getContext());

        switch (viewType) {

            case VIEW_TYPE_ACTIONS:

                if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_row_keyword, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_keyword, parent, false);
                }
                holder = new ViewHolderActions(view);
                break;

            case VIEW_TYPE_CONTACTS:

                if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_row_contact, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact, parent, false);
                }
                holder = new ViewHolderContacts(view);
                break;

            case VIEW_TYPE_APPS:

                if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_row_app, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app, parent, false);
                }
                holder = new ViewHolderApps(view);
                break;

            case VIEW_TYPE_REFRESH:

                if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_row_refresh, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_refresh, parent, false);
                }
                holder = new ViewHolderRefresh(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        switch (getItemViewType(position)) {

            case VIEW_TYPE_ACTIONS:

                ViewHolderActions holderActions = (ViewHolderActions) viewHolder;

                // Actions come first in the list, so the adapter position is used directly as the
                // index into actionList.
                holderActions.titleActionTV.setText(actionList.get(position).getTitle());

                // Set the text color based on the row type
                if (!actionList.get(position).getCommand().equals("answerCall") &&
                        !actionList.get(position).getCommand().equals("rejectCall")) {

                    // Rows whose command is neither answerCall nor rejectCall get white in the
                    // dark theme and grey_light otherwise; those two commands are shown in
                    // material_red.
                    holderActions.titleActionTV.setTextColor(holderActions.view.getContext().
                            getResources().getColor(R.color.grey_light));

                    SharedPreferences sharedPref = PreferenceManager.
                            getDefaultSharedPreferences(holderActions.view.getContext());

                    if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
                        holderActions.titleActionTV.setTextColor(holderActions.view.getContext().
                                getResources().getColor(R.color.white));
                    } else {
                        holderActions.titleActionTV.setTextColor(holderActions.view.getContext().
                                getResources().getColor(R.color.grey_light));
                    }
                } else {
                    holderActions.titleActionTV.setTextColor(holderActions.view.getContext().
                            getResources().getColor(R.color.material_red));
                }

                // A DbHandler is opened per bind and closed after reading; the command's sentences
                // are joined with ", ", so "call" and "phone" show as "call, phone", and an empty
                // result shows layout_empty.
                DbHandler db = new DbHandler(holderActions.view.getContext());
                List<ObjectCommand> commandList = db.getCommands(actionList.get(position).getCommand());
                if (!commandList.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (ObjectCommand currentCommand : commandList) {
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(currentCommand.getSentence());
                    }
                    holderActions.keywordActionTV.setText(builder.toString());
                } else {
                    holderActions.keywordActionTV.setText(holderActions.view.
                            getContext().getResources().getString(R.string.layout_empty));
                }
                db.close();

                // FREE rows hide the premium icon and pass the action and its adapter position to
                // the click and long-click handlers; other rows keep the icon and any click goes
                // to onPremiumClick.
                if (actionList.get(position).getType() == ObjectActionKeyword.Type.FREE ||
                        "free".equals("pro")) {

                    holderActions.premiumIV.setVisibility(View.GONE);

                    holderActions.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener captures the position this row was bound at, which is
                            // the index into actionList.
                            actionsHandler.onActionClick(actionList
                                    .get(position), position);
                        }
                    });
                    holderActions.view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            actionsHandler.onActionLongClick(actionList
                                    .get(position), position);
                            // Returning true consumes the long press so no ordinary click follows.
                            return true;
                        }
                    });

                } else {
                    holderActions.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionsHandler.onPremiumClick();
                        }
                    });
                }
                break;

            case VIEW_TYPE_CONTACTS:

                ViewHolderContacts holderContacts = (ViewHolderContacts) viewHolder;
                // Contact rows map the adapter position to a contactList index by removing the
                // action rows and the refresh row, then look up stored keywords by the contact's
                // number.
                DbHandler dbHandler = new DbHandler(holderContacts.view.getContext());
                List<ObjectContact> keywordList = dbHandler.getContactsNo(contactList.
                        get(position - actionList.size() - refreshRows()).getNumber());
                if (!keywordList.isEmpty()) {
                    // A single stored entry whose sentence is "####" shows layout_empty, the same
                    // as no entries at all.
                    if (keywordList.size() == 1 && keywordList.get(0).getSentence().equals("####")) {
                        holderContacts.contactKeywordTV.setText(holderContacts.
                                view.getContext().getResources().getString(R.string.layout_empty));
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (ObjectContact currentContact : keywordList) {
                            if (builder.length() != 0) builder.append(", ");
                            builder.append(currentContact.getSentence());
                        }
                        holderContacts.contactKeywordTV.setText(builder.toString());
                    }
                } else {
                    holderContacts.contactKeywordTV.setText(holderContacts.
                            view.getContext().getString(R.string.layout_empty));
                }
                dbHandler.close();


                // The same index computation is repeated for the name and the number, so all three
                // lookups read the same contact.
                holderContacts.contactNameTV.setText(contactList.
                        get(position - actionList.size() - refreshRows()).getName());

                holderContacts.contactNumberTV.setText(contactList.
                        get(position - actionList.size() - refreshRows()).getNumber());

                holderContacts.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Handlers receive the contactList index, not the adapter position;
                        // position 4 with 3 actions and a refresh row passes index 0.
                        int positionModified = position - actionList.size() - refreshRows();
                        actionsHandler.onContactClick(contactList.get(positionModified), positionModified);
                    }
                });
                holderContacts.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        int positionModified = position - actionList.size() - refreshRows();
                        actionsHandler.onContactLongClick(contactList.get(positionModified),
                                positionModified);
                        return true;
                    }
                });
                break;

            case VIEW_TYPE_APPS:

                ViewHolderApps holderApps = (ViewHolderApps) viewHolder;

                // App rows use the same mapping as contacts, offset by actionList.size() and
                // refreshRows().
                holderApps.appNameTV.setText(appList.get(position -
                        actionList.size() - refreshRows()).getName());

                holderApps.appIconIV.setImageDrawable(appList.get(position -
                        actionList.size() - refreshRows()).getIcon());

                DbHandler dbHandler1 = new DbHandler(holderApps.view.getContext());

                // Stored keywords for an app are looked up by its link rather than its name.
                List<ObjectApplication> appsList = dbHandler1.getApps(appList.
                        get(position - actionList.size() - refreshRows()).getLink());
                if (!appsList.isEmpty()) {
                    // As with contacts, a lone "####" entry shows layout_empty.
                    if (appsList.size() == 1 && appsList.get(0).getSentence().equals("####")) {
                        holderApps.appKeyWordTV.setText(holderApps.view.getContext().
                                getResources().getString(R.string.layout_empty));
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (ObjectApplication currentApp : appsList) {
                            if (builder.length() != 0) builder.append(", ");
                            builder.append(currentApp.getSentence());
                        }
                        holderApps.appKeyWordTV.setText(builder.toString());
                    }
                } else {
                    holderApps.appKeyWordTV.setText(holderApps.view.getContext().
                            getResources().getString(R.string.layout_empty));
                }
                dbHandler1.close();

                holderApps.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int positionModified = position - actionList.size() - refreshRows();
                        // Handlers receive the index into appList, computed at click time from the
                        // captured position.
                        actionsHandler.onAppClick(appList.get(positionModified), positionModified);
                    }
                });
                holderApps.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        int positionModified = position - actionList.size() - refreshRows();
                        actionsHandler.onAppLongClick(appList.get(positionModified),
                                positionModified);
                        return true;
                    }
                });
                break;

            case VIEW_TYPE_REFRESH:

                ViewHolderRefresh holderRefresh = (ViewHolderRefresh) viewHolder;

                // The title follows the same precedence as getItemViewType: contacts whenever
                // contactList is non-null, apps otherwise.
                if (contactList != null) {
                    holderRefresh.titleTV.setText(holderRefresh.view.getContext().
                            getString(R.string.layout_key_contacts));
                } else {
                    holderRefresh.titleTV.setText(holderRefresh.view.getContext().
                            getString(R.string.layout_key_apps));
                }


                // The cast requires the refresh button's background to be a GradientDrawable; its
                // fill is grey_light in the dark theme and material_blue otherwise.
                GradientDrawable drawable = (GradientDrawable) holderRefresh.refreshIB.getBackground();

                //Set the refresh button color accordingly
                SharedPreferences sharedPref = PreferenceManager.
                        getDefaultSharedPreferences(holderRefresh.view.getContext());

                if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
                    drawable.setColor(holderRefresh.view.getResources().getColor(R.color.grey_light));
                } else {
                    drawable.setColor(holderRefresh.view.getResources().getColor(R.color.material_blue));
                }


                holderRefresh.refreshIB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The refresh click carries no row data; the handler decides what to
                        // reload.
                        actionsHandler.onRefreshClick();
                    }
                });
                break;
        }
    }

    /**
     * Holds the views of an app row, looked up once at construction so binding only sets their
     * contents.
     */
    public static class ViewHolderApps extends RecyclerView.ViewHolder {

        /**
         * Root row view, used for its Context and as the target of click and long-click listeners.
         */
        public View view;
        public TextView appNameTV;
        public ImageView appIconIV;
        public TextView appKeyWordTV;

        public ViewHolderApps(View parentView) {

            super(parentView);
            this.view = parentView;
            this.appNameTV = (TextView) parentView.findViewById(R.id.name_app);
            this.appIconIV = (ImageView) parentView.findViewById(R.id.icon_app);
            this.appKeyWordTV = (TextView) parentView.findViewById(R.id.key_app);
        }
    }

    /**
     * Holds the title and button of the single refresh row.
     */
    public static class ViewHolderRefresh extends RecyclerView.ViewHolder {

        public View view;
        public TextView titleTV;
        public ImageButton refreshIB;

        public ViewHolderRefresh(View parentView) {

            super(parentView);
            this.view = parentView;
            this.titleTV = (TextView) parentView.findViewById(R.id.layout_key_title);
            this.refreshIB = (ImageButton) parentView.findViewById(R.id.refresh_btn);
        }
    }

    /**
     * Holds the views of a contact row: name, number and the joined stored keywords.
     */
    public static class ViewHolderContacts extends RecyclerView.ViewHolder {

        public View view;
        public TextView contactNameTV;
        public TextView contactNumberTV;
        public TextView contactKeywordTV;

        public ViewHolderContacts(View parentView) {

            super(parentView);
            this.view = parentView;

            this.contactNameTV = (TextView) parentView.findViewById(R.id.name_contact);
            this.contactNumberTV = (TextView) parentView.findViewById(R.id.number_contact);
            this.contactKeywordTV = (TextView) parentView.findViewById(R.id.key_contact);
        }
    }

    /**
     * Holds the views of an action row; premiumIV is hidden only for FREE actions.
     */
    public static class ViewHolderActions extends RecyclerView.ViewHolder {

        public View view;
        public TextView titleActionTV;
        public TextView keywordActionTV;
        public ImageView premiumIV;

        public ViewHolderActions(View parentView) {

            super(parentView);
            this.view = parentView;
            this.titleActionTV = (TextView) parentView.findViewById(R.id.row_keyword_title);
            this.keywordActionTV = (TextView) parentView.findViewById(R.id.row_keyword_keyword);
            this.premiumIV = (ImageView) parentView.findViewById(R.id.row_keyword_premium);
        }
    }
}
