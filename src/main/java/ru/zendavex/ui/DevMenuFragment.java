/*
 * A developer screen for two tasks: pointing the app at a server base URL, and opening a user's
 * profile from a value typed into a search field. The URL edit text is the shared state. It is
 * prefilled from the stored last base URL, or from the app default when none is stored. Tapping a
 * list row overwrites it, and the adapter compares each row against it to decide which row shows a
 * checkmark. Confirming saves the trimmed URL and, on the home activity's UI thread, starts that
 * activity's logout task if it has not yet been started. The user lookup runs on a background task
 * and opens a profile screen only when a user is returned.
 */
package ru.zendavex.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class DevMenuFragment extends BaseFragment {
    /**
     * Value given to pos when a stored base URL is found at startup.
     */
    public static final int BASE_INDEX = 0;
    /**
     * Set through setLogin or restored from saved state under "other_user_login"; it is saved only
     * when non-null.
     */
    private String login;
    private EditText editText;
    /**
     * Stays -1 until a row is tapped (then it holds that row's position) or a stored URL exists at
     * startup (then it holds BASE_INDEX).
     */
    private int pos = -1;

    public DevMenuFragment() {
        super();
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Saved state restores login only when setLogin has not already supplied one, so an
        // explicitly set value wins.
        if (savedInstanceState != null) {
            if (login == null) {
                this.login = savedInstanceState.getString("other_user_login");
            }
        }
        // Inflating with a null parent means the layout_* attributes on the root of the XML are
        // not applied.
        root = inflater.inflate(R.layout.fragment_dev_menu, null);
        LPApplication.sendFireBaseEvent("debug_screen_devfragment", null);
        // Giving the root a click listener, even an empty one, makes it clickable, so it consumes
        // taps instead of letting them reach views behind it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        // Publishes this root through a static field of UserHomeActivity, which other code can
        // read.
        UserHomeActivity.currentInflatedRoot = root;
        editText = (EditText) root.findViewById(R.id.complain_text);
        ListView listView = (ListView) root.findViewById(R.id.complain_lv);
        // A stored value that is null or empty both fall back to the default URL, and pos then
        // stays -1.
        if (Settings.getLastBaseUrl() == null || Settings.getLastBaseUrl().isEmpty()) {
            editText.setText(LPApplication.BASE_SERVER_API_URL);
        } else {
            pos = BASE_INDEX;
            editText.setText(Settings.getLastBaseUrl());
        }
        String[] profileReportTypesList = getResources().getStringArray(R.array.dev_server_list);
        final ServerListAdapter adapter = new ServerListAdapter(inflater, profileReportTypesList);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Taps are ignored while the base class's allow flag is false. onCreateView ends
                // by setting it false, so the list and the OK button do nothing until the flag is
                // set true again.
                if (!isAllowItemClick()) return;

                final String adapterItem = (String) adapter.getItem(position);
                editText.setText(adapterItem);
                pos = position;
                // Redraws the rows so the checkmark moves to the row whose text now equals the
                // edit text.
                adapter.notifyDataSetChanged();
            }
        });
        Button okBtn = (Button) root.findViewById(R.id.complain_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!isAllowItemClick()) return;

                // The text is trimmed before it is checked, so input made only of spaces counts as
                // empty and is rejected with a toast.
                String url = editText.getText().toString().trim();
                if (url.isEmpty()) {
                    LPApplication.getInstance().showToast("Неверный формат URL", Toast.LENGTH_LONG);
                    return;
                }
                LPApplication.hideSoftKeyboard(getActivity(), 0);
                Settings.setLastBaseUrl(url);
                // With no home activity, the URL is still saved but no logout task starts.
                if (LPApplication.getInstance().getUserHomeActivity() != null) {
                    LPApplication.getInstance().getUserHomeActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // AsyncTask.Status has three values, so this condition passes only for
                            // PENDING. An AsyncTask can be executed once; executing one that is
                            // running or finished throws IllegalStateException.
                            if (UserHomeActivity.getInstance() != null &&
                                    UserHomeActivity.getInstance().logoutTask != null &&
                                    UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING &&
                                    UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
                                UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
                            }
                        }
                    });
                }

            }
        });
        root.findViewById(R.id.popup_btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        root.findViewById(R.id.popup_btn_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Resets the stored vote first-login time, then asks the home activity, if one
                // exists, to show the vote prompt.
                Settings.setVoteFirstLoginTime();
                if (UserHomeActivity.getInstance() != null) UserHomeActivity.getInstance().showVote();
            }
        });
        root.findViewById(R.id.popup_btn_10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });


        View searchBtn = root.findViewById(R.id.search);
        searchBtn.setOnClickListener(v -> {
            // The search text is used untrimmed; an empty field makes the button do nothing.
            String etCrc = ((EditText) root.findViewById(R.id.dev_settings_crc_value)).getText().toString();
            if (!etCrc.isEmpty()) {
                getUser(etCrc);
            }
        });
        setAllowItemClick(false);
        return root;
    }

    /**
     * Loads the user through the account service on a thread-pool task, then opens the result as a
     * root profile fragment under the tag "ru.zendavex.ui.ViewUserFragment".
     */
    private void getUser(String crc) {
        new LPAsyncTask<Void, Void, OtherUser>(getActivity()) {

            @Override
            protected void onPreExecute() {
                // The flag is cleared before the base pre-execute step runs, so that step already
                // sees it as false.
                showDialog = false;
                super.onPreExecute();

            }

            @Override
            protected OtherUser doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().loadOtherUser(crc);
            }

            @Override
            protected void onPostExecute(final OtherUser loadedUser) {
                super.onPostExecute(loadedUser);
                // A null result, whether no match or a failed load, leaves the screen unchanged.
                if (loadedUser != null) {
                    OtherUserProfileFragment otherUserProfileFragment = new OtherUserProfileFragment();
                    otherUserProfileFragment.setUser(loadedUser);
                    otherUserProfileFragment.isRootFragment = true;
                    UserHomeActivity.addFragment(otherUserProfileFragment, "ru.zendavex.ui.ViewUserFragment", false);
                }
            }
        }.executeInThreadPool();
    }

    public void setLogin(final String login) {
        this.login = login;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set, matching the restore in onCreateView, which tolerates a missing
        // key.
        if (login != null) {
            outState.putString("other_user_login", login);
        }
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public String getActionBarTitle() {
        // The title is returned only while the fragment is attached to an activity, and null
        // otherwise.
        if (getActivity() != null) {
            return "Dev menu";
        }
        return null;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Shows the dev_server_list strings one per row. The checkmark appears only on a row whose
     * text exactly equals the current edit text; for example, a typed URL with an extra trailing
     * space marks no row.
     */
    private class ServerListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final String[] complainsReasonsList;

        public ServerListAdapter(final LayoutInflater mInflater, final String[] complainsReasonsList) {
            this.mInflater = mInflater;
            this.complainsReasonsList = complainsReasonsList;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final String complainObj = (String) getItem(position);
            View result;
            Holder holder;
            // New rows are inflated and tagged with a Holder; recycled rows reuse the Holder from
            // their tag, which skips the findViewById lookups.
            if (convertView == null) {
                result = mInflater.inflate(R.layout.view_row_dev_server, parent, false);
                holder = new Holder();
                holder.complainText = (TextView) result.findViewById(R.id.complain_name);
                holder.checkbox = (ImageView) result.findViewById(R.id.complain_checkbox);
                result.setTag(holder);
            } else {
                result = convertView;
                holder = (Holder) convertView.getTag();
            }
            holder.complainText.setText(complainObj);
            if (editText.getText().toString().equals(complainObj)) {
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the checkmark's space, so row text does not
                // shift between marked and unmarked rows.
                holder.checkbox.setVisibility(View.INVISIBLE);
            }
            return result;
        }

        @Override
        public int getCount() {
            return complainsReasonsList.length;
        }

        @Override
        public Object getItem(final int position) {
            // A position at or past the array length yields null rather than an exception.
            if (getCount() == 0) return null;
            return (position < getCount()) ? complainsReasonsList[position] : null;
        }

        @Override
        public long getItemId(final int position) {
            // Row ids are just positions, because the list is fixed.
            return position;
        }
    }

    /**
     * Caches one row's child views so recycled rows skip findViewById.
     */
    private class Holder {
        TextView complainText;
        ImageView checkbox;
    }
}
