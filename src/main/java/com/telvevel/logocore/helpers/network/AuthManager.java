/*
 * Drives login, guest switching and friends fetching against the backend. Each public entry first
 * waits for DeviceInfo, then builds a JSON body, sends it through a NetworkService from
 * NetworkServiceFactory, and reports to a ResultCallback. Login responses pass through
 * handleAuthResponse, which swaps local user and game data and stores the new auth token. A shared
 * observer then posts app events, optionally reauthorizes, starts the ActionQueue in multiplayer
 * mode and hides the progress dialog. The authInProgress flag, which NetworkErrorHandler also
 * reads, blocks a second authorize call until the current one completes or fails, and failures are
 * routed to NetworkErrorHandler.
 */
package com.telvevel.logocore.helpers.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Window;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.auth.ReauthHelper;
import com.telvevel.logocore.helpers.session.ReauthRequester.ReauthListener;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.responses.AuthResponse;
import com.telvevel.logocore.models.responses.AuthResult;
import com.telvevel.logocore.models.responses.FriendsResponse;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.types.Friend;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.DefaultSubscriber;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.views.MainActivity;

import app.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

import androidx.collection.ArrayMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONObject;

public class AuthManager {

	public static final String TAG = "AuthManager";
	private static AuthManager instance;
	/**
	 * Set just before an authorize request is subscribed and cleared only in the auth observer's
	 * onError or onComplete; loginAsGuest neither checks nor sets it, but its observer still
	 * clears it.
	 */
	private boolean authInProgress = false;

	/**
	 * Callback that receives either the result or an error message of a request.
	 */
	public interface ResultCallback<T> {
		void onSuccess(T result);
		void onError(String error);
	}

	/**
	 * Lazily creates the shared manager on first use; after releaseInstance the next call builds a
	 * fresh one whose authInProgress is false.
	 */
	public static AuthManager getInstance() {
		if (instance == null) {
			instance = new AuthManager();
		}
		return instance;
	}

	/** Drops the manager (a new application start has no authorize call running). */
	public static synchronized void releaseInstance() {
		instance = null;
	}

