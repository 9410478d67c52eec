/*
 * Builds the settings screen shown inside UserHomeActivity and wires each row to its action: the
 * video-call switch, the notification and blocked-user screens, a support email, two agreement
 * links, logout and account deletion. The video-call choice is kept in the private "data"
 * preferences under "videocall_allowed". It is written there first and then sent to the server by
 * changeViedoCallStatus, which writes the old value back and flips the switch if the request
 * fails. Logout and deletion both end in the activity's shared logoutTask, which is started only
 * while it is still pending. Whenever the screen resumes or is returned to by back, setupActionBar
 * restyles the activity's toolbar, frame padding and bottom menu for this screen.
 */
package ru.zendavex.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class ProfileSettingsFragment extends BaseFragment 
{
	/**
	 * The host activity, captured once when the view is created.
	 */
	private FragmentActivity mActivity;
	/**
	 * Kept as a field so the failure path in changeViedoCallStatus can move the switch after the
	 * async request returns.
	 */
	private SwitchCompat toggleVideocall;
	/**
	 * Set only while changeViedoCallStatus reverts the switch, so the change listener ignores that
	 * programmatic flip and does not send another request or open the dialog.
	 */
	private boolean revertingVideocall;

	@Override
	public View onCreateView(final LayoutInflater inflater, 
			final ViewGroup container,
			final Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the layout's root layout params are not applied from a
		// container.
		root = inflater.inflate(R.layout.fragment_edit_profile, null);  
		
		mActivity = getActivity();		
		
		// A tap on empty space takes focus from whatever view held it.
		root.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.clearFocus();				
			}
		});
		
		// The activity keeps a static reference to the current screen's root, and the menu
		// indicator is rebuilt against it.
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();
		
		final SharedPreferences mPreference = LPApplication.getInstance().
				getSharedPreferences("data", 
				Context.MODE_PRIVATE);
		
		toggleVideocall = (SwitchCompat)root.findViewById(R.id.toggle_videocall);
		// With no stored value the switch starts on, because the default is true.
		toggleVideocall.setChecked(mPreference.getBoolean("videocall_allowed", true));
		toggleVideocall.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Returns early for the revert done in changeViedoCallStatus, so a failed request
				// does not trigger a second request.
				if (revertingVideocall)
					return;
				// Turning the switch on takes effect at once; turning it off needs the user to
				// confirm in a dialog first.
				if (isChecked)
				{						
					SharedPreferences.Editor editor = mPreference.edit();
					// The switch is already on here, so this always stores true. It is saved
					// before the server call, and it is rolled back if that call fails.
					editor.putBoolean("videocall_allowed", toggleVideocall.isChecked());
					editor.commit();
					
					changeViedoCallStatus("agree");
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.CustomDialogStyle);
					builder
						.setTitle(R.string.str_videocall_turn_off_title)
						.setMessage(R.string.str_videocall_turn_off_message)
						.setCancelable(true)
						.setPositiveButton(R.string.str_videocall_turn_off, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{									
								SharedPreferences.Editor editor = mPreference.edit();
								// The switch is already off in this branch, so this stores false
								// before the "taboo" request is sent.
								editor.putBoolean("videocall_allowed", toggleVideocall.isChecked());
								editor.commit();
								
								changeViedoCallStatus("taboo");
								
								dialog.dismiss();
							}
						})											
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						})
						.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							// The dialog is cancelable, so this runs after either button and also
							// after back or an outside tap. After a confirm the stored value is
							// already false and the switch stays off. After a cancel the stored
							// value is still true and the switch returns to on.
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// Restore the switch to the stored value if the dialog was cancelled
								toggleVideocall.setChecked(mPreference.getBoolean("videocall_allowed", true));
								
							}
						});
						
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		root.findViewById(R.id.btn_show_notification_settings).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				UserHomeActivity.addFragment(new NotificationSettingsFragment(), NotificationSettingsFragment.class.getCanonicalName(), false);				
			} 
		});

		root.findViewById(R.id.write_to_support).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				// The login is used twice, in the subject and in the diagnostic block of the body.
				String login = LPApplication.getInstance().getAccountService().getUser().login;
				String text;
				String OS_VERSION = "Os version:" + "Android " + Build.VERSION.RELEASE + "\n";
				String APP_NAME = "App name:" + LPApplication.getInstance().getString(R.string.app_name) + "\n";
				String USER_LOGIN = "Login:" + login + "\n";
				String LOCALE = "Locale:" + LPApplication.currentLocale.toString() + "\n";
				String APP_VERSION = "App version:" + LPApplication.APP_VERSION + "\n";
				String DEVICE_BRAND = "Device brand:" + Build.BRAND + "\n";
				String DEVICE_MODEL = "Device model:" + Build.MODEL + "\n";
				
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
		        intent.setData(Uri.parse("mailto:" 
		        	+ LPApplication.getInstance().getString(R.string.str_write_to_support_email)));
		        intent.putExtra(Intent.EXTRA_SUBJECT, 
		        	LPApplication.getInstance().getString(R.string.str_write_to_support_subject, 
		        		login, LPApplication.getInstance().getString(R.string.app_name)));
		        
		        // The body starts with blank lines above a separator, so the user writes above the
		        // device and account details.
		        text = "\n\n\n------------------------------------------\n" + 
        				OS_VERSION +
        				APP_NAME + 
        				USER_LOGIN + 
        				LOCALE +
        				APP_VERSION +
        				DEVICE_BRAND + 
        				DEVICE_MODEL;
		        
		        intent.putExtra(Intent.EXTRA_TEXT, text); 
		        
		        UserHomeActivity.getInstance().startActivity(Intent.createChooser(intent, 
		        		LPApplication.getInstance().getString(R.string.str_write_to_support_title)));
			}
		});
				
		root.findViewById(R.id.show_user_agreement).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(LPApplication.getInstance().getString(R.string.str_user_agreement_link)));
				UserHomeActivity.getInstance().startActivity(intent);
			}
		});

		root.findViewById(R.id.show_user_confidential_agreement).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(LPApplication.getInstance().getString(R.string.str_user_confidential_agreement_link)));
				UserHomeActivity.getInstance().startActivity(intent);
			}
		});
		
		root.findViewById(R.id.blocked_user).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
			    UserHomeActivity.addFragment(new BlockedUserFragment(), BlockedUserFragment.class.getCanonicalName(), false);
			}
		});		
		
		root.findViewById(R.id.user_logout).setOnClickListener(new View.OnClickListener()
		{
					
					@Override
					public void onClick(View v)
					{
						// Not cancelable, so only Yes or No closes this dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
						builder
							.setMessage(R.string.str_really_exit)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();	
							        
									// An AsyncTask can be executed only once, so the shared logout
									// task is started only while it is still PENDING. A second
									// confirm while it is running, or after it has finished, does
									// nothing.
									if (UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING &&
										UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) 
										UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
								}
							})
							.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});
							
						AlertDialog alert = builder.create();
						alert.show();
					}
		});
		
		root.findViewById(R.id.user_delete).setOnClickListener(new View.OnClickListener()
		{
					
					@Override
					public void onClick(View v)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
						builder
							.setMessage(R.string.str_delete_account_warning)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
									
						        	// Deletion runs as a background task. The pre-step stops
						        	// network traffic and fades the screen. The background step
						        	// wipes local state and calls the delete API. The post-step
						        	// reports the result and hands off to logout.
						        	new LPAsyncTask<Void, Void, LPResponse>(getActivity())
						        	{
						        		@Override
						        		protected void onPreExecute()
						        		{
						        			setCancelable(false);
						        			super.onPreExecute();
						        			
						        			// Pending account requests are cancelled before the
						        			// delete request is sent, so they do not finish
						        			// against an account that is being removed.
						        			LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
						        			
						        			Log.e("TEST", "Account DELETE is is STARTED");
						        			
						        			// The fade runs on the UI thread and only if the
						        			// activity's frame exists. The action bar hides when
						        			// the fade starts, and the frame is made fully
						        			// transparent when it ends, so it stays hidden.
						        			ProfileSettingsFragment.this.getActivity().runOnUiThread(new Runnable()
						        			{
										 		@Override
										 		public void run()
										 		{
													if (UserHomeActivity.getInstance().frame != null)
													{
														Animation animation = AnimationUtils.loadAnimation(
																UserHomeActivity.getInstance().getBaseContext(), R.anim.fadein);
														// The fadein animation is stretched to 1500 ms for
														// this transition.
														animation.setDuration(1500);
														animation.setAnimationListener(new Animation.AnimationListener() 
														{
															@Override
															public void onAnimationStart(Animation animation) 
															{
																if (UserHomeActivity.getInstance().getActionBar() != null)
																	UserHomeActivity.getInstance().getActionBar().hide();
															}
																  
															@Override
															public void onAnimationRepeat(Animation animation) {}
																  
															@Override
															public void onAnimationEnd(Animation animation) 
															{
																if (UserHomeActivity.getInstance().frame != null)
															    	UserHomeActivity.getInstance().frame.setAlpha(0);
															}
														});
															 
														UserHomeActivity.getInstance().frame.startAnimation(animation);
													}
										 		}
						        			});
						        		}
						        		
							     		@SuppressWarnings("deprecation")
										 @Override
							     		protected LPResponse doInBackground(Void... params)
							     		{
							     			LPApplication.getInstance().setApplicationStatus(1);
							     			
							     			// Pending notifications and the local database and
							     			// maps are cleared before the server call, so they are
							     			// gone whatever the server replies.
							     			NotificationManager notificationManager = 
							     				  (NotificationManager)UserHomeActivity.getInstance().
							     				  getSystemService(Context.NOTIFICATION_SERVICE);
							     			notificationManager.cancelAll();
							     			LPApplication.clearDBandMaps();
							     			
							     			return LPApplication.getInstance().getAccountService().deleteAccount(); // Delete Account API Request
							     		}
							     		
							     		// Logout follows whether or not the deletion succeeded,
							     		// as the local data is gone already. A failure is shown.
							     		@Override
							     		protected void onPostExecute(LPResponse result)
							     		{
						     				super.onPostExecute(result);
						     				// On failure, the server's error text is shown as a
						     				// long toast.
						     				if (!result.ok)
						     					LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
						     				
						     				// The billing readiness flags are reset so that a
						     				// later session has to prepare billing again.
						     				LPApplication.isGoogleVendingReady = false;
						     				LPApplication.isSKUSubsDetailsReady = false;
						     				
									    	if (UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING &&
									    		UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) 
									    	{
										    	// The remembered logins are cleared only when this
										    	// code starts the logout. If logout is already
										    	// running or finished, they are left as they are.
										    	Settings.setLastUserLogin("");
										    	Settings.setLastUserLogin2("");
										    	
									    		UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
									    	}
							     		}
							     	}.executeInThreadPool();
								}
							})
							.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									dialog.cancel();
								}
							});
							
						AlertDialog alert = builder.create();
						alert.show();
					}
		});
		
		TextView versionString = (TextView)root.findViewById(R.id.version_string);
		// Fills the app version into the versionString format resource.
		versionString.setText(String.format(LPApplication.getInstance().getResources().getString(
				R.string.versionString), LPApplication.APP_VERSION));
		
		LPApplication.sendGoogleAnalyticsScreenView("edit_settings");
		
		return root;
	}
	
	/**
	 * Sends "agree" or "taboo" for the current user, with the uid converted to a string. Nothing
	 * is changed locally on success, because the caller has already stored the new value.
	 */
	private void changeViedoCallStatus(final String status)
	{
		final User user = LPApplication.getInstance().getAccountService().getUser();

		// Created with a null argument, unlike the deletion task, which passes the activity.
		new LPAsyncTask<Object, Void, LPResponse>(null) 
		{									
			@Override
			protected LPResponse doInBackground(Object... params) 
			{									
				return LPApplication.getInstance().getAccountService().changeVideoCallStatus(
						status, user.login, user.uid + "");									
			}
			
			@Override
			protected void onPostExecute(LPResponse result)
			{
				super.onPostExecute(result);
				
				if (!result.ok)
				{
					// Restores the value that was in place before the request. For example, a
					// failed "agree" gives allowed = false, so the stored value and the switch go
					// back to off. A failed "taboo" gives true.
					boolean allowed = !status.equals("agree");
					SharedPreferences.Editor editor = LPApplication.getInstance().
							getSharedPreferences("data", Context.MODE_PRIVATE).edit();
					editor.putBoolean("videocall_allowed", allowed);
					editor.commit();
					// The guard is set around setChecked because setChecked calls the change
					// listener synchronously, and the guard makes that call return at once.
					revertingVideocall = true;
					toggleVideocall.setChecked(allowed);
					revertingVideocall = false;
					if (status.equals("agree"))
					{					
					}
				}
			}

		}.executeInThreadPool();
	}
	
    public View getRoot() 
    {
        return root;
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{		
	    super.onSaveInstanceState(outState);
	}	
    
	/**
	 * Restyles the shared activity chrome for this screen: a back arrow with a title, a white
	 * action bar, the custom toolbar hidden, and the bottom menu hidden.
	 */
	private void setupActionBar()
	{
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		// The top padding keeps content below the action bar. From API 19 on it also clears the
		// status bar. For example, a 56 px action bar plus a 24 px status bar gives 80 px of
		// padding.
		UserHomeActivity.getInstance().frame.setPadding(0, 
				LPApplication.getInstance().getActionBarHeight() +
				((Build.VERSION.SDK_INT >= 19) ? 
						LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0),
				0, 0);
		
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				    					    		
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
		LPApplication.getInstance().switchTitleBar(getActivity(), false);
				    		
		if (UserHomeActivity.getInstance().bottomMenuView != null)
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
				    		
		UserHomeActivity.getInstance().getSupportActionBar().show();			
		// Asks the activity to rebuild its options menu for this screen.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public String getActionBarTitle() 
	{	
		// getString needs an attached context, so a detached fragment returns null instead.
		if (getActivity() != null) 
			return getString(R.string.str_settings);
		
		return null;
	}
	
	@Override
	public void onBackEvent()
	{
		// Coming back to this screen from a child screen, such as notification settings, restores
		// this screen's action bar setup.
		setupActionBar();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		setupActionBar();
	}
    
    @Override
    public void cleanUp() {}
    
}
