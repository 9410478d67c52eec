/*
 * Holds another user's profile and chat state as a row of the other_user table and fills it from
 * server JSON. updateUserData runs the parent's parsing first and, only if that succeeds, copies
 * presence, like, message, block, call and fake-account fields. saveUser then writes this row and
 * calls the parent's save. The other methods derive display values from these fields: chat
 * permission, an online-status icon and coloured presence text. Fields without @Column, such as
 * newmessage and the block fields, live only in memory.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.chance.dating.R;

import java.util.Date;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

@Table(id = "_id", name = "other_user" )
public class OtherUser extends AbstractUser implements Comparable<OtherUser>{

    public static final int LIKE_MAYBE = 3;
    public static final int LIKE_NO = 2;
    public static final int LIKE_UNKNOW = 0;
    public static final int LIKE_YES = 1;
    /**
     * fakeType set by updateUserData when the JSON has a "winked" key; other fake types come from
     * the "fake" value.
     */
    public static final int WINKED_USER_TYPE = -1000;

    @Column( name = "online" )
    public boolean online;

    /**
     * Integer deletion flag from the JSON. isDeleted() treats only the value 1 as deleted, and
     * this is separate from the boolean isDeleted column.
     */
    @Column( name = "deleted" )
    public int deleted;

    @Column( name = "ownLike" )
    public int ownLike = 0;

    @Column( name = "usrLike" )
    public int usrLike = 0;
    @Column( name = "lastMessage" )
    public String lastMessage = "";
    @Column( name = "lastMessageTime" )
    public long lastMessageTime = 0;
    @Column( name = "isBlocked" )
    public boolean isBlocked;
    @Column( name = "isDeleted" )
    public boolean isDeleted;
    @Column( name = "isFavourite" )
    public boolean isFavourite;
    /**
     * Not a column, so it starts at 0 again after a reload; compareTo orders users by it.
     */
    public int newmessage = 0;
    @Column( name = "photoNum" )
    public int photoNum = 0;
    public String blockMsg = null;
    /**
     * A blockCode of 0 or 5 lets chatIsAllow return true; other codes block chat unless the likes
     * are mutual.
     */
    public int blockCode = 0;

    @Column( name = "inMessageCount" )
    public int inMessageCount = 0;

    @Column( name = "outMessageCount" )
    public int outMessageCount = 0;

    @Column( name = "folderID" )
    public int folderID = 0;

    @Column( name = "is_call_offer" )
    public int isCallOffer;

    @Column( name = "is_allow_video_call" )
    public int isAllowVideoCall;

    @Column( name = "is_disable_income_call" )
    public int isDisableIncomeCall;

    @Column( name = "is_video_call" )
    public int isVideoCall;

    @Column( name = "isAnonymousUser" )
	public boolean isAnonymousUser = false;

    @Column( name = "customStringAttribute" )
    public String customStringAttribute = null;

    @Column(name = "isFakeUser")
    public boolean isFakeUser = false;

    @Column(name = "fakeType")
    public int fakeType = 0;

    @Column( name = "adSupported" )
    public boolean adSupported = false;

    @Column( name = "track" )
    public String track = null;

    @Column( name = "familiar" )
    public int familiar = 0;

    @Column( name = "lastMessageType" )
    public int lastMessageType;

    public boolean profilePreloaded = false;

	@Override
	public synchronized void saveUser() {
		this.save();
		super.saveUser();
	}

    @Override
    public LPResponse updateUserData(JSONObject jData )
    {
    	LPResponse resp = super.updateUserData(jData);
		// A failed parent parse returns its response unchanged and leaves this object's fields as
		// they were.
		if ( ! resp.ok )
			return resp;

		this.distance = jData.optLong("distance", -1);
		this.deleted = jData.optInt( "deleted", 0 );
		// a user without "lastvisit" is online now
		boolean onlineNow = ! jData.has( "lastvisit" );
		this.online = onlineNow;

		// lastvisit is replaced only when present, so an online user keeps the previous value.
		if ( ! onlineNow ) {
			this.lastvisit = jData.optLong("lastvisit", 0);
		}

		this.ownLike = jData.optInt("own_like", 0);
		this.usrLike = jData.optInt("usr_like", 0);
		this.newmessage = jData.optInt("newmess", 0);
		this.photoNum = jData.optInt("photo", 0);
        // Without a "message" object, the last message text, time and type keep their earlier
        // values.
        if ( jData.optJSONObject("message") != null ) {
            this.lastMessage = jData.optJSONObject("message").optString( "msg" );
            this.lastMessageTime = jData.optJSONObject("message").optLong( "time", 0 );
            this.lastMessageType = jData.optJSONObject("message").optInt( "type", 0 );

        }
		this.inMessageCount = jData.optInt("inmess", 0 );
		this.outMessageCount = jData.optInt("outmess", 0 );
		this.folderID = jData.optInt("fid", 0 );

		this.isCallOffer = jData.optInt("is_call_offer", 0 );
		this.isAllowVideoCall = jData.optInt("is_allow_video_call", 0 );
		this.isDisableIncomeCall = jData.optInt("is_disable_income_call", 0 );
		this.isVideoCall = jData.optInt("is_video_call", 0 );

		// Block fields change only when their keys are present, so an update without them keeps
		// the earlier values.
		if ( jData.has("block_msg") ) {
			this.blockMsg = jData.optString("block_msg", null);
		}
		if ( jData.has("block_code") ) {
			this.blockCode = jData.optInt("block_code", 0);
		}

		// Any "winked" key, whatever its value, gives WINKED_USER_TYPE; otherwise the "fake"
		// number is used, so {"fake":3} gives fakeType 3. An update that is not fake leaves
		// fakeType unchanged.
		if ( (jData.has( "fake" ) && jData.optInt( "fake", 0 ) != 0) || (jData.has( "winked" ) && jData.optInt( "winked", 0 ) != 0) ) {
			this.isFakeUser = true;
			if ( jData.has( "winked" ) ) {
				this.fakeType = WINKED_USER_TYPE;
			}
			else {
				this.fakeType = jData.optInt( "fake", 0 );
			}
		}
		else {
			this.isFakeUser = false;
		}

		this.track = jData.optString("subs_track", null);

		this.familiar = jData.optInt("familiar", 0);

		// The current value is the default, so a missing key keeps it. Only 1 means true, so
		// "anonim":2 gives false; "favor" follows the same rule.
		this.isAnonymousUser = (jData.optInt("anonim", isAnonymousUser ? 1 : 0) == 1);

		this.streamFavorite = (jData.optInt("favor", streamFavorite ? 1 : 0) == 1);

    	return resp;
    }
    
    public boolean isDeleted()
    {
        return (this.deleted==1);
    }
    
    public boolean isLike()
    {
    	return this.ownLike == OtherUser.LIKE_YES;
    }
    
    public boolean isFav()
    {
    	return this.isFavourite;
    }
    
    public boolean isBlocked()
    {
        return this.isBlocked;
    }

    /**
     * When the MSG_RESTRICTION_IS_ACTIVE flag is false, chat is always allowed. Otherwise a mutual
     * LIKE_YES allows it, and failing that only block codes 0 and 5 do.
     */
    public boolean chatIsAllow()
    {
    	if ( ! LPApplication.getInstance().getResources().getBoolean( R.bool.MSG_RESTRICTION_IS_ACTIVE ) ) {
    		return true;
    	}
        if ( this.ownLike == OtherUser.LIKE_YES && this.usrLike == OtherUser.LIKE_YES ) {
            return true;
        }
		return this.blockCode == 0 || this.blockCode == 5;
    }

    /**
     * currentAppClientId 0, 1 and 2 select the web, iOS and Android icons, and any other id
     * returns the web offline icon. The white variant is the online icon whatever the online flag
     * says.
     */
    public int getUserOnlineStatusResId( boolean isWhite ) {
        int resId = R.drawable.client_web_offline;
        switch ( this.currentAppClientId ) {
            case 0:
                if ( isWhite ) {
                    resId = R.drawable.client_web_online_white;
                }
                else {
                    resId = this.online ? R.drawable.client_web_online : R.drawable.client_web_offline;
                }
                break;
            case 1:
                if ( isWhite ) {
                    resId = R.drawable.client_ios_online_white;
                }
                else {
                    resId = this.online ? R.drawable.client_ios_online : R.drawable.client_ios_offline;
                }
                break;
            case 2:
                if ( isWhite ) {
                    resId = R.drawable.client_android_online_white;
                }
                else {
                    resId = this.online ? R.drawable.client_android_online : R.drawable.client_android_offline;
                }
                break;
        }
        return resId;
    }

    /**
     * Deleted wins over online: a deleted user gets gray text even when online, an online user
     * gets green text, and anyone else gets a last-seen line.
     */
    public static Spanned getPresenceText( OtherUser u ) {
        Context ctx = LPApplication.getInstance();
        Resources res = ctx.getResources();

        int mainTextId;
        if ( u.isDeleted() ) {
            mainTextId = R.string.str_otheruser_deleted;
        }
        else if ( u.online ) {
            mainTextId = R.string.str_otheruser_online;
        }
        else {
            mainTextId = R.string.str_empty_string;
        }

        SpannedString mainText = new SpannedString( res.getString( mainTextId ) );

        SpannableStringBuilder hybridTextBuilder = new SpannableStringBuilder();

        if ( u.online && ! u.isDeleted() ) {
            hybridTextBuilder.append( mainText.toString() );
            hybridTextBuilder.setSpan( new ForegroundColorSpan( res.getColor( R.color.green ) ), 0, hybridTextBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if ( u.isDeleted() ) {
            hybridTextBuilder.append( mainText.toString() );
            hybridTextBuilder.setSpan( new ForegroundColorSpan( res.getColor( R.color.divider_gray ) ), 0, hybridTextBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else {
            // lastvisit is multiplied by 1000, so it is treated as seconds and turned into the
            // milliseconds Date expects. Date and time use the device's locale formats.
            Date d = new Date( u.lastvisit * 1000 );

            String dateStr = DateFormat.getDateFormat( ctx ).format( d );
            String timeStr = DateFormat.getTimeFormat( ctx ).format( d );

            // The he or she wording depends on whether sexId is 1, is filled with the date and
            // time, and is then parsed as HTML. This branch returns directly, with no colour span.
            SpannedString presence = new SpannedString( Html.fromHtml( mainText + " " + String.format( res.getString( u.sexId == 1 ?
                    R.string.str_he_was :
                    R.string.str_she_was ), dateStr, timeStr ) ) );

            return presence;
        }
        return hybridTextBuilder;
    }

    @Override
	public int compareTo(OtherUser another)
	{
		// Sorts in ascending order by newmessage, so a user with 2 new messages comes before one
		// with 5.
		return this.newmessage-another.newmessage;
	}
}