	/**
	 * Builds the authorize body from via, token, prevAuthToken and the device JSON; the local
	 * user's JSON is added only while its id is still "default". The request runs only when the
	 * returned Observable is subscribed.
	 */
	private static Observable<AuthResponse> authorizeRequest(String via, String token, String prevAuth, DeviceInfo deviceInfo) {
		Map<String, Object> requestMap = new ArrayMap<>();
		requestMap.put("via", via);
		requestMap.put("token", token);
		requestMap.put("prevAuthToken", prevAuth);
		requestMap.put("device", deviceInfo.toJsonObject());

		User user = User.getInstance();
		if(user.getId().equals("default")){
			requestMap.put("user", user.toJsonObject());
		}

		Logger.debug(TAG, "Authorize user request!");
		Logger.debug(TAG, "Via: " + via);
		Logger.debug(TAG, "Device: " + deviceInfo.toJsonString());

		JSONObject requestJson = new JSONObject(requestMap);
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString());
		NetworkService networkService = NetworkServiceFactory.getInstance().createService(NetworkService.class);
		return networkService.authorizeUser(ApiUrls.authUrl, body);
	}

	/**
	 * Sends only the stored auth token and the device JSON; loginAsGuest treats the reply exactly
	 * like an authorize response.
	 */
	private static Observable<AuthResponse> deauthorizeRequest(String authToken, DeviceInfo deviceInfo) {
		Map<String, Object> requestMap = new ArrayMap<>();
		requestMap.put("authToken", authToken);
		requestMap.put("device", deviceInfo.toJsonObject());

		Logger.debug(TAG, "Deauthorize user request!");
		Logger.debug(TAG, "Device: " + deviceInfo.toJsonString());

		JSONObject requestJson = new JSONObject(requestMap);
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString());
		NetworkService networkService = NetworkServiceFactory.getInstance().createService(NetworkService.class);
		return networkService.deauthorizeUser(ApiUrls.deauthUrl, body);
	}

	/**
	 * A null or empty token returns an error Observable without any network call, so the
	 * subscriber's onError fires instead; otherwise the body also carries the currently stored
	 * auth token.
	 */
	private static Observable<Object> updateFacebookFriends(String facebookAccessToken, DeviceInfo deviceInfo) {
		if (TextUtils.isEmpty(facebookAccessToken)) {
			Logger.error(TAG, "Facebook Access Token is not present!");
			return Observable.error(new Throwable("Facebook Access Token is not present!"));
		} else {
			Map<String, Object> requestMap = new ArrayMap<>();
			requestMap.put("via", "facebook");
			requestMap.put("token", facebookAccessToken);
			requestMap.put("authToken", AppPreferences.getAuthToken());
			requestMap.put("device", deviceInfo.toJsonObject());

			JSONObject requestJson = new JSONObject(requestMap);
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString());
			NetworkService networkService = NetworkServiceFactory.getInstance().createService(NetworkService.class);
			return networkService.updateFriendsData(ApiUrls.friendsUrl, body);
		}
	}

	private void authorize(Activity hostActivity, String via, String token, String prevAuth, boolean displayErrorDialog, DeviceInfo deviceInfo,
						   ProgressDialog progressDialog, final ResultCallback<AuthResult> callback) {
		// A call made while another is running returns at once, and its callback is never invoked.
		if (authInProgress) {
			return;
		}
		authInProgress = true;

		// Request and response handling run on the io scheduler, while the observer runs on the
		// main thread so it can touch the activity and the dialog.
		authorizeRequest(via, token, prevAuth, deviceInfo)
				.flatMap(response -> handleAuthResponse(via, response))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(createAuthObserver(hostActivity, progressDialog, displayErrorDialog, callback));
	}

	/**
	 * The dialog is shown once device info is ready. When a previous user's token is stored,
	 * reauth is requested and standalone mode is off, that old session is reauthorized first and
	 * authorize waits for it, still sending the same prevAuth; otherwise authorize runs at once.
	 * reauthAndHide gets a null dialog here, so the dialog stays up through the authorize step.
	 */
	public void loginWithToken(Activity hostActivity, String via, String token, boolean attemptReauth, boolean displayErrorDialog, final ResultCallback<AuthResult> callback) {
		DeviceInfo.getInstance(deviceInfo -> {
			ProgressDialog progressDialog = showProgressDialog(hostActivity);
			String prevAuth = AppPreferences.getPreviousUserAuthToken();
			if (!TextUtils.isEmpty(prevAuth) && attemptReauth && !Config.multiplayer_standalone_mode) {

				reauthAndHide(hostActivity, prevAuth, null, false, () -> {
					// The cast is guarded only by the MainActivity check, so MainActivity must
					// implement ReauthListener.
					if (hostActivity instanceof MainActivity && !hostActivity.isFinishing()) {
						((ReauthListener) hostActivity).onReauthFinished();
					}

					authorize(hostActivity, via, token, prevAuth, displayErrorDialog, deviceInfo, progressDialog, callback);
				});

			} else {
				authorize(hostActivity, via, token, prevAuth, displayErrorDialog, deviceInfo, progressDialog, callback);
			}
		});
	}

	/**
	 * Switches to a guest account by deauthorizing the stored token; the reply is saved under via
	 * "guest", and error dialogs are off.
	 */
	public void loginAsGuest(Activity hostActivity, final ResultCallback<AuthResult> callback) {
		DeviceInfo.getInstance(deviceInfo -> {
			ProgressDialog progressDialog = showProgressDialog(hostActivity);
			String prevAuth = AppPreferences.getAuthToken();

			deauthorizeRequest(prevAuth, deviceInfo)
					.flatMap(response -> handleAuthResponse("guest", response))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(createAuthObserver(hostActivity, progressDialog, false, callback));
		});
	}

	/**
	 * Once ReauthHelper reports done, the listener (if any) is notified before the dialog is
	 * dismissed; a null dialog is simply skipped.
	 */
	private static void reauthAndHide(Activity hostActivity, String oldAuthToken, ProgressDialog progressDialog, boolean displayErrorDialog, ReauthListener reauthListener) {
		ReauthHelper.reauthorize(hostActivity, oldAuthToken, displayErrorDialog, () -> {
			if (reauthListener != null) {
				reauthListener.onReauthFinished();
			}

			hideDialog(hostActivity, progressDialog);
		});
	}

	/**
	 * Runs on the io thread at subscribe time. Example: local id "default" with response id "u7"
	 * gives isUserChanged true but no reset, so the default profile is merged into; local "u1"
	 * with "u7" resets the game data (outside standalone mode) and the user before updateFrom;
	 * matching ids only merge.
	 */
	private Observable<AuthResult> handleAuthResponse(String via, AuthResponse response) {
		return Observable.create(emitter -> {
			if (response != null) {
				Logger.debug(TAG, "Authorize user response: " + response.toString());

				String oldUserId = User.getInstance().getId();
				final User responseUser = response.getUser();
				final boolean isUserChanged = !responseUser.getId().equals(oldUserId);

				if (isUserChanged && !oldUserId.equals("default")) {
					if (!Config.multiplayer_standalone_mode) {
						GameData.getInstance().reset();
					}
					User.getInstance().reset();
				}

				User.getInstance().updateFrom(responseUser);
				AppPreferences.setAuthToken(response.getAuthToken());
				AppPreferences.setAuthVia(via);

				emitter.onNext(new AuthResult(response.getUser(), isUserChanged));
				emitter.onComplete();
			} else {
				emitter.onError(new Throwable("Response is null!"));
			}
		});
	}

	/**
	 * Shared success and failure path for both login and guest switching. The user-changed
	 * listener and USER_CHANGED event fire only if the activity is alive and implements
	 * UserDataListener. Outside standalone mode the new token is reauthorized and that step hides
	 * the dialog; in standalone mode the dialog is hidden right before the callback.
	 */
	private Observer<? super AuthResult> createAuthObserver(Activity hostActivity, ProgressDialog dialog, boolean displayErrorDialog, final ResultCallback<AuthResult> callback) {
		return new DefaultSubscriber<AuthResult>() {

			@Override
			public void onNext(AuthResult result) {
				super.onNext(result);

				if (result.isUserChanged()) {
					if (hostActivity instanceof User.UserDataListener && AppUtils.isActivityAlive(hostActivity)) {
						((User.UserDataListener) hostActivity).onUserChanged();
						EventBus.post(AppEvent.USER_CHANGED);
					}
				}

				if (!Config.multiplayer_standalone_mode) {
					ReauthListener reauthListener = (hostActivity instanceof ReauthListener && !hostActivity.isFinishing()) ? ((ReauthListener) hostActivity) : null;
					reauthAndHide(hostActivity, AppPreferences.getAuthToken(), dialog, displayErrorDialog, reauthListener);
				}

				EventBus.post(AppEvent.USER_AUTHENTICATED);

				// In multiplayer mode the queue is disabled and restarted for this host, and the
				// callback waits until start reports back; otherwise the callback runs
				// immediately.
				if (Config.isMultiplayerMode()) {
					ActionQueue.getInstance().setEnabled(false);
					ActionQueue.getInstance().start(hostActivity, () -> {
						if (Config.multiplayer_standalone_mode) {
							hideDialog(hostActivity, dialog);
						}

						if (callback != null) {
							callback.onSuccess(result);
						}
					});
				} else {
					if (Config.multiplayer_standalone_mode) {
						hideDialog(hostActivity, dialog);
					}

					if (callback != null) {
						callback.onSuccess(result);
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				super.onError(e);
				// The flag is cleared only after the error has been reported, so a login retried
				// synchronously from callback.onError is dropped by the authInProgress check.
				hideDialog(hostActivity, dialog);
				NetworkErrorHandler.handleError(hostActivity, e, callback);
				authInProgress = false;
			}

			@Override
			public void onComplete() {
				super.onComplete();
				// handleAuthResponse completes right after its single onNext, so the flag clears
				// on success even while callbacks deferred by ActionQueue or reauth are still
				// pending.
				authInProgress = false;
			}
		};
	}

	/**
	 * Dismisses only when the activity is alive and the dialog exists and is showing, so the null
	 * dialogs from showProgressDialog or reauthAndHide are ignored.
	 */
	private static void hideDialog(Activity hostActivity, ProgressDialog dialog) {
		if (AppUtils.isActivityAlive(hostActivity) && dialog != null && dialog.isShowing()) {
			dismissDialog(dialog);
		}
	}

	public boolean isAuthInProgress() {
		return authInProgress;
	}

	/**
	 * Success is signalled from onComplete, so any response body is ignored: the callback gets
	 * null and then FACEBOOK_FRIENDS_DATA_UPDATED is posted. Errors, including a missing token, go
	 * to NetworkErrorHandler and are recorded to Crashlytics.
	 */
	public static void syncFacebookFriends(Context hostActivity, String facebookAccessToken, ResultCallback<Void> callback) {
		DeviceInfo.getInstance(deviceInfo -> updateFacebookFriends(facebookAccessToken, deviceInfo)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new DefaultSubscriber<Object>(){
					@Override
					public void onComplete() {
						super.onComplete();
						if (callback != null) {
							callback.onSuccess(null);
						}
						EventBus.post(AppEvent.FACEBOOK_FRIENDS_DATA_UPDATED);
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						NetworkErrorHandler.handleError(hostActivity, e, callback);
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}));
	}

	/**
	 * Uses a Retrofit Call rather than Rx, so replies arrive on Retrofit's callback executor, the
	 * main thread on Android. The friends list is cached in preferences before the callback, which
	 * must be non-null on success.
	 */
	public static void fetchFriends(Context context, ResultCallback<ArrayList<Friend>> callback) {
		DeviceInfo.getInstance(deviceInfo -> {
			String authToken = AppPreferences.getAuthToken();
			NetworkService networkService = NetworkServiceFactory.getInstance().createService(NetworkService.class);
			networkService.getFriendsSPStats(ApiUrls.friendsStatsUrl, deviceInfo.toJsonString(), authToken).enqueue(new Callback<FriendsResponse>() {
				@Override
				public void onResponse(Call<FriendsResponse> call, Response<FriendsResponse> response) {
					if (response.isSuccessful()) {
						ArrayList<Friend> friends = response.body().getFriendsList();
						AppPreferences.saveFriends(friends);
						callback.onSuccess(friends);
					} else {
						NetworkErrorHandler.handleResponseError(context, response, callback);
					}
				}

				@Override
				public void onFailure(Call<FriendsResponse> call, Throwable t) {
					NetworkErrorHandler.handleError(context, t, callback);
				}
			});
		});
	}

	/**
	 * Returns null when the activity is not alive; callers pass that null along, and hideDialog
	 * ignores it. The window background is made transparent so that only the progress_dialog
	 * layout is drawn.
	 */
	private static ProgressDialog showProgressDialog(Activity hostActivity) {
		ProgressDialog progressDialog = null;
		if (AppUtils.isActivityAlive(hostActivity)) {
			progressDialog = new ProgressDialog(hostActivity);
			progressDialog.show();

			Window window = progressDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_dialog);
		}

		return progressDialog;
	}

	/**
	 * dismiss throws IllegalArgumentException when the dialog's window is no longer attached; that
	 * case is recorded to Crashlytics, and any other exception is ignored.
	 */
	private static void dismissDialog(ProgressDialog progressDialog) {
		try {
			progressDialog.dismiss();
		} catch (final IllegalArgumentException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (final Exception e) {
			// Do nothing.
		}
	}
}
