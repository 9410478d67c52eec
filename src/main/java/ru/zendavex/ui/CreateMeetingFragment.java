/*
 * Shows a screen where the user picks a meeting type from a five-cell grid and a meeting form
 * (live or video), then asks the account service to create the meeting. The adapter keeps the
 * chosen type in currentSelected, and the two toggles keep the form in meetingForm. Each change of
 * either one calls checkData, which enables the create button only when a type is selected and one
 * toggle is checked. On success the new meeting id and type are saved to Settings and the fragment
 * goes back. On failure the server's message is shown as a toast.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

/**
 * Фрагмент создания встречи
 */
public class CreateMeetingFragment extends BaseFragment {
	private static final String TAG = "SearchSettingsFragment";

	private int whoISearch;		//критерии поиска собеседника
	private boolean nearMe;
	private boolean worldwide;

	private User user;
	private EditText fakeEditText;
	private Button applyButton;
	/**
	 * Starting value of the adapter's currentSelected; -1 means no type is chosen.
	 */
	public int meetingType = -1;
	/**
	 * Stays 0 until a toggle is first checked, then holds 1 for live or 2 for video. Unchecking a
	 * toggle does not reset it, so checkData is what blocks creation in that case.
	 */
	public int meetingForm = 0;
	private MeetingsListAdapter meetingTypeListAdapter;
	private ToggleButton liveButton;
	private ToggleButton videoButton;

	private int purpose;

	private Fragment parent = null;
	private long clickOnPurposeTime = 0;

	/**
	 * Both are written only after the server confirms a meeting, and are then copied into
	 * Settings.
	 */
	private int currentMeetingId = 0;
	private int currentMeetingType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		user = LPApplication.getInstance().getAccountService().getUser();
		// The view is inflated with no parent, and the try block below catches any exception. A
		// failure partway through is only logged, and the partly wired root is still returned.
		root = inflater.inflate(R.layout.fragment_create_meeting, null);
		try{
			UserHomeActivity.currentInflatedRoot = root;
			UserHomeActivity.getInstance().recreateMenuIndicator();

			RecyclerView recyclerViewContacts = (RecyclerView) root.findViewById(R.id.meetings_list);
			root.findViewById(R.id.meetings_list_purpose);

			meetingTypeListAdapter = new MeetingsListAdapter();;
			recyclerViewContacts.setAdapter(meetingTypeListAdapter);
			recyclerViewContacts.setHasFixedSize(true);
			// With three columns and getItemCount fixed at 5, the grid shows one row of three and
			// a second row of two.
			recyclerViewContacts.setLayoutManager(new GridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false));

