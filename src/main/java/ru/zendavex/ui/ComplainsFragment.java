/*
 * Lets the user report another user by picking one reason from a list and optionally adding text.
 * The reasons come from a string array; the selected row index is kept in pos, which both the
 * fragment's item listener and ComplainsAdapter's row listeners update before redrawing the radio
 * buttons. The OK button sends the login, the one-based reason number and the trimmed text from a
 * background task. On success it goes back; on failure it shows the server error as a toast. The
 * login must be set through setLogin or restored from saved state before sending.
 */
package ru.zendavex.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

public class ComplainsFragment extends BaseFragment {

    /**
     * Login of the user being reported; it is saved under "other_user_login" and restored when the
     * fragment is rebuilt.
     */
    private              String   login;
    private              EditText editText;
    /**
     * Index of the selected reason row, shared with ComplainsAdapter, which compares it with each
     * row to check the radio button.
     */
    private              int      pos;
    /**
     * Row index whose reason needs non-empty text before OK does anything.
     */
    public static final  int      OTHER_INDEX = 7;

    public ComplainsFragment() {
        // The form opens with the OTHER_INDEX row already selected.
        this.pos = OTHER_INDEX;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores only when login is still null, so a value set through setLogin wins over saved
        // state.
        if (savedInstanceState != null && login == null) {
            login = savedInstanceState.getString("other_user_login");
        }

        // Makes the window resize when the keyboard opens, so the text field and button stay
        // reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        root = inflater.inflate(R.layout.fragment_complain, null);
        // A click listener makes the root clickable, so taps on empty space are consumed here and
        // not passed to views behind it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        UserHomeActivity.currentInflatedRoot = root;

        editText = (EditText) root.findViewById(R.id.complain_text);

        ListView complainList = (ListView) root.findViewById(R.id.complain_lv);
        final String[] complainsReasonsList = getResources().getStringArray(R.array.complains);
        final ComplainsAdapter adapter = new ComplainsAdapter(inflater, complainsReasonsList);
        complainList.setVerticalScrollBarEnabled(false);
        complainList.setAdapter(adapter);
        complainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the new selection and redraws so only that row's radio button is checked.
                pos = position;
                adapter.notifyDataSetChanged();
            }
        });


        Button complainOkButton = (Button) root.findViewById(R.id.complain_btn_ok);
        complainOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the OTHER_INDEX reason and blank or whitespace-only text, nothing is sent;
                // any other reason may be sent with empty text.
                if (pos == OTHER_INDEX && editText.getText().toString().trim().length() == 0) {
                    return;
                }
                LPApplication.hideSoftKeyboard(getActivity(), 0);
                // pos is passed as the task parameter, so the reason sent is the one selected at
                // the moment of the click.
                new LPAsyncTask<Integer, Void, LPResponse>(getActivity()) {

                    private int position;

                    @Override
                    protected void onPreExecute() {
                        showDialog = false;
                        setCancelable(false);

                        super.onPreExecute();
                    }

                    @Override
                    protected LPResponse doInBackground(Integer... params) {
                        position = params[0];
                        String text = editText.getText().toString().trim();
                        // The server gets a one-based reason number: the first row sends 1 and
                        // OTHER_INDEX 7 sends 8.
                        return LPApplication.getInstance().getAccountService().complain(login, position + 1, text);
                    }

                    @Override
                    protected void onPostExecute(LPResponse result) {
                        super.onPostExecute(result);
                        if (result.ok) {
                            // Goes back only if the fragment is still attached when the reply
                            // arrives.
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                        }

                    }
                }.executeInThreadPool(pos);
            }
        });

        return root;
    }

    public void setLogin(String name) {
        login = name;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, which matches the null check used on restore.
        if (login != null) {
            outState.putString("other_user_login", login);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null)
            return getString(R.string.str_manage_user_complain);
        else
            return null;
    }

    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        // Pads the frame by the action bar height alone, so content starts just below the white
        // toolbar.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight(), 0, 0);

        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Keeps a row's views in its tag so recycled rows skip findViewById.
     */
    private class Holder {
        public TextView    complainText;
        public RadioButton checkbox;
    }

    /**
     * Shows the reason strings as radio rows and marks the row whose index equals pos.
     */
    private class ComplainsAdapter extends BaseAdapter {
        private final String[]       complainsReasonsList;
        private final LayoutInflater mInflater;

        public ComplainsAdapter(LayoutInflater inflater, String[] complainsReasonsList) {
            this.mInflater = inflater;
            this.complainsReasonsList = complainsReasonsList;

        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            final Holder holder;
            String complain = (String) getItem(position);

            if (itemView == null) {
                itemView = mInflater.inflate(R.layout.view_row_complain, parent, false);
                holder = new Holder();
                holder.complainText = (TextView) itemView.findViewById(R.id.complain_name);
                holder.checkbox = (RadioButton) itemView.findViewById(R.id.complain_checkbox);
                itemView.setTag(holder);
            } else {
                holder = (Holder) itemView.getTag();
            }

            holder.complainText.setText(complain);

            // Both branches are needed because recycled rows keep the checked state of the row
            // they showed before.
            if (pos == position) {
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(false);
            }

            // Listeners are set on every bind so the captured position matches the row now shown.
            // The radio button gets its own listener because it takes clicks itself instead of
            // passing them to the row.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pos = position;
                    notifyDataSetChanged();
                }
            });

            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pos = position;
                    notifyDataSetChanged();
                }
            });

            return itemView;
        }

        @Override
        public int getCount() {
            return complainsReasonsList.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the array is empty or the position is past its end.
            String item = null;
            if (getCount() == 0) {
                return null;
            }
            if (position < getCount()) {
                item = complainsReasonsList[position];
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // Uses the row index as the id.
            return position;
        }

    }

}
