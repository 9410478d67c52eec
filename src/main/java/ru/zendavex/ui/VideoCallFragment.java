/*
 * Runs one-to-one video calls inside a fragment, for both the outgoing and the incoming side.
 * Permissions are checked first. Then a server request returns channel names, a key, a stream host
 * and ICE servers, and the fragment opens a signalling WebSocket that performs translationInit,
 * then register. After that the incoming side sends its offer in a "call" message, and the
 * outgoing side answers a relayed INCOMING_CALL with an incomingCallResponse. SDP and ICE messages
 * are fed to a PeerConnectionClient through the RTCClient, SignalingEvents and
 * PeerConnectionEvents callbacks, each posted to the main looper. Ending a call always funnels
 * into stopBroadcasting, which is guarded by alreadyStopped, and releaseResources, which restores
 * the audio mode and stops the ring.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.chance.dating.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.nhancv.webrtcpeer.rtc_comm.ws.BaseSocketCallback;
import com.nhancv.webrtcpeer.rtc_comm.ws.DefaultSocketService;
import com.nhancv.webrtcpeer.rtc_comm.ws.SocketService;
import com.nhancv.webrtcpeer.rtc_peer.PeerConnectionClient;
import com.nhancv.webrtcpeer.rtc_peer.RTCClient;
import com.nhancv.webrtcpeer.rtc_peer.SignalingEvents;
import com.nhancv.webrtcpeer.rtc_peer.SignalingParameters;
import com.nhancv.webrtcpeer.rtc_peer.config.DefaultConfig;
import com.nhancv.webrtcpeer.rtc_plugins.ProxyRenderer;
import com.nhancv.webrtcpeer.rtc_plugins.RTCAudioManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import dramedex.CandidateModel;
import dramedex.response.IdResponse;
import dramedex.response.ServerResponse;
import dramedex.response.TypeResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

import ru.zendavex.app.CallNotificationService;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.bus.NewVideoCallEvent;
import ru.zendavex.data.IceServer;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.VideoCallData;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.LPAsyncTask;

/**
 * A single fragment instance holds the whole call state. Socket threads, WebRTC threads and the
 * Timer thread all hand work back to the main looper before touching views or peer objects.
 */
public class VideoCallFragment extends BaseFragment implements RTCClient, SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents {

    private OtherUser answererUser;
    /**
     * Read from the arguments in onCreate. The recall button sets it to false, so a recalled call
     * always runs as the outgoing side.
     */
    private boolean isIncoming = false;
    /**
     * Used only when isIncoming is true; in that case onViewCreated accepts the call at once
     * instead of showing the incoming buttons.
     */
    private boolean autoAnswer = false;

    /**
     * WebSocket address from the server reply, passed to connectToSocket. It stays empty until
     * onVideoCallDataReceived runs.
     */
    public String STREAM_HOST = "";

    private SurfaceViewRenderer vGLSurfaceViewCallFull;
    private SurfaceViewRenderer vGLSurfaceViewCallPip;

    /**
     * Rebuilt by setupVideoData from each server reply, then handed to SignalingParameters in
     * startCall, so the peer connection uses whatever the last reply listed.
     */
    List<PeerConnection.IceServer> iceServerList = new LinkedList<>();

    private View startBtn;
    private View endCall;
    private View recallBtn;
    private View closeBtn;
    private View cancelCall;
    private View goChatBtn;
    private TextView callInfo;
    private TextView callingInfo;
    private View userInfoLayout;
    private ImageView userAvatar;
    private ImageView cameraState;
    private ImageView audioState;
    private ImageView speakerState;
    private TextView userName;
    private View callInfoLayout;
    private ImageView userCallAvatar;
    private TextView callUserName;
    MediaPlayer callMediaPlayer = new MediaPlayer();
    private View recallLayout;

    private PreviewView previewFinderView;
    private View previewLayout;
    private View buttonLayout;

    /**
     * Seconds shown on the call clock. It is formatted before it is incremented, so the first tick
     * shows 00:00.
     */
    private int broadcastTimeInSeconds = 0;
    private int durationAfterRestart = 0;
    private View switchCameraBtn;
    TimerTask timerTask;
    /**
     * Set from the ringer mode in setupAudioManager. playRing checks this and canVibrate before
     * touching the player or the vibrator.
     */
    private boolean canPlaySound = true;
    private boolean canVibrate = true;
    private View muteInfo;
    private View errorLayout;
    private View incomingButtonLayout;
    Gson gson = new Gson();

    /**
     * Both flags are set together by stopBroadcasting and reset only by the recall button. The
     * timer task stops itself when either is true.
     */
    public boolean streamIsClosed = false;
    /**
     * Makes stopBroadcasting run once per call, so the "close" request and exit() are not repeated
     * when several teardown paths fire.
     */
    public boolean alreadyStopped = false;

    /**
     * Set when the offer is sent (incoming side) or when INCOMING_CALL arrives (outgoing side). It
     * blocks a second answer() and stops the 30-second unanswered timeout.
     */
    public boolean isCallStarted = false;
    /**
     * True while a permission dialog is up, so that onPause, which the dialog triggers, does not
     * stop the ring.
     */
    private boolean permissionsRequestedInProgress = false;
    /**
     * Carries the unanswered-call timeout. releaseResources clears it and sets it to null, and
     * handleUnansweredCall skips a null handler, so recall must create a new one.
     */
    private Handler unansweredHandler = new Handler();