			applyButton = (Button) root.findViewById(R.id.btn_create);
			applyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selected index is sent as it stands, so the fifth cell sends 5 and
					// "privat", never 4.
					createMeeting(meetingTypeListAdapter.getMeetTypeParam(meetingTypeListAdapter.currentSelected), meetingTypeListAdapter.currentSelected, meetingForm);
				}
			});
			//фейковое поле ввода
			//поле ввода, через которое убиваем прозрачный клик при меняющемся контенте в recycle view
			//иначе клик по строке происходит после ее застывания, но никакого визуального эффекта нет
			fakeEditText = (EditText) root.findViewById(R.id.fakeEditText);
			// Clears the selection so that no cell is drawn highlighted on a fresh view.
			meetingTypeListAdapter.currentSelected = -1;
			meetingTypeListAdapter.notifyDataSetChanged();

			liveButton = (ToggleButton) root.findViewById(R.id.radio_live);
			videoButton = (ToggleButton) root.findViewById(R.id.radio_video);
			// Preselects a form toggle from purpose. This runs before the change listeners are
			// attached, so it does not change meetingForm or call checkData.
			if (purpose == 2){
				liveButton.setChecked(true);
			}
			if (purpose == 4096){
				videoButton.setChecked(true);
			}

			// Both toggles get the same checked-state background, picked by the app-wide user
			// type.
			if (LPApplication.getInstance().isUserRomanticType()){
				liveButton.setBackgroundResource(R.drawable.rounded_blue_button_with_shadow_transparent_checked);
				videoButton.setBackgroundResource(R.drawable.rounded_blue_button_with_shadow_transparent_checked);
			}
			else{
				liveButton.setBackgroundResource(R.drawable.rounded_red_button_with_shadow_transparent_checked);
				videoButton.setBackgroundResource(R.drawable.rounded_red_button_with_shadow_transparent_checked);
			}

			liveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// Checking one toggle unchecks the other, so at most one form is active. That
					// uncheck fires the other listener with false, which only refreshes colours
					// and calls checkData again.
					if (b) {
						meetingForm = 1;
						videoButton.setChecked(false);
					}
					changeTypeButtonState(liveButton);
					changeTypeButtonState(videoButton);
					checkData();
				}
			});

			videoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (b) {
						meetingForm = 2;
						liveButton.setChecked(false);
					}
					changeTypeButtonState(liveButton);
					changeTypeButtonState(videoButton);
					checkData();
				}
			});

		}catch (Exception exc){
			exc.printStackTrace();
		}
		return root;
	}

	@Override
	public String getActionBarTitle() {
		// getString needs an attached fragment, so null is returned while detached.
		if(getActivity()!=null) {
			return getString(R.string.str_meeting_create_meeting_title);
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the action bar is set up again whenever this screen comes back
		// to the front.
		setupActionBar();
	}

	private void setupActionBar() {
		// Shows the system action bar with a white background and a back arrow, and hides the
		// app's own toolbar and bottom menu while this screen is open.
		UserHomeActivity.getInstance().getSupportActionBar().show();
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);

		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView != null){
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}

		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void cleanUp() {

	}

	//адаптер типов встреч
	private class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.ViewHolder> {
		private final LayoutInflater mInflater;
		/**
		 * Holds the selected type code, or -1 for none. Values are 0 to 3 or 5, because the fifth
		 * cell is bound as 5.
		 */
		public int currentSelected = meetingType;

		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView icon;
			TextView label;
			View btn;
			View root;

			public ViewHolder(View itemView) {
				super(itemView);
				root = itemView.findViewById(R.id.contact_container);
				btn = itemView.findViewById(R.id.meeting_btn);
				icon = (ImageView) itemView.findViewById(R.id.meeting_icon);
				label = (TextView) itemView.findViewById(R.id.meeting_label);
			}
		}

		public MeetingsListAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Used only as fallback label text when a localized string resource for a type is not
		 * found.
		 */
		private String[] meetingTypeList = getResources().getStringArray(R.array.meeting_data);

		public String[] getItems() {
			return meetingTypeList;
		}

		public String getItem(final int position) {
			// Returns null when the position is past the end of the array, for example position 5
			// if the array is shorter than six entries.
			return getItemCount() == 0 ? null : position < meetingTypeList.length ? meetingTypeList[position] : null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public MeetingsListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View view = mInflater.inflate(R.layout.view_row_create_meeting_item, parent, false);
			final ViewHolder vh = new ViewHolder(view);
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Remaps the fifth cell to type 5, so its icon, label, highlight check and click value
			// all use 5 rather than 4.
			if (position == 4){
				position = 5;//позиция 4 показывается как тип 5
			}
			holder.icon.setImageResource(getActivity().getResources().getIdentifier("meeting_icon_" + position, "drawable",
					getActivity().getResources().getString(R.string.package_name_for_resources)));
			// Resources are looked up by built names such as "str_meeting_type_5". getIdentifier
			// returns 0 when the name is not found, which the check below relies on.
			final int res_meet_id = getActivity().getResources().getIdentifier("str_meeting_type_" + position, "string",
					getActivity().getResources().getString(R.string.package_name_for_resources));

			String label = getItem(position);
			if (res_meet_id > 0){
				label = getActivity().getString(res_meet_id);
			}
			holder.label.setText(label);


			// Compares with the remapped position, so a selection of 5 highlights the fifth cell.
			if (currentSelected == position){
				holder.btn.setBackgroundResource(R.drawable.circle_white_background_with_stroke);
			}
			else{
				holder.btn.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			}

			final int finalPosition = position;
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle allDataBundle = new Bundle();
					allDataBundle.putString("type", getMeetTypeParam(finalPosition));
					// Tapping the selected cell again clears the selection; tapping another cell
					// moves it there.
					if (currentSelected == finalPosition){
						currentSelected = -1;
					}
					else{
						currentSelected = finalPosition;
					}
					checkData();
					// Rebinds every cell, so the old highlight is removed and the new one is
					// drawn.
					MeetingsListAdapter.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			// Fixed count; the string array's length is not used.
			return 5;
		}

		//установка отобразительных параметров выбранной строки
		private void setSelectedMeeting(final View root, int position) {
			// Uses the blue or red background according to the user type, and records the position
			// as the selection.
			root.setBackgroundResource(LPApplication.getInstance().isUserRomanticType() ? R.drawable.circle_blue_background_with_shadow : R.drawable.circle_red_background_with_shadow);
			currentSelected = position;
		}

		/**
		 * Maps type codes to request names. For example, 4 gives "cinema" but is never reached
		 * from the grid, and any unknown code gives an empty string.
		 */
		private String getMeetTypeParam(int position) {
			switch (position) {
				case 0:
					return "ride";
				case 1:
					return "drink";
				case 2:
					return "dinner";
				case 3:
					return "coffee";
				case 4:
					return "cinema";
				case 5:
					return "privat";
				default:
					return "";
			}
		}


	}

	private void changeTypeButtonState(final ToggleButton btn) {
		// White text when checked, otherwise the fixed ARGB value. invalidate forces a redraw.
		btn.setTextColor(btn.isChecked() ? Color.WHITE : 0x89878787);
		btn.invalidate();
	}

	public void setParentFragment(Fragment parent){
		this.parent = parent;
	}

	private void checkData() {
		boolean dataReady = false;
		// Example: live checked but currentSelected is -1, so the button stays disabled until a
		// type is tapped.
		if ((liveButton.isChecked() || videoButton.isChecked()) && meetingTypeListAdapter.currentSelected != -1){
			dataReady = true;
		}
		if (dataReady){
			applyButton.setEnabled(true);
		}
		else{
			applyButton.setEnabled(false);
		}
	}

	//создание предложения о встрече
	private void createMeeting(final String meetType, final int position, final int form) {
		//события для аналитики
		Bundle allDataBundle = new Bundle();
		// meetType goes only to the analytics event; the server receives the numeric position and
		// form.
		allDataBundle.putString("type", meetType);

		LPApplication.sendFireBaseEvent("date_create_ok", allDataBundle);

		new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
			@Override
			protected void onPreExecute() {
				// Set before the base onPreExecute runs, so that call already sees the flag.
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... args) {
				// Runs off the main thread; position is the type code and form is 1 or 2.
				final LPResponse result = LPApplication.getInstance().getAccountService().createMeeting(position, form);
				return result;
			}

			@Override
			protected void onPostExecute(final LPResponse result) {
				super.onPostExecute(result);
				if (result.ok){
					// optInt returns 0 when "id_meet" is absent, so 0 would be stored as the id.
					currentMeetingId = result.jsResponse.optInt("id_meet");
					currentMeetingType = position;
					Settings.setCurrentMeetingId(currentMeetingId);
					Settings.setCurrentMeetingType(currentMeetingType);

					// The fragment may have been detached while the request ran, so it goes back
					// only if still attached.
					if (getActivity() != null){
						getActivity().onBackPressed();
					}
				}
				else{
					// On failure nothing is stored, and the user stays on the screen to try again.
					LPApplication.getInstance().showToast(result.strServerResponse);
				}
			}
		}.executeInThreadPool();
	}
}
