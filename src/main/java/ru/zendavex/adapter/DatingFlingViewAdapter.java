/*
 * Backs a swipeable stack of dating cards, one per OtherUser, and binds each user's photo, name,
 * age, distance, zodiac and premium marker into an inflated card view. The first three positions
 * are offset and scaled so they look stacked, and positions past the third hide their photo
 * container. The card bound at position 0 is kept as topCard so that updateLikes can fade its like
 * or dislike icon while it is dragged. removeTop and revertTop move users between the visible list
 * and an undo stack. addData appends new users and skips any uid it has already seen.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Holds the displayed list, an undo stack of swiped users and a uid set. The uid set is used to
 * filter incoming pages of users.
 */
public class DatingFlingViewAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private static final String TAG = "DatingFlingViewAdapter";

    private Context mContext;
    private DatingsFragment parentFragment;
    private final LayoutInflater mInflater;
    private ArrayList<OtherUser> mUsers;
    /**
     * LIFO undo stack: revertTop restores users in the reverse order that removeTop took them.
     */
    private Stack<OtherUser> mUsersRemoved = new Stack<>();

    /**
     * Used as a set of every uid ever added, with each key mapped to itself; removeTop does not
     * shrink it, so a swiped user is not re-added by a later addData until clearAllVotedUsers
     * runs.
     */
    private HashMap<Long, Long> allVotedUsers = new HashMap<>();

    private int avatarWidth;
    private int avatarHeight;

    private Holder topCard;


    /**
     * The parent must be a DatingsFragment, or the cast below throws ClassCastException.
     */
    public DatingFlingViewAdapter(Context context, ArrayList<OtherUser> users, Fragment parentFragment) {
        mContext = context;
        mUsers = users;
        this.parentFragment = (DatingsFragment)parentFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        double widthMultiplier = LPApplication.isTablet ? 0.8 : 0.93;
        double heightMultiplier = LPApplication.isTablet ? 0.8 : 0.93;

        // Cards take 93% of the screen, or 80% on tablets; e.g. a 1080x1920 phone gives 1004x1785
        // before the height clamp.
        avatarWidth = (int)(LPApplication.displayMetrics.widthPixels * widthMultiplier);
        avatarHeight = (int)(LPApplication.displayMetrics.heightPixels * heightMultiplier);

        // Vertical space left after a 130dp margin, the action bar, the status bar and the soft
        // buttons; the card height is clamped to this so it fits.
        int sizeSize = LPApplication.displayMetrics.heightPixels - LPApplication.getInstance().convertDPtoPX(130) - LPApplication.getInstance().getActionBarHeight();

        int statusBarHeight = LPApplication.getStatusBarHeight(this.parentFragment.getActivity());
        int softButtonsHeight = LPApplication.getSoftButtonsBarSizePort(UserHomeActivity.getInstance(), true);

        sizeSize -= statusBarHeight;
        sizeSize -= softButtonsHeight;

        if (avatarHeight > sizeSize) {
            avatarHeight = sizeSize;
        }
    }

    public ArrayList<OtherUser> getItems () {
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int i) {
        // Out-of-range positions give null rather than throwing, and getView then returns
        // convertView unchanged.
        if (getCount() == 0) {
            return null;
        }
        return i < getCount() ? mUsers.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift by one whenever removeTop takes the first user.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OtherUser newUser = getItem(position);
        View resView = convertView;

        if (newUser != null) {
            if (position < getCount() || getCount() > 0) {
                resView = mInflater.inflate(R.layout.view_dating_card, parent, false);
                Holder holder = new Holder();

                holder.mainContainer = (ViewGroup)resView.findViewById(R.id.user_photo_container);
                holder.mainPhoto = (ImageView)resView.findViewById(R.id.user_photo);

                holder.likeIcon = (ViewGroup)resView.findViewById(R.id.like_icon);
                holder.dislikeIcon = (ViewGroup)resView.findViewById(R.id.dislike_icon);

                holder.distance = (TextView)resView.findViewById(R.id.dating_card_distance);
                holder.distanceIcon = (ImageView)resView.findViewById(R.id.dating_card_distance_icon);

                holder.name = (TextView)resView.findViewById(R.id.search_grid_section_row_name);
                holder.zodiacName = (TextView)resView.findViewById(R.id.zodiac_name);
                holder.zodiacIcon = (ImageView)resView.findViewById(R.id.zodiac_icon);

                holder.premiumBar = (ViewGroup)resView.findViewById(R.id.premium_bar);
                holder.userInfoContainer = resView.findViewById(R.id.user_info_container);

                holder.userProfile = resView.findViewById(R.id.dating_game_profile);

                resView.setTag(holder);

                ViewGroup.LayoutParams params = holder.mainContainer.getLayoutParams();
                params.width = avatarWidth;
                params.height = avatarHeight;

                params = holder.mainPhoto.getLayoutParams();
                params.width = avatarWidth;
                params.height = avatarHeight;

                ImageLoaderHelper.getInstance().loadAndDisplayImage(newUser.getBigAvatar(),
                        newUser.getSmallAvatar(),
                        holder.mainPhoto, null,
                        true,
                        300,
                        null,
                        null,
                        5,
                        0,
                        0);

                // Tapping the profile view or the info area asks the parent fragment to open a
                // profile; the listener does not pass this card's user.
                holder.userProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parentFragment.openUserProfile();
                    }
                });

                holder.userInfoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parentFragment.openUserProfile();
                    }
                });

                String distance = null;
                long distanceL = newUser.distance;

                // A negative distance means no distance text, and the distance view is then made
                // INVISIBLE so the card layout keeps its space.
                if (distanceL >= 0) {
                    distance = LPApplication.getInstance().getDistanceText(distanceL);
                }

                if (distance != null && distance.trim().length() > 0) {
                    holder.distance.setText(distance);
                    holder.distance.setVisibility(View.VISIBLE);
                }
                else {
                    holder.distance.setVisibility(View.INVISIBLE);
                }

                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avatar_size);

                if (newUser.isStar) {
                    holder.premiumBar.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.premium_color));
                }
                else {
                    holder.premiumBar.setBackgroundColor(LPApplication.getInstance().getResources().getColor(android.R.color.transparent));
                }

                // Builds "name, age"; the age is left off when it is zero or below.
                String name = newUser.getName() == null ? "имя неизвестно" : newUser.getLtrName().trim() + (newUser.age > 0 ? (", " + String.valueOf(newUser.age)) : "");

                holder.name.setText(name);


                if (newUser.zodiac > 0) {
                    holder.zodiacName.setText(newUser.getZodiacName());
                    holder.zodiacIcon.setImageResource(newUser.getZodiacResId());
                    holder.zodiacName.setVisibility(View.VISIBLE);
                    holder.zodiacIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.zodiacName.setVisibility(View.INVISIBLE);
                    holder.zodiacIcon.setVisibility(View.INVISIBLE);
                }

                // topCard follows whichever view was most recently bound at position 0, so it
                // changes whenever the list redraws.
                if (position == 0) {
                    topCard = holder;
                }

                // the top three cards are shifted and shrunk to look stacked
                if (position >= 0 && position <= 2) {
                    int offset = 10;

                    float itemOffset = avatarHeight * 0.03f;
                    // Lower cards are pushed down less and raised by 3% of the card height per
                    // level. With offset 10dp, position 0 moves down 20dp, position 1 moves 10dp
                    // minus 0.03h, and position 2 moves up 0.06h. Scale is 1.0, 0.94 and 0.88.
                    float yOffset = (2 - position) * LPApplication.getInstance().convertDPtoPX(offset) - itemOffset * position;

                    resView.setTranslationY(yOffset);

                    float scaleOffset = 0.06f;

                    float scaleFactor = 1f - scaleOffset * position;

                    resView.setScaleX(scaleFactor);
                    resView.setScaleY(scaleFactor);
                }

                if (position > 2) {
                    holder.mainContainer.setVisibility(View.GONE);
                }
            }
        }

        return resView;
    }

    /**
     * The sign of pos picks the icon and its magnitude is the alpha; e.g. -0.4 shows dislike at
     * 0.4 and hides like, and 0 hides both. Does nothing until a card has been bound at position
     * 0.
     */
    public void updateLikes(float pos)
    {
        if (topCard == null) {
            return;
        }

        if (pos == 0) {
            topCard.likeIcon.setAlpha(0f);
            topCard.dislikeIcon.setAlpha(0f);
        }
        else if (pos < 0) {
            topCard.likeIcon.setAlpha(0f);
            topCard.dislikeIcon.setAlpha(Math.abs(pos));
        }
        else if (pos > 0) {
            topCard.likeIcon.setAlpha(pos);
            topCard.dislikeIcon.setAlpha(0f);
        }
    }

    @Override
    public int addData(Collection<? extends OtherUser> collection) {
        int counter = 0;

        // When no uid has been seen yet, the whole batch is appended without duplicate checks and
        // each entry is counted.
        if (allVotedUsers.size() == 0) {
            Collection<OtherUser> userCollection = (Collection<OtherUser>)collection;
            mUsers.addAll(userCollection);

            for (OtherUser user : userCollection) {
                allVotedUsers.put(user.uid, user.uid);
                counter++;
            }
        }
        else {
            // Otherwise only users with an unseen uid are appended and counted. The return value
            // is the number actually added.
            for (OtherUser user : (Collection<OtherUser>)collection) {
                if (allVotedUsers.containsKey(user.uid) == false) {
                    mUsers.add(user);
                    allVotedUsers.put(user.uid, user.uid);
                    counter++;
                }
            }

        }

        return counter;
    }

    public void removeTop() {
        // Requires a non-empty list, since get(0) throws on an empty one; the caller is expected
        // to notify the adapter afterwards.
        mUsersRemoved.push(mUsers.get(0));
        mUsers.remove(0);
    }

    public void revertTop () {
        if(mUsersRemoved.size()>0) {
            OtherUser u = mUsersRemoved.pop();
            // Puts the last removed user back at the front, making it the top card again.
            mUsers.add(0, u);
        }
    }

    public Holder getTopCard () {
        return topCard;
    }

    /**
     * Empties the displayed list, the seen-uid set and the undo stack together, so previously seen
     * users can be added again.
     */
    public void clearAllVotedUsers () {
        mUsers.clear();
        allVotedUsers.clear();
        mUsersRemoved.clear();
    }

    /**
     * References to one card's child views, stored as the view's tag; getTopCard exposes the one
     * for position 0.
     */
    public class Holder {
        public ImageView mainPhoto;
        public ViewGroup likeIcon;
        public ViewGroup dislikeIcon;
        public TextView distance;
        public ImageView distanceIcon;
        public TextView name;
        public TextView zodiacName;
        public ImageView zodiacIcon;
        public ViewGroup mainContainer;

        public ViewGroup premiumBar;

        public View userInfoContainer;

        public View userProfile;
    }


}
