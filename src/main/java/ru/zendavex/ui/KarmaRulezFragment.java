/*
 * Shows a vertical list of rule chapters, each with an icon, a title and body text, taken from two
 * parallel string-array resources. KarmaAdapter binds one chapter per row: it picks the icon by a
 * drawable name built from the row position, tints it with the user type colour and fills §name§
 * placeholders in the body from constants held in LPApplication.constantDictionary. onResume sets
 * up a white toolbar with a back arrow and hides the bottom menu.
 */
package ru.zendavex.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;

import ru.zendavex.app.LPApplication;

public class KarmaRulezFragment extends BaseFragment {


    private RecyclerView karmaRecyclerView;

    private TextView[] dots;
    private int[] slideLayouts;
    private String[] karmaRulezChapterTitles;
    private String[] karmaRulezChapters;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflated without a parent into the base class field root, which onViewCreated then
        // searches.
        root = inflater.inflate(R.layout.fragment_karma_rulez, null);


        return root;
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The two arrays are parallel: row i shows title i with chapter i. The row count comes
        // from the titles array, so the chapters array needs at least as many entries.
        karmaRulezChapterTitles = getResources().getStringArray(R.array.karma_rulez_chapter_titles);
        karmaRulezChapters = getResources().getStringArray(R.array.karma_rulez_chapters);
        karmaRecyclerView = root.findViewById(R.id.karma_view);
        karmaRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        karmaRecyclerView.setLayoutManager(layoutManager);
        KarmaAdapter adapter = new KarmaAdapter(karmaRulezChapterTitles, karmaRulezChapters);
        karmaRecyclerView.setAdapter(adapter);

    }

    @Override
    public void cleanUp() {
    }

    @Override
    public String getActionBarTitle() {

        // Returns null while the fragment is detached, because getString needs an attached
        // context.
        if (getActivity() != null)
            return getString(R.string.str_neeed_more_karma_karma_laws);
        else
            return null;
    }


    /**
     * Adapter over the two arrays passed in, with one row per title.
     */
    public class KarmaAdapter extends RecyclerView.Adapter<KarmaAdapter.KarmaViewHolder> {

        private String[] karmaRulezChapterTitles;
        private String[] karmaRulezChapters;

        public KarmaAdapter(String[] karmaRulezChapterTitles, String[] karmaRulezChapters) {
            this.karmaRulezChapterTitles = karmaRulezChapterTitles;
            this.karmaRulezChapters = karmaRulezChapters;
        }

        @Override
        public KarmaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_karma_rulez_page, parent, false);

            return new KarmaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(KarmaViewHolder holder, int position) {

            // The icon is resolved by name, for example position 2 gives karma_rulez_logo_2,
            // inside the package named by package_name_for_resources. getIdentifier returns 0 when
            // nothing matches.
            holder.karmaLogo.setImageResource(getResources().getIdentifier("karma_rulez_logo_" + position+"", "drawable", getResources().getString(R.string.package_name_for_resources)));
            // The icon drawable is tinted with the colour returned for the current user type.
            DrawableCompat.setTint(holder.karmaLogo.getDrawable(), LPApplication.getInstance().getUserTypeColor());
            holder.karmaChapterTitle.setText(karmaRulezChapterTitles[position]);
            // Placeholders are substituted on every bind, so constants that changed since the last
            // bind show up once a row is rebound.
            holder.karmaChapter.setText(replaceKarmaValues(karmaRulezChapters[position]));

        }

        @Override
        public int getItemCount() {
            return karmaRulezChapterTitles.length;
        }

        public class KarmaViewHolder extends RecyclerView.ViewHolder {

            ImageView karmaLogo;
            TextView karmaChapterTitle;
            TextView karmaChapter;
            public KarmaViewHolder(View itemView) {
                super(itemView);
                karmaLogo = itemView.findViewById(R.id.karma_rulez_chapter_logo);
                karmaChapterTitle = itemView.findViewById(R.id.karma_rulez_chapter_title);
                karmaChapter = itemView.findViewById(R.id.karma_rulez_chapter);
            }
        }
    }

    public void onResume() {

        super.onResume();

        setupActionBar();
    }

    /**
     * Replaces each §name§ placeholder with the value under "rulezconst" in constantDictionary.
     * With {"min":"10"}, "at least §min§" becomes "at least 10". The text stays unchanged when the
     * dictionary or the object is absent. replaceAll treats the name as a regex, so its special
     * characters are interpreted; the value is inserted as literal text.
     */
    private String replaceKarmaValues(String chapter) {

        if (LPApplication.constantDictionary != null) {

            if (LPApplication.constantDictionary.has("rulezconst")) {

                JSONObject rulezConst = LPApplication.constantDictionary.optJSONObject("rulezconst");
                if (rulezConst != null) {

                    JSONArray names = rulezConst.names();
                    if (names != null) {
                        for (int i = 0; i < names.length(); i++) {
                            String name = names.optString(i);
                            if (name != null && !name.isEmpty()) {
                                chapter = chapter.replaceAll("§" + name + "§", Matcher.quoteReplacement(rulezConst.optString(names.optString(i))));
                            }
                        }
                    }
                }
            }
        }

        return chapter;
    }

    /**
     * Shows the action bar with a back arrow, a white background and a black title, and hides the
     * custom toolbar and the bottom menu. The frame's top padding is the action bar height plus,
     * on KitKat and later, the status bar height. For example, 56 px plus 24 px gives 80 px, so
     * content starts below the bar.
     */
    private void setupActionBar() {

        // Iнициализация тулбара
        UserHomeActivity.getInstance().getSupportActionBar().show();

        // Добавляем кнопку Home
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Задаем иконку для кнопки Home
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Белый фон тулбара
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));

        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);

        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        // Выключаем нижнее меню в этом экране
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        getActivity().supportInvalidateOptionsMenu();
    }


}
