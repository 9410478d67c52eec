/*
 * Backs an autocomplete field for locations. Until three characters are typed it filters a
 * built-in list of cities. At three characters it asks LocationManager for locations matching
 * those three. It caches that result in searchedLocations and filters the cache locally as more is
 * typed. prevSearchString decides whether a new three-character prefix needs a new query.
 * publishResults swaps the list getView shows only when the filter found something.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.manager.location.LocationManager;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {
	private final Context mContext;
	/**
	 * The list getView and getItem read. It is replaced only in publishResults.
	 */
	private List<Location> currentLocationList;
	/**
	 * Cached query result. Null means no query since the last empty or null constraint.
	 */
	private List<Location> searchedLocations;
	LocationManager manager;
	private ArrayList<Location> defaultLocationList = new ArrayList<Location>();
	private String prevSearchString = "";

	// Ids default
	private static final int [][] defaultCitiesIds = {{3159, 4312, 4400}, {3159, 4925, 4962}, {3159, 5080, 5106}, {3159, 4528, 4549},
			{3159, 3563, 3612}, {3159, 5246, 5269}, {3159, 4891, 4917}, {3159, 5507, 5539}, {3159, 4561, 4580},
			{3159, 4800, 4848}, {3159, 3296, 3345}, {3159, 4105, 4149}, {3159, 4689, 4720}, {3159, 3468, 3472},
			{3159, 3529, 3538}};

	/**
	 * Row i pairs with row i of defaultCitiesIds as {country name, city name}. The constructor
	 * loops over the ids' length, so both arrays need the same row count.
	 */
	private static final String [][] defaultCitiesNames = {{"Россия", "Москва"}, {"Россия", "Санкт-Петербург"}, {"Россия", "Екатеринбург"},
			{"Россия", "Новосибирск"}, {"Россия", "Нижний Новгород"}, {"Россия", "Казань"}, {"Россия", "Самара"},
			{"Россия", "Челябинск"}, {"Россия", "Омск"}, {"Россия", "Ростов-на-Дону"}, {"Россия", "Уфа"},
			{"Россия", "Красноярск"}, {"Россия", "Пермь"}, {"Россия", "Волгоград"}, {"Россия", "Воронеж"}};

	public LocationAutoCompleteAdapter(Context context, int searchType) {
		mContext = context;
		currentLocationList = new ArrayList<Location>();
		// searchType is handed straight to the LocationManager that runs the queries.
		this.manager = new LocationManager(searchType);

		for (int i = 0; i < defaultCitiesIds.length; i++) {
			Country country = new Country(defaultCitiesIds[i][0]);
			country.setName(defaultCitiesNames[i][0]);
			Region region = new Region(defaultCitiesIds[i][1]);
			region.setName(defaultCitiesNames[i][0]);
			City city = new City(defaultCitiesIds[i][2]);
			city.setName(defaultCitiesNames[i][1]);
			defaultLocationList.add(new Location(country, region, city));
		}
	}

	@Override
	public int getCount() {
		return currentLocationList.size();
	}

	@Override
	public Location getItem(int index) {
		// Out-of-range indexes throw, as List.get does.
		return currentLocationList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Build the view

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.view_autocompletion, parent, false);
		}

		Location location = getItem(position);

		TextView textView = (TextView) convertView.findViewById(R.id.text1);
		textView.setText(location.toString());

		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<Location> sourceList = new ArrayList<Location>();
				List<Location> newList;

				Log.v("TEST", "constraint:" + constraint + " prevSearchString:" + prevSearchString +
						(searchedLocations != null? "searchedLocations:" + searchedLocations.size() : "searchedLocations null!"));
				if (constraint != null) {
					// The query checks use this trimmed, lowercased text, while the next two
					// branches test the length of the raw constraint.
					String constraintStr = constraint.toString().trim().toLowerCase();
					// Trace: "mos" with prevSearchString "" queries "mos". "mosk" then reuses the
					// cache. Deleting back to "mos" does not query, since "mosk" starts with
					// "mos". "kaz" does query, because "mos" does not start with it.
					if (
							constraintStr.length() == 3 && !prevSearchString.startsWith(constraintStr.toString()) ||
									constraintStr.length() > 2 && searchedLocations == null) {
						// Start searching
						manager.setNameSuggestion(constraintStr.substring(0, 3));
						// Runs synchronously inside performFiltering, which Filter calls on a
						// worker thread.
						searchedLocations = manager.getLocationList(null);
						sourceList = searchedLocations;
					} else if (searchedLocations != null && constraint.length() > 1 && searchedLocations.size() > 0) {
						sourceList = searchedLocations;
					} else if (searchedLocations == null || constraint.length() < 3) {
						// If a query returned an empty list and a fourth character is typed, none
						// of the branches match. sourceList then stays the empty list created
						// above, and the result is empty.
						sourceList = defaultLocationList;
					}

					// Clearing the text drops the cache, so the next three-character input queries
					// again.
					if (constraintStr.length() == 0) {
						searchedLocations = null;
					}

					if (constraintStr.length() > 2) {
						// Only inputs of three or more characters are remembered for the prefix
						// check above.
						prevSearchString = constraintStr;
					}

					newList = new ArrayList<Location>();

					for (Location location : sourceList) {
						if (location.isFiltered(constraintStr)) {
							newList.add(location);
						}
					}

					filterResults.values = newList;
					filterResults.count = newList.size();
				} else {
					// A null constraint drops the cache and returns results with count 0.
					searchedLocations = null;
				}

				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence contraint, FilterResults results) {
				// Update the list and notify

				if (results != null && results.count > 0) {
					currentLocationList = (List<Location>) results.values;
					notifyDataSetChanged();
				} else {
					// With no matches, currentLocationList keeps its previous entries. The view is
					// only told the data is invalid.
					notifyDataSetInvalidated();
				}
			}
		};
	}

}