    /**
     * Packs the remote user and both flags into the arguments bundle; onCreate reads them back
     * under the same keys.
     */
    public static VideoCallFragment getInstance(OtherUser answererUser, boolean isIncoming, boolean autoAnswer) {
        Bundle args = new Bundle();
        args.putSerializable("user", answererUser);
    	args.putBoolean("isIncoming", isIncoming);
		args.putBoolean("autoAnswer", autoAnswer);
        VideoCallFragment fragment = new VideoCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        answererUser = (OtherUser) getArguments().getSerializable("user");
    	// If the key is absent, the fragment defaults to the incoming side.
    	isIncoming = getArguments().getBoolean("isIncoming", true);
        autoAnswer = getArguments().getBoolean("autoAnswer", false);
        // With null data this only sets cRole. It must run before setupAudioManager, because
        // isCallStarter reads cRole there to choose ring and vibration rules.
        setupVideoData(null);
    	setupPeer();

        socketService = new DefaultSocketService(LPApplication.getInstance());

        // Records the current audio mode for releaseResources to restore, and reads the ringer
        // mode.
        setupAudioManager();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call only happens while root is unset, but the layout is inflated fresh on
        // every call, replacing any earlier root.
        if (root == null) {
            super.onCreateView(inflater, container, savedInstanceState);
        }
        root = inflater.inflate(R.layout.fragment_video_call, null);
        userCallAvatar = (ImageView) root.findViewById(R.id.user_call_avatar);
        userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
        cameraState = (ImageView) root.findViewById(R.id.camera_state);
        audioState = (ImageView) root.findViewById(R.id.audio_state);
        speakerState = (ImageView) root.findViewById(R.id.speakerState);
        userName = (TextView) root.findViewById(R.id.user_name);
        callingInfo = (TextView) root.findViewById(R.id.calling_info);
        callUserName = (TextView) root.findViewById(R.id.call_user_name);
        callInfo = (TextView) root.findViewById(R.id.call_info);
        closeBtn = root.findViewById(R.id.close_btn);
        endCall = root.findViewById(R.id.end_call);
        startBtn = root.findViewById(R.id.start_call);
        cancelCall = root.findViewById(R.id.cancel_call);
        recallBtn = root.findViewById(R.id.recall);
        muteInfo = root.findViewById(R.id.mute_info);
        goChatBtn = root.findViewById(R.id.go_to_chat);
        switchCameraBtn = root.findViewById(R.id.switch_camera_btn);

        previewFinderView = root.findViewById(R.id.previewFinder);
        previewLayout = root.findViewById(R.id.previewLayout);
        buttonLayout = root.findViewById(R.id.buttonLayout);
        incomingButtonLayout = root.findViewById(R.id.incomingButtonLayout);
        userInfoLayout = root.findViewById(R.id.user_info_layout);
        callInfoLayout = root.findViewById(R.id.call_info_layout);
        errorLayout = root.findViewById(R.id.no_connection);
        recallLayout = root.findViewById(R.id.recallButtonLayout);

        // Before a peer connection exists, the button sets cameraInd to 1, so createVideoCapturer
        // later picks a back-facing camera. The CameraX preview still asks for the front lens.
        root.findViewById(R.id.switch_camera_btn).setOnClickListener(v -> {
            if(peerConnectionClient != null) {
                peerConnectionClient.switchCamera();
            } else {
                cameraInd = 1;
                setupAndShowSelfPreview(root);
            }
        });
        closeBtn.setOnClickListener(v -> getActivity().onBackPressed());
        // Declining only logs the event and goes back through the activity; teardown then happens
        // in onDestroyView.
        endCall.setOnClickListener(v -> {
            LPApplication.sendFireBaseEvent("videocall_decline", null);
            getActivity().onBackPressed();
        });
        // Accept works in three steps. The UI switches, permissions are requested (which leads to
        // the server request and socket), and doVideoCallCallAnswer polls until an offer exists.
        startBtn.setOnClickListener(v -> {
            LPApplication.sendFireBaseEvent("videocall_accept", null);
            showCallLayout();
            checkPermissionsCameraAndAudioRec(root);
            doVideoCallCallAnswer();
        });

        // Recall turns this fragment into an outgoing call. It clears both stop flags so
        // stopBroadcasting and the clock work again, and creates a new timeout handler because
        // releaseResources may have nulled it.
        recallBtn.setOnClickListener(v -> {
            isIncoming = false;
            streamIsClosed = false;
            alreadyStopped = false;
            unansweredHandler = new Handler();
            callingInfo.setText(R.string.str_videocall_calling);
            setupIncomingOrOutcomingCall();
            showCallLayout();
            checkPermissionsCameraAndAudioRec(root);
        });
        goChatBtn.setOnClickListener(view -> {
            CurrentChatFragment chatFragment = new CurrentChatFragment();
            chatFragment.setOtherUser(answererUser);
            UserHomeActivity.addFragment(chatFragment, CurrentChatFragment.class.getCanonicalName(), false);
        });
        cancelCall.setOnClickListener(v -> {
            cancel(answererUser.login, true);
        });

        // The flag changes even when no peer connection exists yet; initPeerConfig applies
        // isAudioEnabled to the client when it is created.
        audioState.setOnClickListener(view -> {
            isAudioEnabled = !isAudioEnabled;
            if(peerConnectionClient != null)
                peerConnectionClient.setAudioEnabled(isAudioEnabled);
            audioState.setImageResource(isAudioEnabled ? R.drawable.ic_microphone_on_btn : R.drawable.ic_microphone_off_btn);
            muteInfo.setVisibility(isAudioEnabled ? View.GONE : View.VISIBLE);
        });

        // Speaker routing goes straight to the system AudioManager. releaseResources turns the
        // speaker off again, and startCall passes this flag to RTCAudioManager.
        speakerState.setOnClickListener(view -> {
            isSpeakerEnabled = !isSpeakerEnabled;
            AudioManager audioManager = (AudioManager)LPApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(isSpeakerEnabled);
            speakerState.setImageResource(isSpeakerEnabled ? R.drawable.ic_speaker_on_btn : R.drawable.ic_muted_btn);
        });

        // The flag is kept without a peer connection; initPeerConfig and onSignalConnected start
        // or stop the video source from it later.
        cameraState.setOnClickListener(view -> {
            isVideoEnabled = !isVideoEnabled;
            cameraState.setImageResource(isVideoEnabled ? R.drawable.ic_camera_on_btn : R.drawable.ic_camera_off_btn);
            if(isVideoEnabled) {
                userAvatar.setVisibility(View.GONE);
                switchCameraBtn.setVisibility(View.VISIBLE);
                previewFinderView.setVisibility(View.VISIBLE);
                vGLSurfaceViewCallPip.setVisibility(View.VISIBLE);
                if(peerConnectionClient != null) peerConnectionClient.startVideoSource();
            } else {
                if(peerConnectionClient != null) peerConnectionClient.stopVideoSource();
                userAvatar.setVisibility(View.VISIBLE);
                switchCameraBtn.setVisibility(View.GONE);
                previewFinderView.setVisibility(View.GONE);
                vGLSurfaceViewCallPip.setVisibility(View.GONE);
            }
        });
        setupUserData();
        // Only the outgoing side asks for permissions while the view is being built. The incoming
        // side waits for accept, auto-answer or answer().
        if(!isIncoming) {
            checkPermissionsCameraAndAudioRec(root);
        }

        if(isIncoming){
            LPApplication.sendFireBaseEvent("videocall_in", null);
            Bundle args = new Bundle();
            args.putString("from_section", "chat");
            args.putString("to_crc", String.valueOf(answererUser.uid));
            LPApplication.sendFireBaseEvent("videocall_start", args);
        }else{
            LPApplication.sendFireBaseEvent("videocall_out", null);
        }

        // The surfaces must exist before setSwappedFeeds attaches the proxy renderers to them.
        setupSurfacesView(root);

        // Starts the looping ring on both sides, as soon as the view is built.
        setupIncomingOrOutcomingCall();
        LPApplication.hideSoftKeyboard(getActivity());

        CallNotificationService.hideNotification(getActivity(), 21);
        return root;
    }

