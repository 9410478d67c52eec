/*
 * Shows sticker sets from the local database in two tabs. The first holds sets that are not owned
 * and is filled only when the locale language is "ru"; the second holds owned sets in sortPosition
 * order. onCreateView builds both tabs through addTabSpec, which pairs each tab with a
 * DragListView and a StickerSetListAdapter. updateUI reloads both adapters on resume and after the
 * back event. Dragging reorders owned sets and saves their new positions, and the selected tab
 * survives recreation through the saved instance state. onBackEvent saves pending profile changes
 * and re-initialises the user before refreshing.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.adapter.StickerSetListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.utill.LPAsyncTask;

public class StickerSetFragment extends BaseFragment {
    private static final String TAG = "StickerSetFragment";
    private TabHost tabs;

    /**
     * Both adapters are assigned in onCreateView. updateUI checks each for null, because
     * onBackEvent's task can finish before the view exists.
     */
    public StickerSetListAdapter stickerSetAdapter;
    public StickerSetListAdapter myStickerSetAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_sticker_set_list,  null);
        UserHomeActivity.currentInflatedRoot = root;

        tabs = (TabHost) root.findViewById(android.R.id.tabhost);
        // A TabHost found by id must be set up before addTab is called, or adding tabs fails.
        tabs.setup();

        // Все наборы стикеров (не мои)
        stickerSetAdapter = addTabSpec(0, "sticker_set_list", R.id.sticker_set_list, R.string.str_sticker_set_list_all, 0);

        // Мои наборы стикеров (используемые в сообщениях)
        myStickerSetAdapter = addTabSpec(1, "my_sticker_set_list", R.id.my_sticker_set_list, R.string.str_sticker_set_list_my, 1);

        // Restores the tab index stored by onSaveInstanceState and falls back to the first tab.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            tabs.setCurrentTab(0);
        }

        LPApplication.getInstance().setUpTabsStyle(tabs);

        // TODO: изменить размер min и max width - иначе много вьюх не видно при size = 6
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Applies a small horizontal padding and a 10sp title to each tab indicator, matching the
        // SearchFragment tabs.
        for(int i=0;i<tabs.getTabWidget().getChildCount();i++) {
            tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
            View view = tabs.getTabWidget().getChildAt(i);
            final TextView messageTab = view.findViewById(android.R.id.title);
            // Изменяем размер текста, для аналогичных SearchFragment вкладок
            if (messageTab != null) {
                messageTab.setTextSize(10);
            }
        }

        // Styling is applied again on every tab switch, presumably because it depends on which tab
        // is selected.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                LPApplication.getInstance().setUpTabsStyle(tabs);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Registers a tab named name whose content is the view rootId. It then creates an adapter of
     * stickerListType, wires that view's DragListView to it for vertical dragging, and returns the
     * adapter.
     */
    private StickerSetListAdapter addTabSpec(int position, String name, int rootId, int tabTitle, int stickerListType) {
        final TabHost.TabSpec newStickerSetSpec = tabs.newTabSpec(name);
        newStickerSetSpec.setContent(rootId);
        newStickerSetSpec.setIndicator(getActivity().getString(tabTitle));
        tabs.addTab(newStickerSetSpec);

        final StickerSetListAdapter adapter = new StickerSetListAdapter(getActivity(), stickerListType, this);
        final DragListView listView = root.findViewById(rootId);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // The listener is attached to both lists, and on every completed move it renumbers
        // myStickerSetAdapter's items in their current order. Example: [A, B, C] with C dragged to
        // the top becomes C=0, A=1, B=2, and each set is saved. updateUI reads them back in that
        // order through sortPosition ASC.
        listView.setDragListListener(new DragListView.DragListListenerAdapter() {

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop at the same position changes nothing, so no rows are written.
                if (fromPosition != toPosition) {
                    int sortPosition = 0;
                    for(StickerSet stickerSet : myStickerSetAdapter.getItemList()) {
                        stickerSet.sortPosition = sortPosition++;
                        stickerSet.save();
                    }
                }
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter, true);
        listView.setCanDragHorizontally(false);

        return adapter;
    }

    @Override
    public void onBackEvent() {
        // The background task runs against the application object rather than the activity.
        new LPAsyncTask<Void, Void,LPResponse>(LPApplication.getInstance()) {
            @Override
            protected void onPreExecute() {
                // Cleared before super.onPreExecute so the base task sees it as off when it
                // starts.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {

                // The default is a -1 internet-failure response, which is returned unchanged when
                // the profile is still marked as changed after the save attempt.
                LPResponse LPResponse = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");

                if (LPApplication.getInstance().isProfileChanged()) {
                    UserHomeActivity.getInstance().saveProfileSync();
                }

                // Re-checked after saveProfileSync, so initUser runs only once no unsaved profile
                // change remains.
                if (!LPApplication.getInstance().isProfileChanged()) {
                    LPResponse = LPApplication.getInstance().getAccountService().initUser();
                }

                return LPResponse;
            }

            @Override
            protected void onPostExecute(LPResponse lpresponce) {
                super.onPostExecute(lpresponce);
                // The UI reloads from the database whatever the response was.
                updateUI();
            }
        }.executeInThreadPool();
    }

    @Override
    public void updateUI() {

        if (stickerSetAdapter != null) {
            List<StickerSet> stickerSetList = new Select()
                    .from(StickerSet.class)
                    .where("isOwned != ?", true)
                    .execute();

            // дополнительно фильтруем по локали
            Log.v("TEST", "locale:" + LPApplication.getInstance().currentLocale.getLanguage());
            // For any language other than "ru" the not-owned list is emptied, so that tab shows no
            // sets.
            if (!"ru".equals(LPApplication.getInstance().currentLocale.getLanguage())) { // скрываем все прочие sticker_pack, если локаль НЕ ru
                stickerSetList.clear();
            }

            // Wrapped in a new ArrayList so the adapter gets its own list, separate from the query
            // result.
            stickerSetAdapter.setItemList(new ArrayList<>(stickerSetList));
            stickerSetAdapter.notifyDataSetChanged();
        }

        if (myStickerSetAdapter != null) {
            // Same ordering as the drag handler's renumbering, so a saved reorder reappears as it
            // was left.
            List<StickerSet> myStickerSetList = new Select()
                    .from(StickerSet.class)
                    .where("isOwned = ?", true)
                    .orderBy("sortPosition ASC")
                    .execute();
            myStickerSetAdapter.setItemList(new ArrayList<>(myStickerSetList));
            myStickerSetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // tabs is null until onCreateView has run, and then no index is stored.
        if (tabs != null) {
            outState.putInt("selected_tab_index", tabs.getCurrentTab());
        }
    }

    @Override
    public void cleanUp() { }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so a detached fragment returns null.
        if (getActivity() != null) {
            return getString(R.string.str_sticker_set_list_title);
        } else {
            return null;
        }
    }
}
