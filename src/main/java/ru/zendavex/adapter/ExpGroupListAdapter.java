/*
 * Binds a map of profile attributes, each with a list of (label, selected) option pairs, to an
 * expandable list in which each attribute is a group row and its options are child rows.
 * getGroupView chooses a row layout from the attribute's name, parent block name and type: block
 * headers, free-text rows with an EditText, seek bar rows, an age range row and a two-button
 * gender row. Every edit is written straight into the current user's profile blocks and marks that
 * block changed. The adapter also follows soft keyboard visibility and height through
 * SoftKeyboardUtil and scrolls the list so that a focused text row sits above the keyboard.
 * collapseGroups hides the views registered through addChildView.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.chance.dating.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.EProfileType;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileAttrOptionSingleGender;
import ru.zendavex.data.profile.ProfileAttrOptionsMulti;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.utill.SoftKeyboardUtil;
import ru.zendavex.view.RangeSeekBar;

/**
 * Адаптер для ExpandableListView со списком предпочтений или встреч
 */
public class ExpGroupListAdapter extends BaseExpandableListAdapter implements
        SoftKeyboardUtil.OnSoftKeyBoardHideListener {

    /**
     * Used both as a Context and, by cast, as the Activity for keyboard calls, so it must be an
     * Activity instance.
     */
    private Context mContext;
    /**
     * Insertion order of this map defines group order: position i is the i-th key and the i-th
     * value list. Each value list holds one (label, selected) pair per option, in the same order
     * as the attribute's option array.
     */
    private LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> mGroups;
    /**
     * Lets the anonymous listeners below reach the adapter, since this inside them refers to the
     * listener object.
     */
    private ExpGroupListAdapter thisAdapter = this;
    /**
     * Last keyboard state seen by onSoftKeyBoardVisibilityChanged; a change from true to false
     * makes the fragment hide its input and rebinds every row.
     */
    public boolean isSoftKeyboardVisible = false;
    /**
     * Height from the last shown event, in pixels. It is kept here even when it is too small to be
     * recorded in LPApplication.
     */
    public int currentSoftKeyboardHeight = 0;
    /**
     * Receives curMinHeight when a text row stretches the list footer, and hideInput when the
     * keyboard closes.
     */
    private MyProfileFragment parentFragment = null;
    /**
     * Set to true once a delayed scroll is posted; while it is true, the text-row handlers still
     * compute a shift but post no further scroll. Nothing in this adapter sets it back to false.
     */
    public boolean isScrolling = false;
    //array of colors for tags in MY TAGS section
    private int[] selfTagColors = {0xffaa01ff, 0xfff34436, 0xffffc107};
    /**
     * Позиция группы, на которой был установлен фокус EditText.
     * Используется для задания фокуса на то же поле после сброса путём сворачивания/разворачивания
     */
    int lastFocusedTextView = 0;
    /**
     * Views registered through addChildView. collapseGroups hides the ones it finds in the list
     * and resets the arrow of the row above each of them.
     */
    private ArrayList<View> childViews = new ArrayList<>();

    /**
     * The context is cast to Activity here, so a non-Activity context fails at construction. The
     * adapter registers for keyboard events before any row is built and holds the caller's map
     * itself, so later pair replacements are visible to the caller.
     */
    public ExpGroupListAdapter(
            Context context,
            LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groups, MyProfileFragment parentFragment) {
        mContext = context;
        mGroups = groups;
        this.parentFragment = parentFragment;
        SoftKeyboardUtil.observeSoftKeyBoard((Activity)mContext, this);
    }

    @Override
    public int getGroupCount() {
        // Counts every attribute, including the m_tage entry, which getGroupView draws as an empty
        // view.
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups named block or self never expand; every other group shows one child per option
        // pair.
        boolean isBlock = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].name.equals("block");
        boolean isSelf = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].name.equals("self");
        if (isBlock || isSelf)
            return 0;
        else
            return mGroups.values().toArray(new ArrayList[0])[groupPosition].size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the (label, selected) pair at that option index.
        return mGroups.values().toArray(new ArrayList[0])[groupPosition].get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so a child id is unique only inside its group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Builds a fresh group row on every call. The recycled groupView argument is replaced by a
     * newly inflated layout, so each listener below is bound to a new view and reads the user's
     * current values again.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View groupView,
                             final ViewGroup parent) {

        //если это tage - не отображать
        String attrName = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].name;
        // Block rows skip every parentBlockName test through the !isBlock guards, so a header does
        // not need a parent block name.
        String parentBlockName = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].parentBlockName;
        // m_tage gets an empty placeholder row because the age range row built for m_bage also
        // reads and writes m_tage.
        if ("m_tage".equals(attrName))
            return new View(LPApplication.getInstance());
        // The attribute name alone marks a block header, and any attribute under the self block is
        // a self row. The remaining flags need a non-block, non-self row of a given type, and
        // m_bage and m_pol are singled out by name.
        boolean isBlock = attrName.equals("block");
        boolean isSelf = !isBlock && parentBlockName.equals("self");
        boolean isString = !isSelf && !isBlock && mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].getType().equals(EProfileType.STRING);
        boolean isMeet = !isBlock && parentBlockName.equals("meet");
        boolean isInt = !isSelf && !isBlock && mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].getType().equals(EProfileType.INT) && !"m_bage".equals(attrName) && !"m_tage".equals(attrName);
        boolean isAgeRange = !isSelf && !isBlock && mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].getType().equals(EProfileType.INT) && "m_bage".equals(attrName);
        boolean isMeetGender = !isSelf && !isBlock && mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].getType().equals(EProfileType.OPTION_MULTI) && "m_pol".equals(attrName);
        boolean isLast = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].isLastInGroup;

        // The listeners below capture this user object, so edits go to whichever user was current
        // when this row was built.
        User user = LPApplication.getInstance().getAccountService().getUser();


        final LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout follows the flags in order. A row that matches none of them, such as an
        // OPTION_SINGLE attribute outside the self block, uses the default group layout with an
        // arrow and an icon.
        if (isBlock)
            groupView = inf.inflate(R.layout.view_expandable_list_group_header, null);
        else if (isSelf)
            groupView = inf.inflate(R.layout.view_expandable_list_group_self, null);
        else if (isString)
            groupView = inf.inflate(R.layout.view_expandable_list_group_string_type, null);
        else if (isInt)
            groupView = inf.inflate(R.layout.view_expandable_list_group_seekbar_type, null);
        else if (isAgeRange) {
            groupView = inf.inflate(R.layout.view_expandable_list_group_range_seekbar_type, null);
        }
        else if (isMeetGender)
            groupView = inf.inflate(R.layout.view_expandable_list_group_meet_gender_type, null);
        else
            groupView = inf.inflate(R.layout.view_expandable_list_group, null);

        if (isBlock) {
            // Consumes every touch, so a header row never reacts to taps or expands.
            groupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // Expanding an ordinary group closes the keyboard and forgets the focused text field, so
        // the next rebind does not pull focus back to it.
        if (isExpanded && !isSelf) {
            isSoftKeyboardVisible = false;
            LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
            lastFocusedTextView = -1;
        }

        if (!isBlock) {
            // Self rows use their own title view id; all other rows use text_group.
            if (isSelf)
                ((TextView) groupView.findViewById(R.id.text_group_self)).setText(mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].description);
            else
                ((TextView) groupView.findViewById(R.id.text_group)).setText(mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].description);
            // Precondition: the user's blocks map holds parentBlockName and that block has this
            // attribute, or the lookup throws. The attribute formats the stored value itself.
            String value = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition]
                    .convertValueToString(user, user.getBlocksMap().get(parentBlockName).getAttribut(attrName));

            if (!isSelf && !isString) {
                // On finger up over a non-text row, hides the keyboard and drops the remembered
                // focus. Returning false lets the list still handle the tap.
                groupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            isSoftKeyboardVisible = false;
                            LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
                            lastFocusedTextView = -1;
                        }
                        return false;
                    }
                });
            }

            boolean isNotValueSet = false;
            // Empty text and the not-set string both count as unset. For example, an empty stored
            // value becomes the str_set_value prompt, with isNotValueSet true.
            if (value.length() == 0 || value.equals(mContext.getResources().getString(R.string.str_not_set_value))) {
                value = mContext.getResources().getString(R.string.str_set_value);
                isNotValueSet = true;
            }
            // For self and string layouts this view is the EditText that the listeners below read
            // and edit.
            TextView textView = (TextView) groupView.findViewById(R.id.view_user_profile_attribut_value);
            // Editable self and string fields show the value when set and empty text otherwise.
            // Other rows always show the value.
            if((!isSelf && !isString) || (!isNotValueSet && (isSelf || isString))){
                textView.setText(value);
            }else{
                textView.setText("");
            }

            ImageView indicatorView;
            if (!isMeetGender) {
                // Only plain option rows are asked for group_indicator. Text, self, seek bar and
                // range layouts have no expand arrow set here.
                if (!isString && !isSelf && !isInt && !isAgeRange) {
                    indicatorView = (ImageView) groupView.findViewById(R.id.group_indicator);
                    indicatorView.setImageResource(
                            isExpanded ? R.drawable.img_group_indicator_expanded
                                    : R.drawable.img_group_indicator);
                }

                //icon
                ImageView iconView = (ImageView) groupView.findViewById(R.id.view_user_profile_attribut_icon);
                Log.v("TEST", "icon:profile_" + mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].name);
                // A layout without the icon view simply shows no icon.
                if (iconView != null) {
                    if (isSelf) {
                        // Self rows cycle through three colors by position: positions 0, 1, 2 and
                        // 3 get colors 0, 1, 2 and 0.
                        iconView.setBackgroundColor(selfTagColors[groupPosition % 3]);
                    } else {
                        // The icon is looked up as drawable profile_<attribute name> in the
                        // package named by the package_name_for_resources string. getIdentifier
                        // returns 0 when no such drawable exists, and INVISIBLE still keeps the
                        // icon's space in the layout.
                        int resId = mContext.getResources().getIdentifier("profile_" + mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition].name, "drawable", mContext.getResources().getString(R.string.package_name_for_resources));
                        if (resId != 0) {
                            iconView.setImageResource(resId);
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        } else {
            ((TextView) groupView.findViewById(R.id.block_name)).setText(mGroups.keySet()
                    .toArray(new ProfileAttrAbstract[0])[groupPosition].description);
        }

        // After notifyDataSetChanged rebuilds the rows, this puts focus back into the field the
        // user was editing, with the cursor at the start.
        if (isSelf || isString) {
            if (lastFocusedTextView == groupPosition){
                EditText editText = (EditText)groupView.findViewById(R.id.view_user_profile_attribut_value);
                editText.setSelection(0);
                editText.requestFocus();
            }
        }

        //обработчик нажатия на поле с текстом (чтобы по любому нажатию раскрывался EditText)
        if (isSelf || isString) {
            // A tap anywhere on a text row opens the keyboard, hides the registered child views
            // and scrolls so the row's bottom edge lands on the keyboard's top line. It then
            // focuses the EditText, which also runs the focus listener below.
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dy = 0;
                    int delta = 0;
                    if(!isSoftKeyboardVisible) {
                        LPApplication.getInstance().showSoftKeyboard(mContext, 2, 0);
                    }
                    v.setSelected(false);
                    thisAdapter.collapseGroups(parent);
                    int[] viewPos = new int[2];
                    v.getLocationOnScreen(viewPos);
                    //if bottom border of the soft keyboard more than y of this group
                    //then move list so that bottom border of the edittext will be higher than bottom border of soft keyboard
                    int maxViewHeight = mContext.getResources().getDisplayMetrics().heightPixels - LPApplication.getInstance().getCurrentKeyboardHeight() + LPApplication.getStatusBarHeight((Activity) mContext);
                    boolean isScroolable = false;
                    // canScrollVertically(1) is false when the list is already at its bottom, so
                    // no scroll could lift the row. Older versions ask through ViewCompat.
                    if (android.os.Build.VERSION.SDK_INT >=19)
                        isScroolable = parent.canScrollVertically(1);
                    else
                        isScroolable = ViewCompat.canScrollVertically(parent, 1);
                    if (!isScroolable && !isScrolling) {
                        // At the bottom of the list, loading_message is stretched to the keyboard
                        // height so the list gains room to scroll the row up, and the fragment is
                        // told the height now in use.
                        parent.findViewById(R.id.loading_message).setMinimumHeight(LPApplication.getInstance().getCurrentKeyboardHeight());
                        // maxViewHeight is the screen height minus the keyboard height plus the
                        // status bar height, and both branches align the row's bottom with it.
                        // Example: screen 1920, keyboard 800 and status bar 60 give 1180. A 100
                        // pixel row at y 1300 gets dy 220, and at y 500 it gets dy -580; either
                        // way its bottom ends at 1180.
                        if (maxViewHeight < viewPos[1]) {
                            delta = 1;
                            dy = delta * (viewPos[1] - maxViewHeight + v.getHeight());
                        } else {
                            delta = -1;
                            dy = delta * (maxViewHeight - viewPos[1] - v.getHeight());
                        }
                        parentFragment.curMinHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
                    } else{
                        if (maxViewHeight < viewPos[1]) {
                            delta = 1;
                            dy = delta * (viewPos[1] - maxViewHeight + v.getHeight());
                        } else {
                            delta = -1;
                            dy = delta * (maxViewHeight - viewPos[1] - v.getHeight());
                        }
                    }
                    // The scroll runs 100 ms after the tap rather than at once. Setting
                    // isScrolling right after posting stops a second handler, such as the focus
                    // listener this tap triggers, from posting another scroll.
                    if (dy != 0 && !isScrolling) {
                        final int y = dy;
                        parent.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                parent.scrollBy(0, y);
                            }
                        },  100);
                        isScrolling = true;
                    }
                    // Focusing the field runs onFocusChange, which records this group in
                    // lastFocusedTextView.
                    EditText attrValTxt = (EditText) v.findViewById(R.id.view_user_profile_attribut_value);
                    attrValTxt.requestFocus();
                }
            });

            //при получении фокуса EditText список прокручивается так, чтобы поле было над клавиатурой
            ((EditText) groupView.findViewById(R.id.view_user_profile_attribut_value)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Uses the same alignment as the tap handler, but measures the
                            // EditText's parent row. The footer is stretched by the keyboard
                            // height minus the status bar height; for example, a keyboard of 800
                            // and a status bar of 60 give 740.
                            if (hasFocus) {
                                lastFocusedTextView = groupPosition;
                                thisAdapter.collapseGroups(parent);
                                View parentView = (View)v.getParent();
                                int dy = 0;
                                int delta = 0;
                                int[] viewPos = new int[2];
                                parentView.getLocationOnScreen(viewPos);
                                parentView.setSelected(false);
                                //if bottom border of the soft keyboard more than y of this group
                                //then move list so that bottom border of the edittext will be higher than bottom border of soft keyboard
                                int maxViewHeight = mContext.getResources().getDisplayMetrics().heightPixels - LPApplication.getInstance().getCurrentKeyboardHeight() + LPApplication.getStatusBarHeight((Activity) mContext);
                                boolean isScrollable;
                                if (android.os.Build.VERSION.SDK_INT >=19)
                                    isScrollable = parent.canScrollVertically(1);
                                else
                                    isScrollable = ViewCompat.canScrollVertically(parent, 1);
                                if (!isScrollable && !isScrolling) {
                                    View loadingMessage = parent.findViewById(R.id.loading_message);
                                    // Unlike the tap handler, this one skips a missing
                                    // loading_message view.
                                    if (loadingMessage != null)
                                        loadingMessage.setMinimumHeight(LPApplication.getInstance().getCurrentKeyboardHeight() - LPApplication.getStatusBarHeight((Activity) mContext));
                                    if (maxViewHeight < viewPos[1]) {
                                        delta = 1;
                                        dy = delta * (viewPos[1] - maxViewHeight + parentView.getHeight());
                                    } else {
                                        delta = -1;
                                        dy = delta * (maxViewHeight - viewPos[1] - parentView.getHeight());
                                    }
                                    parentFragment.curMinHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
                                } else{
                                    if (maxViewHeight < viewPos[1]) {
                                        delta = 1;
                                        dy = delta * (viewPos[1] - maxViewHeight + parentView.getHeight());
                                    } else {
                                        delta = -1;
                                        dy = delta * (maxViewHeight - viewPos[1] - parentView.getHeight());
                                    }
                                }
                                if (dy != 0 && !isScrolling) {
                                    final int y = dy;
                                    parent.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            parent.scrollBy(0, y);
                                        }
                                    },  100);
                                    isScrolling = true;
                                }
                            }
                        }
                    }
            );

            // On Enter, the row's top plus the field's own height is aligned against a stricter
            // line: screen height minus keyboard, minus status bar, minus two text heights.
            // Example: 1920, 800, 60 and a 40 pixel text size give 980. The scroll happens at once
            // and ignores isScrolling. Returning false lets the EditText still handle the key.
            groupView.findViewById(R.id.view_user_profile_attribut_value).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        int dy = 0;
                        int delta = 0;
                        int[] viewPos = new int[2];
                        View parentView = (View)v.getParent();
                        parentView.getLocationOnScreen(viewPos);
                        int textFieldFontSize = (int)((EditText)v).getTextSize();
                        int maxViewHeight = mContext.getResources().getDisplayMetrics().heightPixels - LPApplication.getInstance().getCurrentKeyboardHeight() - LPApplication.getStatusBarHeight((Activity) mContext) - textFieldFontSize * 2;
                        if (maxViewHeight < viewPos[1]) {
                            delta = 1;
                            dy = delta * (viewPos[1] - maxViewHeight + v.getHeight());
                        } else {
                            delta = -1;
                            dy = delta * (maxViewHeight - viewPos[1] - v.getHeight());
                        }
                        parent.scrollBy(0, dy);
                    }

                    return false;
                }
            });


            ((EditText) groupView.findViewById(R.id.view_user_profile_attribut_value)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change writes the whole current text into the user's attribute and
                    // marks its block changed.
                    ProfileAttrAbstract profileAttr = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition];
                    user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut(profileAttr.name).setValue(s.toString());
                    //one block is changed
                    user.getBlocksMap().get(profileAttr.parentBlockName).setChanged(true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }


            });
        }

        if (isInt) {
            AppCompatSeekBar seekBar = (AppCompatSeekBar) groupView.findViewById(R.id.view_user_profile_seek_bar);
            ProfileAttrInt profileAttr = (ProfileAttrInt) mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition];
            String currentValue = profileAttr.convertValueToString(user, user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut(profileAttr.name));

            // The bar counts from zero, so its range is max - min and its progress is value - min.
            // Example: min 140, max 220 and a stored 175 give a bar max of 80 and a progress of
            // 35.
            final int minValue = profileAttr.min;
            Log.v("TEST", "profileAttr.name:" + profileAttr.name + " profileAttr.min:" + profileAttr.min + " profileAttr.max:" + profileAttr.max + " currentValue:" + currentValue);
            seekBar.setMax(profileAttr.max - profileAttr.min);
            // An empty or 0 value starts the bar at the minimum, progress 0. Text that is not a
            // number also falls back to progress 0 below.
            if ((currentValue.length() == 0) || (currentValue.equals("0")))
                currentValue = String.valueOf( profileAttr.min);
            Log.v("TEST", " currentValue:AFTER:" + currentValue);
            int seekPosition = 0;
            try{
                seekPosition = Integer.parseInt(currentValue) - minValue;
            }catch (Exception ex){
                seekPosition = 0;
            }
            // The change listener is attached after this call, so setting the initial position
            // writes nothing back to the user.
            seekBar.setProgress(seekPosition);
            // Both branches tint the progress drawable. Only the newer branch also tints the
            // thumb, since getThumb needs Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                seekBar.getProgressDrawable().setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.main_color), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                seekBar.getProgressDrawable().setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.main_color), android.graphics.PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.main_color), android.graphics.PorterDuff.Mode.SRC_IN);
            }
            final TextView valueTxtView = (TextView) groupView.findViewById(R.id.view_user_profile_attribut_value);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ProfileAttrInt profileAttr = (ProfileAttrInt) mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition];
                    // Converts the bar position back to a value; for example, progress 35 with min
                    // 140 stores 175. Every change, whether by drag or by code, is written, shown,
                    // marks the block changed and sends the deviceid_age event.
                    int resValue = progress + minValue;
                    user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut(profileAttr.name).setValue(String.valueOf(resValue));
                    valueTxtView.setText(String.valueOf(resValue));
                    //one block is changed
                    user.getBlocksMap().get(profileAttr.parentBlockName).setChanged(true);
                    LPApplication.sendFireBaseEvent("deviceid_age", null);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (isAgeRange)
        {
            ProfileAttrInt profileAttr = (ProfileAttrInt) mGroups.keySet().toArray(new ProfileAttrAbstract[0])[groupPosition];

            // Reads m_tage as minValue and m_bage as maxValue, then shows and selects them
            // crosswise: the from text and the bar's lower thumb get m_bage, and the to text and
            // the upper thumb get m_tage. Both values must be stored as integer text, or parseInt
            // throws.
            Integer minValue = Integer.parseInt(user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut("m_tage").getValue());
            Integer maxValue = Integer.parseInt(user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut("m_bage").getValue());

            final TextView ageFromTextView = (TextView)groupView.findViewById(R.id.txt_age_from_value);
            final TextView ageToTextView = (TextView)groupView.findViewById(R.id.txt_age_to_value);
            ((TextView)groupView.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(maxValue));
            ((TextView)groupView.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(minValue));

            // A new range bar is built and added on every bind, since the row itself is freshly
            // inflated each time.
            RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(18, 79, LPApplication.getInstance(), R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);

            rangeSeekBar.setMinimumHeight(20);
            RelativeLayout layout = (RelativeLayout)groupView.findViewById(R.id.age_pickers_layout);

            rangeSeekBar.setSelectedMinValue(maxValue);
            rangeSeekBar.setSelectedMaxValue(minValue);
            // tintColor is set as a plain field, so invalidate is needed to redraw the bar with
            // it.
            rangeSeekBar.tintColor = LPApplication.getInstance().getUserTypeColor();
            rangeSeekBar.invalidate();

            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

                    ageFromTextView.setText(String.valueOf(minValue));
                    ageToTextView.setText(String.valueOf(maxValue));

                    // The listener's minValue and maxValue parameters hide the outer ones. Saving
                    // keeps the same crosswise mapping: the bar's upper value goes to m_tage and
                    // its lower value to m_bage. For example, a 25 to 40 selection stores m_tage
                    // 40 and m_bage 25.
                    user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut("m_tage").setValue(String.valueOf(maxValue));
                    user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut("m_bage").setValue(String.valueOf(minValue));

                    //one block is changed
                    user.getBlocksMap().get(profileAttr.parentBlockName).setChanged(true);

                }
            });

            layout.addView(rangeSeekBar);
        }

        if (isMeetGender) {
            //change sex buttons
            ToggleButton male = (ToggleButton) groupView.findViewById(R.id.radio_hunter_type);
            ToggleButton female = (ToggleButton) groupView.findViewById(R.id.radio_romantic_type);

            // m_pol holds the selection as a code: 0 for none, 1 for male only, 2 for female only,
            // 3 for both. An empty value counts as 0, and any other number leaves both buttons as
            // inflated.
            String currentValueString = user.getBlocksMap().get("meet").getAttribut("m_pol").getValue().length() == 0 ? String.valueOf(0) : user.getBlocksMap().get("meet").getAttribut("m_pol").getValue();
            int currentValue = Integer.parseInt(currentValueString);
            switch (currentValue) {
                case 0: {
                    male.setChecked(false);
                    female.setChecked(false);
                    break;
                }
                case 1: {
                    male.setChecked(true);
                    female.setChecked(false);
                    break;
                }
                case 2: {
                    male.setChecked(false);
                    female.setChecked(true);
                    break;
                }
                case 3: {
                    male.setChecked(true);
                    female.setChecked(true);
                }
            }
            // Colors are applied after the checked state is set and before the listeners are
            // attached, so the initial setChecked calls write nothing.
            changeSexButtonState(male, 1);
            changeSexButtonState(female, 2);

            // Either toggle recolors itself, recomputes m_pol from both buttons and marks the meet
            // block changed.
            female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                  @Override
                                                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                      changeSexButtonState(female, 2);
                                                      setMeetGender(user, male, female);
                                                      user.getBlocksMap().get("meet").setChanged(true);
                                                  }
                                              }

            );
            male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    changeSexButtonState(male, 1);
                                                    setMeetGender(user, male, female);
                                                    user.getBlocksMap().get("meet").setChanged(true);
                                                }
                                            }

            );
        }
        return groupView;
    }

    /**
     * Encodes the two toggles as m_pol in the meet block: neither gives 0, both give 3, male only
     * gives 1 and female only gives 2, which is the inverse of the switch in getGroupView. The
     * four branches cover every combination, so exactly one of them runs.
     */
    private void setMeetGender(User user, ToggleButton male, ToggleButton female) {
        if (!male.isChecked() && !female.isChecked()) {
            user.getBlocksMap().get("meet").getAttribut("m_pol").setValue(String.valueOf(0));
        } else if (male.isChecked() && female.isChecked()) {
            user.getBlocksMap().get("meet").getAttribut("m_pol").setValue(String.valueOf(3));
        } else if (male.isChecked() && !female.isChecked()) {
            user.getBlocksMap().get("meet").getAttribut("m_pol").setValue(String.valueOf(1));
        } else if (!male.isChecked() && female.isChecked()) {
            user.getBlocksMap().get("meet").getAttribut("m_pol").setValue(String.valueOf(2));
        }
    }

    //1=male, 2=female
    private void changeSexButtonState(ToggleButton button, int type) {
        // A checked button gets its type color as background, with a white icon and white text. An
        // unchecked one is white, with the type color on its icon and text. Index 0 of
        // getCompoundDrawables is the left drawable.
        Drawable drawable = DrawableCompat.wrap(button.getCompoundDrawables()[0]);
        if (button.isChecked()) {
            button.setBackgroundColor(LPApplication.getInstance().getResources().getColor((type == 1) ? R.color.male_color : R.color.female_color));
            DrawableCompat.setTint(drawable, LPApplication.getInstance().getResources().getColor(android.R.color.white));
            button.setTextColor(LPApplication.getInstance().getResources().getColor(android.R.color.white));
        } else {
            int color = LPApplication.getInstance().getResources().getColor((type == 1) ? R.color.male_color : R.color.female_color);
            button.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.white));
            DrawableCompat.setTint(drawable, color);
            button.setTextColor(color);
        }
        button.invalidate();
    }

    /**
     * Binds one option row, reusing convertView when it is a ViewGroup. Each handled case sets the
     * visibility of the text, checkbox and picker again, because a reused view may still carry
     * another row's state.
     */
    @Override
    public View getChildView(final int grpPos, final int chlPos, boolean isLastChild,
                             View convertView, final ViewGroup parent) {

        final ViewGroup item = getViewGroup(convertView, parent);

        final TextView textView = (TextView) item.findViewById(R.id.text_child);
        final CheckBox box = (CheckBox) item.findViewById(R.id.check_box);
        final ViewGroup viewGroup = (ViewGroup) item.findViewById(R.id.entry_data);
        final NumberPicker numberPicker = (NumberPicker) item.findViewById(R.id.int_picker);

        // Only the last option of a group shows the divider.
        if (isLastChild)
            item.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        else
            item.findViewById(R.id.divider).setVisibility(View.GONE);

        item.setClickable(true);

        // define action for each type of attribure
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cases without a break fall through: DATE and INT run the STRING branch, and
                // OPTION_SINGLE runs the OPTION_SINGLE_GENDER branch. Each branch forwards the tap
                // to a visible checkbox and closes the keyboard. For single-choice rows the
                // checkbox is GONE, so only the keyboard closes.
                switch (mGroups.keySet().toArray(
                        new ProfileAttrAbstract[0])[grpPos].getType()) {
                    case DATE: {
                    }
                    case INT: {
                    }
                    case STRING: {
                        if (box.getVisibility() != View.GONE)
                            box.performClick();
                        LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
                        break;
                    }
                    case OPTION_MULTI: {
                        if (box.getVisibility() != View.GONE)
                            box.performClick();
                        LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
                        break;
                    }
                    case OPTION_SINGLE: {
                    }
                    case OPTION_SINGLE_GENDER: {
                        if (box.getVisibility() != View.GONE) {
                            box.performClick();
                        }
                        LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
                    }
                }
            }
        });
        // A reused row may still carry the single-choice listener from an earlier bind. Clearing
        // it here stops text, date and multi rows from acting on it.
        viewGroup.setOnClickListener(null);
        viewGroup.setClickable(false);
        // Each child shows the first element of its pair, the option label.
        textView.setText((CharSequence) ((Pair) mGroups.values().toArray(new ArrayList[0])[grpPos].get(chlPos)).first);
        switch (mGroups.keySet().toArray(new ProfileAttrAbstract[0])[grpPos].getType()) {
            case STRING: {
                textView.setVisibility(View.VISIBLE);
                box.setVisibility(View.GONE);
                numberPicker.setVisibility(View.GONE);
                break;
            }
            case DATE: {
                box.setVisibility(View.GONE);
                numberPicker.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                break;
            }
            case OPTION_MULTI: {
                box.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                numberPicker.setVisibility(View.GONE);
                // The checkbox mirrors the pair's selected flag, which the click below updates.
                box.setChecked((Boolean) ((Pair) mGroups.values().toArray(new ArrayList[0])[grpPos].get(chlPos)).second);
                box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pair is replaced rather than changed, because Pair fields are final.
                        // The new pair keeps the label and takes the box's new checked state.
                        mGroups.values().toArray(new ArrayList[0])[grpPos].set(
                                chlPos, new Pair<>(((Pair) mGroups.values().toArray(
                                new ArrayList[0])[grpPos].get(chlPos)).first, ((CheckBox) v)
                                .isChecked()));

                        User user = LPApplication.getInstance().getAccountService().getUser();
                        ProfileAttrOptionsMulti profileAttr = (ProfileAttrOptionsMulti) mGroups
                                .keySet().toArray(new ProfileAttrAbstract[0])[grpPos];
                        // save attribute value
                        int value = 0;
                        // Rebuilds the whole value as a bit mask in which each selected option
                        // with key k adds 1 << (k - 1). Example: selected keys 1 and 3 give 1 + 4
                        // = 5. The pair list must follow the order of getFieldsAttr(), one pair
                        // per field.
                        for (int i = 0, l = profileAttr.getFieldsAttr().length; i < l; i++) {
                            if (mGroups.get(profileAttr).get(i).second) {
                                int k = Integer.valueOf(profileAttr.getFieldsAttr()[i].key);
                                value += (1 << Integer.valueOf(k - 1));
                            }
                        }
                        user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut(
                                profileAttr.name).setValue(String.valueOf(value));

                        // save atribute text value textView
                        for (int parentIndex = parent.indexOfChild(item) - 1; parentIndex >= 0; parentIndex--) {
                            TextView textView = (TextView)
                                    (parent.getChildAt(parentIndex)).findViewById(R.id.view_user_profile_attribut_value);
                            if (textView != null) {
                                String value_multy = profileAttr.convertValueToString(user,
                                        user.getBlocksMap().get(profileAttr.parentBlockName).getAttribut(profileAttr.name));
                                if (value_multy == null || value_multy.isEmpty())
                                    value_multy = mContext.getResources().getString(R.string.str_set_value);
                                textView.setText(value_multy);
                                break;
                            }
                        }
                        //one block is changed
                        user.getBlocksMap().get(profileAttr.parentBlockName).setChanged(true);
                    }
                });
                break;
            }
            case OPTION_SINGLE: {
                textView.setVisibility(View.VISIBLE);
                box.setVisibility(View.GONE);
                numberPicker.setVisibility(View.GONE);
                // childValue is 1 for the selected option and 0 otherwise. It is stored as a tag
                // keyed by the view's own id.
                Boolean tmpBool = (Boolean) ((Pair) mGroups.values().toArray(new ArrayList[0])[grpPos].get(chlPos)).second;
                int childValue = tmpBool ? 1 : 0;
                viewGroup.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.white));
                viewGroup.setTag(viewGroup.getId(), new Integer(childValue));
                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All options are cleared, then the tapped one is selected.
                        for (int i = 0, l = mGroups.values().toArray(new ArrayList[0])[grpPos].size(); i < l; i++) {
                            mGroups.values().toArray(new ArrayList[0])[grpPos].set(i, new Pair<>(
                                    ((Pair) mGroups.values().toArray(new ArrayList[0])[grpPos].get(i)).first, false));
                        }
                        // change current element value
                        mGroups.values().toArray(new ArrayList[0])[grpPos].set(chlPos, new Pair<>(((Pair) mGroups.values().toArray(
                                new ArrayList[0])[grpPos].get(chlPos)).first, true));

                        User user = LPApplication.getInstance().getAccountService().getUser();
                        ProfileAttrAbstract profileAttr = mGroups.keySet().toArray(new ProfileAttrAbstract[0])[grpPos];
                        // The stored value is the key of the tapped element. chlPos must index
                        // getElements() in the same order as the pair list, and the key must be
                        // integer text.
                        Integer value = Integer.parseInt(((ProfileAttrOptionSingle) profileAttr).getElements()[chlPos].key);
                        user.getBlocksMap().get(profileAttr.parentBlockName)
                                .getAttribut(profileAttr.name).setValue(String.valueOf(value));

                        // save atribute text value textView
                        for (int parentIndex = parent.indexOfChild(item) - 1; parentIndex >= 0; parentIndex--) {
                            TextView textView = (TextView)
                                    (parent.getChildAt(parentIndex)).findViewById(R.id.view_user_profile_attribut_value);
                            if (textView != null) {
                                textView.setText(profileAttr.convertValueToString(
                                        user, user.getBlocksMap().get(profileAttr.parentBlockName)
                                                .getAttribut(profileAttr.name)));
                                break;
                            }
                        }
                        // After a choice, the registered child views are hidden, so picking an
                        // option also closes the visible options.
                        collapseGroups((ViewGroup) parent);
                        //one block is changed
                        user.getBlocksMap().get(profileAttr.parentBlockName).setChanged(true);
                    }
                });
                break;
            }
            case OPTION_SINGLE_GENDER: {
                textView.setVisibility(View.VISIBLE);
                box.setVisibility(View.GONE);
                numberPicker.setVisibility(View.GONE);
                Boolean tmpBool = (Boolean) ((Pair) mGroups.values().toArray(new ArrayList[0])[grpPos].get(chlPos)).second;
                int childValue = tmpBool ? 1 : 0;
                viewGroup.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.white));
                viewGroup.setTag(viewGroup.getId(), new Integer(childValue));
                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0, l = mGroups.values().toArray(new ArrayList[0])[grpPos].size(); i < l; i++) {
                            mGroups.values().toArray(new ArrayList[0])[grpPos].set(i, new Pair<>(
                                    ((Pair) mGroups.values().toArray(new ArrayList[0])[grpPos].get(i)).first, false));
                        }
                        // change current element value
                        mGroups.values().toArray(new ArrayList[0])[grpPos].set(chlPos, new Pair<>(((Pair) mGroups.values().toArray(
                                new ArrayList[0])[grpPos].get(chlPos)).first, true));

                        User user = LPApplication.getInstance().getAccountService().getUser();
                        ProfileAttrOptionSingleGender profileAttr = (ProfileAttrOptionSingleGender) mGroups.keySet().toArray(new ProfileAttrAbstract[0])[grpPos];

                        Integer value = 0;
                        // The option keys depend on the user's sex: sexId 1 uses getFieldsM(), and
                        // any other value uses getFieldsW(). The tapped position indexes whichever
                        // array is chosen.
                        if(user.sexId == 1)
                            value = Integer.parseInt(profileAttr.getFieldsM()[chlPos].key);
                        else
                            value = Integer.parseInt(profileAttr.getFieldsW()[chlPos].key);
                        user.getBlocksMap().get(profileAttr.parentBlockName)
                                .getAttribut(profileAttr.name).setValue(String.valueOf(value));

                        // save atribute text value textView
                        for (int parentIndex = parent.indexOfChild(item) - 1; parentIndex >= 0; parentIndex--) {
                            TextView textView = (TextView)
                                    (parent.getChildAt(parentIndex)).findViewById(R.id.view_user_profile_attribut_value);
                            if (textView != null) {
                                textView.setText(profileAttr.convertValueToString(
                                        user, user.getBlocksMap().get(profileAttr.parentBlockName)
                                                .getAttribut(profileAttr.name)));
                                break;
                            }
                        }
                        collapseGroups((ViewGroup) parent);
                        //one block is changed
                        user.getBlocksMap().get(profileAttr.parentBlockName).setChanged(true);
                    }
                });
                break;
            }
        }
        return item;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Any ViewGroup passed as convertView is reused as it is. Otherwise the child layout is
     * inflated without a parent, so its root layout params are not applied.
     */
    public ViewGroup getViewGroup(View convertView, ViewGroup parent) {
        if (convertView instanceof ViewGroup) {
            return (ViewGroup) convertView;
        }
        final ViewGroup item = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_expandable_list_child, null);
        return item;
    }

    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean shown, int height) {
        // A shown event records the height and passes it to LPApplication only when it differs
        // from the stored height and exceeds a fifth of the screen height. Example: on a 1920
        // pixel screen the limit is 384, so 300 is ignored and 800 is stored.
        if(shown ) {
            currentSoftKeyboardHeight = height;
            if (LPApplication.getInstance().getCurrentKeyboardHeight() != currentSoftKeyboardHeight) {
                int maxViewHeight = mContext.getResources().getDisplayMetrics().heightPixels / 5;
                if(currentSoftKeyboardHeight > maxViewHeight )
                    LPApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
            }
        }
        // Only a change from visible to hidden asks the fragment to hide its input and rebuilds
        // all rows. The state is updated last, so this test sees the previous value.
        if(!shown && isSoftKeyboardVisible != shown){
            parentFragment.hideInput();
            thisAdapter.notifyDataSetChanged();
        }
        isSoftKeyboardVisible = shown;
    }

    // Hack NumberPicker color
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Finds the picker's EditText child, then reads the private mSelectorWheelPaint field by
        // reflection to color the wheel as well as the input text. getDeclaredField looks only at
        // the runtime class, so a subclass or a platform without that field throws; the error is
        // ignored and the loop goes on. The result is true after the first success and false
        // otherwise.
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Hides each registered view that is currently a child of parent at index 1 or more and resets
     * the arrow on the row just above it. A view not in parent gives indexOfChild -1 and so index
     * -2, which is skipped. Only the views change here; the list's own expanded state is left as
     * it is.
     */
    public void collapseGroups(ViewGroup parent){
        for(View v : childViews) {
            int index = parent.indexOfChild(v) - 1;
            if(index>=0) {
                View groupView = parent.getChildAt(index);
                ImageView indicatorView = (ImageView) groupView.findViewById(R.id.group_indicator);
                if (indicatorView != null)
                    indicatorView.setImageResource(R.drawable.img_group_indicator);
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a view for collapseGroups; the list keeps every view added to it.
     */
    public void addChildView(View v) {
        childViews.add(v);
    }

}