    /**
     * Called from outside with a login. It accepts only when it matches the current remote user
     * and no call has started yet, so repeated calls do nothing.
     */
    public void answer(String login) {
        if(answererUser != null
                && answererUser.login.equals(login)
                && !isCallStarted) {
            showCallLayout();
            checkPermissionsCameraAndAudioRec(root);
            doVideoCallCallAnswer();
        }
    }

    /**
     * bForce skips the alreadyStopped check here, but stopBroadcasting still returns early once
     * stopped. A forced cancel after a stop therefore only logs the end event.
     */
    public void cancel(String login, boolean bForce) {
        if (answererUser != null
                && answererUser.login.equals(login)
                && (bForce || !alreadyStopped)) {
            stopBroadcasting(true);
            Bundle args = new Bundle();
            args.putString("from_section", "chat");
            args.putString("to_crc", String.valueOf(answererUser.uid));
            LPApplication.sendFireBaseEvent("videocall_end", args);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Guarded so that a recreated view does not register the same fragment twice;
        // onDestroyView unregisters it.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // There are three cases: incoming and waiting shows accept/decline; incoming with
        // autoAnswer accepts at once; outgoing goes straight to the call layout.
        if(isIncoming && !autoAnswer) {
            showIncoming();
        } else if(isIncoming && autoAnswer) {
            showCallLayout();
            checkPermissionsCameraAndAudioRec(root);
            doVideoCallCallAnswer();
        }
        else{
            showCallLayout();
        }
    }

    /**
     * The analytics event depends on isCallStarted. It is "cancel" for an outgoing call that never
     * connected and "end" for one that did. Incoming calls log nothing here.
     */
    @Override
    public void onDestroyView() {
        Bundle args = new Bundle();
        args.putString("from_section", "chat");
        args.putString("to_crc", String.valueOf(answererUser.uid));
        if(!isIncoming && !isCallStarted){
            LPApplication.sendFireBaseEvent("videocall_cancel", args);
        }else if(!isIncoming && isCallStarted){
            LPApplication.sendFireBaseEvent("videocall_end", args);
        }

        playRing(null, false);

        // onBackPressed sends "stop", runs stopBroadcasting(true) and releases resources, and
        // releaseResources is run again right after. Each step checks for null before acting.
        onBackPressed();
        releaseResources();

        EventBus.getDefault().unregister(this);
        CallNotificationService.hideNotification(getActivity(), 21);
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread. An event whose act is 1 ends this call, but only while the
     * fragment is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewVideoCall(NewVideoCallEvent newVideoCallEvent) {
        if(newVideoCallEvent.getEvent().getAct() == 1) {
            if (isAdded()) {
                onBackPressed();
            }
        }
    }

    /**
     * Asks the account service to start a "call" with the remote login and the own uid, off the
     * main thread. The result is handled on the main thread in onPostExecute.
     */
    private void requestVideoCallData() {
        new LPAsyncTask<Object, Void, LPResponse>(null) {

            @Override
            protected LPResponse doInBackground(Object... voids) {
                Log.e(TAG, "doInBackground: send geochat message task started");
                User user = LPApplication.getInstance().getAccountService().getUser();
                return LPApplication.getInstance().getAccountService().sendVideoCall("call", answererUser.login, user.uid + "");
            }

            @Override
            protected void onPostExecute(LPResponse lpResponse) {
                super.onPostExecute(lpResponse);
                // On success, the raw server string is parsed into VideoCallData.
                // onVideoCallDataReceived then sets up the channels and opens the socket.
                if(lpResponse.ok) {
                    Gson gson = new Gson();
                    VideoCallData videoCallData = gson.fromJson(lpResponse.strServerResponse, VideoCallData.class);
                    onVideoCallDataReceived(videoCallData);
                }
                else {
                    // errno 12 ends the call and shows the str_videocall_not_allowed message.
                    if(lpResponse.errno == 12) {
                        onBackPressed();
                        LPApplication.getInstance().showToast(R.string.str_videocall_not_allowed, Toast.LENGTH_LONG);
                    }
                    else if(lpResponse.errno == 17) {
                        //no coins
                        onBackPressed();
                        LPApplication.getInstance().showToast(R.string.str_videocall_not_low_balance, Toast.LENGTH_LONG);
                        // After 2000 ms, the premium screen is added unless one is already
                        // present, so repeated failures do not stack it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!UserHomeActivity.findFragment(PremiumFragment.class.getSimpleName())) {
                                    UserHomeActivity.addFragment(new PremiumFragment(), VideoCallFragment.class.getCanonicalName(), false);
                                }
                            }
                        }, 2000);
                    }
                    else {
                        // Any other error code, or a failed request, leaves the fragment on the
                        // error layout without tearing down.
                        showNetworkError();
                        isAdded();
                    }
                }
            }

        }.executeInThreadPool();
    }

    private void showCallInfoLayout() {
        userInfoLayout.setVisibility(View.INVISIBLE);
        callInfoLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
    }

    private void showIncoming() {
        callingInfo.setText(R.string.str_videocall_incoming_call);
        incomingButtonLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps both button rows for the recall row. It is shown when the 30-second timeout expires
     * with no answer.
     */
    private void showUnanswered() {
        callingInfo.setText(R.string.str_videocall_not_answer);
        incomingButtonLayout.setVisibility(View.INVISIBLE);
        buttonLayout.setVisibility(View.INVISIBLE);
        recallLayout.setVisibility(View.VISIBLE);
    }

    private void showCallLayout() {
        buttonLayout.setVisibility(View.VISIBLE);
        incomingButtonLayout.setVisibility(View.INVISIBLE);
        previewLayout.setVisibility(View.INVISIBLE);
        recallLayout.setVisibility(View.INVISIBLE);
    }

    private void showNetworkError() {
        errorLayout.setVisibility(View.VISIBLE);
        incomingButtonLayout.setVisibility(View.INVISIBLE);
        previewLayout.setVisibility(View.INVISIBLE);
        userInfoLayout.setVisibility(View.INVISIBLE);
        buttonLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Loads both round avatars at 120 dp with the same loader options: the remote user on the call
     * screen and the own user on the local placeholder.
     */
    private void setupUserData(){
        int avatarUserSize = LPApplication.getInstance().convertDPtoPX(120);
        ImageLoaderHelper.getInstance().setCircleAvatar(answererUser, userCallAvatar, true, avatarUserSize, avatarUserSize, null, false, 300, answererUser.avatarURL, null);
        User user = LPApplication.getInstance().getAccountService().getUser();
        ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarUserSize, avatarUserSize, null, false, 300, user.avatarURL, null);
        if(answererUser == null) return;
        userName.setText(answererUser.getName());
        callUserName.setText(answererUser.getName());
    }

    private void doVideoCallCallAnswer() {
        // The offer is produced asynchronously by createOffer in onSignalConnected. Until it
        // exists this method re-posts itself every 1000 ms on the main looper, for as long as
        // the fragment is added.
        if (localSDPOffer == null) {
            if (!isAdded()) return;
             new Handler(Looper.getMainLooper())
                    .postDelayed(this::doVideoCallCallAnswer, 1000);
        } else {
            // The clock starts and isCallStarted is set before the message is sent, which also
            // stops the unanswered timeout.
            startCallTimer();

            isCallStarted = true;
            showCallInfoLayout();
            playRing(null, false);

            // The incoming side sends its own offer in a "call" message, with its output channel
            // as from and its input channel as to.
            try {
                JSONObject msgToSend = new JSONObject();
                msgToSend.put("id", "call");
                msgToSend.put("from", outputChanelName);
                msgToSend.put("to", inputChanelName);
                msgToSend.put("sdpOffer", localSDPOffer.description);
                socketService.sendMessage(msgToSend.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 1 for the incoming side, 2 for the outgoing side; isCallStarter(int) treats only 2 as the
     * caller.
     */
    private int cRole;
    /**
     * Always refreshes cRole from isIncoming. With null data it stops there; otherwise it copies
     * channel names, key, host and ICE servers.
     */
    private void setupVideoData(VideoCallData videoCallData) {
        cRole = isIncoming ? 1 : 2;
        if(videoCallData == null) return;
        outputChanelName = videoCallData.getOutChannelName();
        inputChanelName = videoCallData.getInputChannelName();
        callSecurityKey = videoCallData.getSecurityKey();

        STREAM_HOST = videoCallData.getStreamHost();

        // Cleared first, so a recall that fetches new data does not keep servers from the earlier
        // reply.
        iceServerList.clear();
        for(IceServer iceServer : videoCallData.getIceServers()) {
            String urls = iceServer.getUrls();
            String username = iceServer.getUsername();
            String password = iceServer.getUserpass();
            // Entries without urls are skipped. Credentials are used only when both username and
            // password are present, so an entry with a username but no password becomes a plain
            // URL server.
            if(urls == null) continue;
            if(username == null || password == null)
                iceServerList.add(new PeerConnection.IceServer(urls));
            else
                iceServerList.add(new PeerConnection.IceServer(urls, username, password));
        }
    }

    /**
     * Clicks the close button 1000 ms later, which runs the activity's back handling. isAdded is
     * checked again at that point, because the fragment may be gone by then.
     */
    private void exit() {
        if (getView() != null && getView().findViewById(R.id.close_btn) != null)
            getView().findViewById(R.id.close_btn)
                    .postDelayed(() -> {
                        if (isAdded()) {
                            getView().findViewById(R.id.close_btn).performClick();
                        }
                    }, 1000);
    }

    private ProcessCameraProvider cameraProvider;

    /**
     * The server data arrives on the main thread; ICE servers and channel names must be set before
     * the socket opens, because onOpen reads them.
     */
    private void onVideoCallDataReceived(VideoCallData videoCallData) {
        if(videoCallData == null) {
            return;
        }
        setupVideoData(videoCallData);
        connectToSocket();

        handleUnansweredCall();

    }

    /**
     * Only the caller arms a 30000 ms timeout. If no call has started by then, it closes on the
     * server without exiting, drops the connection, stops the ring and offers recall.
     */
    private void handleUnansweredCall() {
        if (isCallStarter()) {
            if(unansweredHandler != null) {
                unansweredHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCallStarted) {
                            stopBroadcasting(false);
                            disconnect();
                            playRing(null, false);
                            showUnanswered();
                        }
                    }
                }, 30000);
            }
        }
    }

    /**
     * Created in onCreate, so onBackPressed and disconnect can use it even before a connection was
     * opened.
     */
    private SocketService socketService;
    /**
     * Handles the signalling protocol. Its callbacks arrive off the main thread, so any work that
     * needs the fragment is posted to the main looper and checks isAdded there.
     */
    private class VideoSocketCallback extends BaseSocketCallback {
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            super.onOpen(handshakedata);
            try {
                JSONObject msgToSend = new JSONObject();
                msgToSend.put("id", "translationInit");
                msgToSend.put("presenter", String.valueOf(true));
                msgToSend.put("crc", LPApplication.getInstance().getAccountService().getUser().uid);
                msgToSend.put("translation", outputChanelName);
                msgToSend.put("key", callSecurityKey);
                socketService.sendMessage(msgToSend.toString());
            } catch (Exception e ) {}
        }

        /**
         * Parses each message with Gson. Only JsonSyntaxException is caught, so other exceptions
         * thrown while handling a message are not handled here.
         */
        @Override
        public void onMessage(String message) {
            super.onMessage(message);
            try {
                final ServerResponse serverResponse = gson.fromJson(message, ServerResponse.class);
                // ICE candidates are left out of the log, as they arrive in bursts.
                if (serverResponse.getIdRes() != IdResponse.ICE_CANDIDATE) {
                    Log.v("TEST", "socketService:onMessage:" + serverResponse);
                }
                switch (serverResponse.getIdRes()) {
                    // An accepted translationInit leads to "register" under the output channel
                    // name; a rejected one ends the call.
                    case TRANSLATION_INIT_RESPONSE: {
                        if (serverResponse.getTypeRes() == TypeResponse.REJECTED) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        Log.v("TEST", "TRANSLATION_INIT_RESPONSE REJECTED:" + serverResponse.getMessage());
                                        onBackPressed();
                                    }
                                }
                            });
                        }
                        else {
                            try {
                                JSONObject msgToSend = new JSONObject();
                                msgToSend.put("id", "register");
                                msgToSend.put("name", outputChanelName);
                                socketService.sendMessage(msgToSend.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // After a successful register, only the incoming side builds its peer, via
                    // transactionToCalling with isHost true. The outgoing side waits for
                    // INCOMING_CALL.
                    case REGISTER_RESPONSE: {
                        if (serverResponse.getTypeRes() == TypeResponse.REJECTED) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        Log.v("TEST", "REGISTER_RESPONSE REJECTED:" + serverResponse.getMessage());
                                        exit();
                                    }
                                }
                            });
                        }
                        else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        if(!isCallStarter()) {
                                            transactionToCalling(outputChanelName, inputChanelName, true);
                                        }
                                        Log.v("TEST", "REGISTER_RESPONSE ACCEPTED:" + serverResponse.getMessage());
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // Reaches the outgoing side when the other party has sent its offer. Calling
                    // incomingCalling builds a peer with isHost false, so its offer goes back as
                    // an incomingCallResponse; the clock and call layout start here.
                    case INCOMING_CALL: {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    incomingCalling(serverResponse.getFrom());
                                    playRing(null, false);

                                    startCallTimer();

                                    showCallInfoLayout();
                                    isCallStarted = true;

                                    Bundle args = new Bundle();
                                    args.putString("from_section", "chat");
                                    args.putString("to_crc", String.valueOf(answererUser.uid));
                                    LPApplication.sendFireBaseEvent("videocall_accepted", args);
                                }
                            }
                        });
                        break;
                    }
                    // An accepted reply carries the remote SDP answer for the incoming side's
                    // offer. A rejected one is only logged.
                    case CALL_RESPONSE: {
                        if (serverResponse.getTypeRes() == TypeResponse.REJECTED) {
                            Log.v("TEST", "CALL_RESPONSE ACCEPTED:" + serverResponse.getMessage());
                        }
                        else {
                            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, serverResponse.getSdpAnswer());
                            onRemoteDescription(fromPeer, sessionDescription);
                        }
                        break;
                    }
                    // Candidates go through onRemoteIceCandidate, which posts them to the main
                    // looper and drops them while no peer connection exists.
                    case ICE_CANDIDATE: {
                        CandidateModel candidateModel = serverResponse.getCandidate();
                        IceCandidate iceCandidate = new IceCandidate(candidateModel.getSdpMid(), candidateModel.getSdpMLineIndex(), candidateModel.getSdp());
                        onRemoteIceCandidate(fromPeer, iceCandidate);
                        break;
                    }
                    // Like CALL_RESPONSE, this carries an SDP answer and applies it to the peer
                    // named fromPeer.
                    case START_COMMUNICATION: {
                        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, serverResponse.getSdpAnswer());
                        onRemoteDescription(fromPeer, sessionDescription);
                        break;
                    }
                    // The other side stopped; this runs the full local teardown, including a
                    // "stop" message.
                    case STOP_COMMUNICATION: {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    onBackPressed();
                                }
                            }
                        });
                        break;
                    }
                    // Replies with serverPong and then falls into default, which only breaks.
                    case SERVER_PING: {
                        try {
                            JSONObject msgToSend = new JSONObject();
                            msgToSend.put("id", "serverPong");
                            socketService.sendMessage(msgToSend.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    default:
                        break;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        /**
         * A remote or unexpected close ends the call. disconnect swaps this callback out first, so
         * its own close does not come back here.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            super.onClose(code, reason, remote);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.v("TEST", "Closed");
                    onBackPressed();
                }
            });
        }

        /**
         * An error only drops the peer, audio and socket; the screen is left to the other teardown
         * paths.
         */
        @Override
        public void onError(Exception ex) {
            super.onError(ex);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    };

    private void connectToSocket() {
        socketService.connect(STREAM_HOST, new VideoSocketCallback());
    }

    private DefaultConfig defaultConfig;
    private RTCAudioManager audioManager;
    private EglBase rootEglBase;
    /**
     * The renderers and the EGL context are created once in onCreate. Both surfaces and the peer
     * client share this EGL context.
     */
    private void setupPeer() {
        localProxyRenderer = new ProxyRenderer();
        remoteProxyRenderer = new ProxyRenderer();

        rootEglBase = EglBase.create();
    }

    /**
     * Both renderers are set to mirror here, but setSwappedFeeds, called at the end, sets the
     * final mirror state of each.
     */
    private void setupSurfacesView(View root) {
        vGLSurfaceViewCallFull = root.findViewById(R.id.vGLSurfaceViewCallFull);
        vGLSurfaceViewCallFull.init(rootEglBase.getEglBaseContext(), null);
        vGLSurfaceViewCallFull.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        vGLSurfaceViewCallFull.setMirror(true);
        vGLSurfaceViewCallFull.setEnableHardwareScaler(true);

        vGLSurfaceViewCallPip = root.findViewById(R.id.vGLSurfaceViewCallPip);
        vGLSurfaceViewCallPip.init(rootEglBase.getEglBaseContext(), null);
        vGLSurfaceViewCallPip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        vGLSurfaceViewCallPip.setEnableHardwareScaler(true);
        vGLSurfaceViewCallPip.setMirror(true);
        vGLSurfaceViewCallPip.setZOrderMediaOverlay(true);

        // false puts the remote video on the full-screen surface and the local video in the
        // picture-in-picture surface.
        setSwappedFeeds(false);
    }

    private int lastAudioMode;
    /**
     * Silent mode disables ring and vibration; vibrate mode allows only vibration; normal mode
     * allows both. Other modes keep the field defaults, which are both true.
     */
    private void setupAudioManager() {
        final AudioManager audioManager = (AudioManager) LPApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        lastAudioMode = audioManager.getMode();

        int ringerMode = audioManager.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                canPlaySound = false;
                canVibrate = false;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                canPlaySound = false;
                canVibrate = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                canPlaySound = true;
                canVibrate = true;
                break;
        }

        // The caller always hears the ring and never vibrates, whatever the ringer mode.
        if(isCallStarter()) {
            canPlaySound = true;
            canVibrate = false;
        }

        // Uses getActivity, so this precondition holds: onCreate must run while the fragment is
        // attached.
        this.vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 0 asks createVideoCapturer for a front camera; the switch button sets 1 before a peer
     * exists, asking for a back camera.
     */
    private int cameraInd = 0;
    public boolean isCallStarter() {
        return isCallStarter(cRole);
    }
    private ProxyRenderer localProxyRenderer;
    private ProxyRenderer remoteProxyRenderer;
    private boolean isSwappedFeeds;

    /**
     * Swaps which surface each proxy renderer draws to. Mirroring follows the local feed, so only
     * the surface showing the own camera is mirrored.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        this.isSwappedFeeds = isSwappedFeeds;
        localProxyRenderer.setTarget(isSwappedFeeds ? vGLSurfaceViewCallFull : vGLSurfaceViewCallPip);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? vGLSurfaceViewCallPip : vGLSurfaceViewCallFull);
        vGLSurfaceViewCallFull.setMirror(isSwappedFeeds);
        vGLSurfaceViewCallPip.setMirror(!isSwappedFeeds);
    }


    /**
     * Needs defaultConfig, which only initPeerConfig sets, so it must run after
     * transactionToCalling. With Camera2 it returns null unless capture-to-texture is enabled, and
     * then the peer is built with no video.
     */
    public VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (useCamera2()) {
            if (!captureToTexture()) {
                return null;
            }
            // Both branches take the front camera when cameraInd is 0.
            videoCapturer = createCameraCapturer(new Camera2Enumerator(requireActivity()), cameraInd == 0);
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()), cameraInd == 0);
        }
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(LPApplication.getInstance()) && getDefaultConfig().isUseCamera2();
    }
    private boolean captureToTexture() {
        return getDefaultConfig().isCaptureToTexture();
    }
    /**
     * Two passes: the first only accepts front cameras when isFront, the second only back cameras
     * when not. The first device whose capturer is non-null wins. With no matching camera the
     * result is null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, boolean isFront) {
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName) && isFront) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName) && !isFront) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    /**
     * Hides the toolbars, bottom menu and title bar and removes the frame padding so the call
     * fills the screen. It runs on every resume and back event.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(false);
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        LPApplication.getInstance();
        LPApplication.switchTitleBar(getActivity(), false);
        if(UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().hide();
        getActivity().supportInvalidateOptionsMenu();
    }

    private Timer callTimer;

    /**
     * Cancels any earlier timer first, so recall does not leave two clocks running. The task runs
     * at once, then every 1000 ms.
     */
    private void startCallTimer() {
        if (callTimer != null) {
            callTimer.cancel();
        }
        callTimer = new Timer(false);
        callTimer.schedule(createTimerTask(), 0, 1000);
    }

    /**
     * Formats elapsed milliseconds as a UTC date so the offset does not shift minutes. For
     * example, 75 seconds becomes 75000 ms and shows as 01:15. The pattern has no hours, so 3661
     * seconds shows 01:01.
     */
    private TimerTask createTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(timeZone);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the call is stopped, the task cancels itself on its next tick
                        // instead of updating the label.
                        if (streamIsClosed || alreadyStopped) {
                            if (timerTask != null)
                                timerTask.cancel();
                            return;
                        }
                        String result = df.format(new Date(broadcastTimeInSeconds * 1000));

                        callInfo.setText(result);

                        broadcastTimeInSeconds++;
                        durationAfterRestart++;

                        int changePic = broadcastTimeInSeconds % 15;
                    }
                });
            }

        };
        return timerTask;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private Vibrator vibrator;
    @Override
    public void onPause() {
        super.onPause();
        // A permission dialog pauses the fragment; keeping the ring going while it is open leaves
        // the ring playing for the user's choice.
        if(!permissionsRequestedInProgress)
            playRing(null, false);
    }

    private String outputChanelName = "";
    private String inputChanelName = "";
    private String callSecurityKey = "";

    /**
     * Asks for camera and microphone together. Only when both are granted and a remote user is set
     * does it show the self-preview and request call data. Denial or an exception ends the call.
     */
    private void checkPermissionsCameraAndAudioRec(View root){
        permissionsRequestedInProgress = true;
        FragmentActivity activity = getActivity();
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO)
                .withListener(new BaseMultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        super.onPermissionsChecked(report);
                        permissionsRequestedInProgress = false;
                        try {
                            if (report.areAllPermissionsGranted() && answererUser != null) {
                                setupAndShowSelfPreview(root);
                                requestVideoCallData();
                            }
                            else {
                                onBackPressed();
                            }
                        }
                        catch(Exception ex){
                            Toast.makeText(activity, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    }
                })
                .check();
    }

    /**
     * Only the caller shows a CameraX preview before the call connects, and only while a context
     * exists. The incoming side goes straight to WebRTC.
     */
    private void setupAndShowSelfPreview(View root) {
        previewFinderView = root.findViewById(R.id.previewFinder);
        Context context = getContext();
        if(!isCallStarter() || context == null){
            return;
        }
        ListenableFuture cameraProviderFeature = ProcessCameraProvider.getInstance(context);

        Executor executor = ContextCompat.getMainExecutor(context);

        cameraProviderFeature.addListener(() -> {
            try {
                cameraProvider = (ProcessCameraProvider) cameraProviderFeature.get();

                Preview preview = new Preview.Builder().build();

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();

                // unbindAll releases any earlier binding, such as one from a switch-camera press,
                // before the front-lens preview is bound to the view's lifecycle.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(getViewLifecycleOwner(), cameraSelector, preview);
                preview.setSurfaceProvider(previewFinderView.getSurfaceProvider());
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }catch (IllegalArgumentException e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                onBackPressed();
            }catch(Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                onBackPressed();
            }
        }, executor);
    }

    /**
     * With a null filename this only stops: it releases the player and, on the incoming side,
     * cancels vibration. Any failure, such as a missing asset, is swallowed.
     */
    public void playRing(String filename, boolean vibrate) {
        try {
            if (canPlaySound) {
                if (callMediaPlayer != null) {
                    if (callMediaPlayer.isPlaying()) callMediaPlayer.stop();
                    callMediaPlayer.release();
                    callMediaPlayer = null;
                }
            }
            // Vibration belongs only to the incoming side, and only when the ringer mode allows it
            // and the device has a vibrator.
            if (!isCallStarter() && canVibrate && vibrator.hasVibrator()) {
                vibrator.cancel();
            }
            if (filename != null) {
                if (!isCallStarter() && canVibrate && vibrator.hasVibrator()) {
                    if (vibrate) {
                        // Pattern {0, 100, 500} with repeat index 0 vibrates at once for 100 ms,
                        // pauses 500 ms, and loops until cancelled.
                        long[] pattern = {0, 100, 500};
                        vibrator.vibrate(pattern, 0);
                    }
                    else {
                        vibrator.cancel();
                    }
                }
                // A new player is created for each ring, because the block above released and
                // nulled the old one. The asset loops until the next playRing call.
                if(canPlaySound) {
                    callMediaPlayer = new MediaPlayer();
                    AssetFileDescriptor afd = getActivity().getAssets().openFd(filename);
                    callMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    callMediaPlayer.prepare();
                    callMediaPlayer.setVolume(1f, 1f);
                    callMediaPlayer.setLooping(true);
                    callMediaPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupIncomingOrOutcomingCall(){
        // The same ring is played for both call directions
        isCallStarter();
        playRing("incoming_call.mp3", true);
    }

    /**
     * The peer client is built first and the call starts only when both runtime permissions are
     * already held. Otherwise onRequestPermissionsResult starts it later.
     */
    public void transactionToCalling(String from, String to, boolean isRemoteTransaction) {
        initPeerConfig(from, to, isRemoteTransaction);

        if(checkPermission()) {
            startCall();
        }
    }

    /**
     * Short-circuits: the microphone is requested (code 2) only once the camera (code 3) is
     * granted. A user who grants the camera therefore sees a second dialog for audio.
     */
    public boolean checkPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA, 3) && checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2);
    }
    /**
     * Returns false and sets permissionsRequestedInProgress when a request had to be made, or true
     * when the permission was already granted.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
            permissionsRequestedInProgress = true;
            return false;
        }
        permissionsRequestedInProgress = false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // Only the first result is checked, since each request asks for one permission. If the
        // camera is granted, checkPermission may then request audio and return false; the audio
        // grant finally calls startCall.
        if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST", " CAMERA:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.CAMERA) + " AUDIO:" +ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.RECORD_AUDIO));
            if((requestCode == 2 || requestCode == 3) && checkPermission()) {
                startCall();
                permissionsRequestedInProgress = false;
            }
        }
        else {
            permissionsRequestedInProgress = false;
        }
    }

    /**
     * Requires initPeerConfig to have built the peer client, which transactionToCalling does
     * first.
     */
    public void startCall() {
        // Unbinds the CameraX preview so the camera is free before the peer creates its own
        // capturer.
        hideSelfPreview();
        vGLSurfaceViewCallFull.setVisibility(View.VISIBLE);
        // initiator is true here, so onLocalDescription always routes the local SDP to
        // sendOfferSdp and onRemoteDescription never creates an answer.
        SignalingParameters parameters = new SignalingParameters(iceServerList, true, null, null, null, null, null);
        onSignalConnected(fromPeer, parameters);
        audioManager = RTCAudioManager.create(LPApplication.getInstance());
        Log.d(TAG, "Starting the audio manager...");
        // The audio manager is started with the current speaker choice; disconnect stops it.
        audioManager.start(new RTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(RTCAudioManager.AudioDevice audioDevice, Set<RTCAudioManager.AudioDevice> availableAudioDevices) {
                Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices + ", " + "selected: " + audioDevice);
            }
        }, isSpeakerEnabled);

    }

    private void hideSelfPreview() {
        if(cameraProvider != null)
            cameraProvider.unbindAll();

        previewFinderView.setVisibility(View.INVISIBLE);
    }

    //PeerConnectionClient

    private boolean isVideoEnabled = true;
    /**
     * These flags outlive the peer client and are reapplied each time a client is built in
     * initPeerConfig and onSignalConnected.
     */
    private boolean isAudioEnabled = true;
    private boolean isSpeakerEnabled = true;

    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private SignalingParameters signalingParameters;

    private String toPeer;
    /**
     * Set by initPeerConfig and used as the peer id for offers, remote descriptions and ICE
     * candidates, whichever side this is.
     */
    private String fromPeer;
    private boolean isHost;
    String TAG = "VIDEOCALLS";

    /**
     * Posted so peer creation runs on the main thread. It does nothing if the fragment was
     * detached or initPeerConfig has not run, so no offer is made.
     */
    @Override
    public void onSignalConnected(final String peer, final SignalingParameters params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()) return;
                signalingParameters = params;
                VideoCapturer videoCapturer = null;
                if (signalingParameters != null && peerConnectionParameters != null && peerConnectionClient != null) {
                    if (peerConnectionParameters.videoCallEnabled) {
                        videoCapturer = createVideoCapturer();
                    }
                    peerConnectionClient.createPeerConnection(peer, localProxyRenderer, remoteProxyRenderer, videoCapturer, signalingParameters);
                    if (isAdded()) {
                        Log.v("TEST", "Creating OFFER...");
                    }
                    // The offer is created asynchronously; it comes back through
                    // onLocalDescription and sendOfferSdp, which stores it as localSDPOffer for
                    // doVideoCallCallAnswer.
                    peerConnectionClient.createOffer(fromPeer);
                    if(isVideoEnabled)
                        peerConnectionClient.startVideoSource();
                    else
                        peerConnectionClient.stopVideoSource();
                }
            }
        });
    }

    /**
     * Remote SDP is ignored once disconnect has nulled the client, so late socket messages after
     * teardown do nothing.
     */
    @Override
    public void onRemoteDescription(final String peer, final SessionDescription desc) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(peer, desc);
                Log.v("TEST", "onRemoteDescription:signalingParameters.initiator:" + signalingParameters.initiator + ":" + desc.description);
                // Reads signalingParameters, which onSignalConnected sets when the peer connection
                // is created.
                if (!signalingParameters.initiator) {
                    if(isAdded()) {
                        Log.v("TEST", "Creating ANSWER...");
                    }
                    peerConnectionClient.createAnswer(peer);
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final String peer, final IceCandidate candidate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(peer, candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final String peer, final IceCandidate[] candidates) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(peer, candidates);
            }
        });
    }

    /**
     * The remote side hung up; only the peer, audio and socket are dropped here, and the screen is
     * left as it is.
     */
    @Override
    public void onChannelClose(final String peer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Log.v("TEST", "Remote end hung up; dropping PeerConnection");
                }
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(String peer, final String description) {
        Log.e(TAG, "onChannelError: " + description);
    }

    @Override
    public void cleanUp() { }

    /**
     * Builds a new peer client and factory on each call, so a recall starts fresh. isHost decides
     * whether sendOfferSdp sends the offer at once or leaves it for doVideoCallCallAnswer.
     */
    public void initPeerConfig(String fromPeer, String toPeer, boolean isHost) {
        this.fromPeer = fromPeer;
        this.toPeer = toPeer;
        this.isHost = isHost;
        defaultConfig = new DefaultConfig();
        peerConnectionParameters = defaultConfig.createPeerConnectionParams();
        // The shared rootEglBase lets the client render into the surfaces that setupSurfacesView
        // set up.
        peerConnectionClient = new PeerConnectionClient(LPApplication.getInstance(), rootEglBase, peerConnectionParameters, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);
        if(isVideoEnabled)
            peerConnectionClient.startVideoSource();
        else
            peerConnectionClient.stopVideoSource();
        peerConnectionClient.setAudioEnabled(isAudioEnabled);
    }

    public void incomingCalling(String from) {
        transactionToCalling(from, "", false);
    }

    /**
     * Used by every path that ends the call. It tells the socket "stop" if one exists, closes on
     * the server, and releases local media. It is synchronized because socket callbacks and the UI
     * can both reach it.
     */
    public synchronized void onBackPressed() {
        try {
            JSONObject msgToSend = new JSONObject();
            msgToSend.put("id", "stop");
            if (socketService != null) {
                socketService.sendMessage(msgToSend.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stopBroadcasting(true);
        releaseResources();
    }

    public synchronized void stopTranslation() {
        try {
            JSONObject msgToSend = new JSONObject();
            msgToSend.put("id", "stop");
            if (socketService != null) {
                socketService.sendMessage(msgToSend.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stopBroadcasting(true);
        releaseResources();
    }

    /**
     * Each step checks for null, so running it more than once is harmless. Renderer targets are
     * cleared before the surfaces are released, so no frame is drawn into a released surface.
     */
    private void releaseResources() {
        if(localProxyRenderer != null) localProxyRenderer.setTarget(null);
        if(remoteProxyRenderer != null) remoteProxyRenderer.setTarget(null);

        if(vGLSurfaceViewCallFull != null){
            vGLSurfaceViewCallFull.release();
        }
        if(vGLSurfaceViewCallPip != null) {
            vGLSurfaceViewCallPip.release();
        }

        // Removing all callbacks stops the 30-second unanswered check from firing after teardown.
        if(unansweredHandler != null) {
            unansweredHandler.removeCallbacksAndMessages(null);
            unansweredHandler = null;
        }

        disconnect();

        // Puts back the audio mode saved in setupAudioManager and turns the speaker off, undoing
        // the speaker toggle.
        AudioManager am = (AudioManager) LPApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        am.setMode(lastAudioMode);
        am.setSpeakerphoneOn(false);

        playRing(null, false);
    }

    /**
     * Only the first call does the work. It stops the clock and sends "close" for the remote
     * login. The exit click, when shouldExit is set, waits for that request to finish, whether it
     * succeeds or not.
     */
    public void stopBroadcasting(boolean shouldExit) {
        if(alreadyStopped) {
            return;
        }
        streamIsClosed = true;
        alreadyStopped = true;
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (callTimer != null) {
            callTimer.cancel();
        }
        // Without a login, nothing is sent and exit() is never reached, even when shouldExit is
        // true.
        if (answererUser != null && answererUser.login != null) {
            new LPAsyncTask<Object, Void, LPResponse>(null) {

                @Override
                protected LPResponse doInBackground(Object... voids) {
                    Log.e(TAG, "doInBackground: send geochat message task started");
                    User user = LPApplication.getInstance().getAccountService().getUser();
                    return LPApplication.getInstance().getAccountService().sendVideoCall("close", answererUser.login, user.uid + "");
                }

                @Override
                protected void onPostExecute(LPResponse lpResponse) {
                    super.onPostExecute(lpResponse);
                    if(shouldExit) {
                        exit();
                    }
                }

            }.executeInThreadPool();
        }
    }

    /**
     * Each part is dropped only once, because the peer and audio fields are nulled. The socket
     * field is kept so that later "stop" messages can still be attempted.
     */
    public void disconnect() {
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // A bare callback is set first, so this deliberate close does not reach
        // VideoSocketCallback.onClose and start a second teardown.
        if (socketService != null) {
            socketService.setCallBack(new BaseSocketCallback());
            socketService.close();
        }
    }

    private void callConnected() {
        if(peerConnectionClient == null) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }
        // Once ICE connects, statistics are requested every 1000 ms. They are only logged in
        // onPeerConnectionStatsReady while iceConnected is true.
        peerConnectionClient.enableStatsEvents("single", true, 1000);
    }

    /**
     * Logs the first URL, so the server must have at least one entry in urls.
     */
    public void addIceServerList(PeerConnection.IceServer iceServer) {
        Log.v("TEST", "added iceServer:" + iceServer.urls.get(0) + " user:" + iceServer.username);
        iceServerList.add(iceServer);
    }

    //PeerConnectionEvents

    @Override
    public void onLocalDescription(final String peer, final SessionDescription sdp) {
        // With the initiator flag set in startCall, every local description goes to sendOfferSdp.
        // A positive maximum bitrate from the config is then applied to the peer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.v("TEST", "onLocalDescription:" + sdp.description);
                if (signalingParameters.initiator) {

                    sendOfferSdp(sdp);
                } else {
                    sendAnswerSdp(sdp);
                }
                if (peerConnectionParameters.videoMaxBitrate > 0 && peerConnectionClient != null) {
                    Log.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    /**
     * Each local candidate is sent over the socket as an onIceCandidate message, in the order the
     * peer produces them.
     */
    @Override
    public void onIceCandidate(final String peer, final IceCandidate candidate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendLocalIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final String peer, final IceCandidate[] candidates) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendLocalIceCandidateRemovals(candidates);
            }
        });
    }

    /**
     * Marks the connection live and turns on the periodic stats.
     */
    @Override
    public void onIceConnected(String peer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                iceConnected = true;
                callConnected();
            }
        });
    }

    private boolean iceConnected;

    /**
     * Losing ICE connectivity drops the peer, audio and socket at once; there is no retry.
     */
    @Override
    public void onIceDisconnected(String peer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Log.v("TEST", "ICE disconnected");
                }
                iceConnected = false;
                disconnect();
            }
        });
    }

    @Override
    public void onConnected(String peer) {

    }

    @Override
    public void onDisconnected(String peer) {

    }

    @Override
    public void onPeerConnectionClosed(String peer) {

    }

    @Override
    public void onPeerConnectionStatsReady(String peer, final StatsReport[] reports) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (iceConnected) {
                    Log.e(TAG, "run: " + reports);
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(String peer, final String description) {
        Log.e(TAG, "onPeerConnectionError: " + description);
    }

    /**
     * Only role 2, the outgoing side, counts as the caller.
     */
    public boolean isCallStarter(int role) {
        return role == 2;
    }

    //RTCClient

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        // Both sides produce an offer.
        Log.v("TEST", "sendOfferSdp:isHost:" + isHost + ":" + sdp.description);
        // Stored for doVideoCallCallAnswer, which polls this field every second on the incoming
        // side.
        localSDPOffer = sdp;
        // isHost is false only on the outgoing side, built from INCOMING_CALL. It replies straight
        // away with an "accept" incomingCallResponse carrying its offer.
        if(!isHost) {
            try {
                JSONObject msgToSend = new JSONObject();
                msgToSend.put("id", "incomingCallResponse");
                msgToSend.put("from", fromPeer);
                msgToSend.put("callResponse", "accept");
                msgToSend.put("sdpOffer", sdp.description);
                socketService.sendMessage(msgToSend.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stays null until the first local offer exists; doVideoCallCallAnswer keeps polling while it
     * is null.
     */
    private SessionDescription localSDPOffer;

    @Override
    public void sendAnswerSdp(SessionDescription localSdp) {

    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        try {
            // The candidate is wrapped as an object with the keys candidate, sdpMid and
            // sdpMLineIndex, the same fields CandidateModel supplies for incoming ones.
            JSONObject msgToSend = new JSONObject();
            msgToSend.put("id", "onIceCandidate");
            JSONObject candidateModel = new JSONObject();
            candidateModel.put("candidate", candidate.sdp);
            candidateModel.put("sdpMid", candidate.sdpMid);
            candidateModel.put("sdpMLineIndex", candidate.sdpMLineIndex);
            msgToSend.put("candidate", candidateModel);
            socketService.sendMessage(msgToSend.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        Log.e(TAG, "sendLocalIceCandidateRemovals: ");
    }

}
