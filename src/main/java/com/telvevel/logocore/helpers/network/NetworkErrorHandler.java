/*
 * Turns failed network calls into either an error string for a ResultCallback or a recovery
 * action. For HttpExceptions and error responses, the JSON error body is parsed into an Error
 * model. A body with a friendly message goes to handleApiError, which may open a login dialog or
 * start a guest relogin instead of reporting. Other failures map the HTTP status or a connection
 * failure to a localized message.
 */
package com.telvevel.logocore.helpers.network;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.AuthStateUtils.AuthStateHost;
import com.telvevel.logocore.helpers.GuestSessionManager;
import com.telvevel.logocore.helpers.GuestSessionManager.SessionManagerHolder;
import com.telvevel.logocore.helpers.JsonHelper;
import com.telvevel.logocore.helpers.share.LobbyHost;
import com.telvevel.logocore.helpers.share.MultiplayerHost;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.BaseActivity;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import app.R;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

public class NetworkErrorHandler {

	/**
	 * For non-2xx Retrofit responses; when the body is missing, errorData is null and nothing
	 * reaches the callback.
	 */
	public static void handleResponseError(Context context, Response response, AuthManager.ResultCallback callback) {
		com.telvevel.logocore.models.Error errorData = parseErrorBody(response);
		handleApiError(context, errorData, callback);
	}

	/**
	 * Starts from the unknown-error string. Example: an HttpException with code 404 and no
	 * friendly message in its body yields error_bad_request, while code 503 falls to the default
	 * error_http.
	 */
	public static void handleError(Context context, Throwable t, AuthManager.ResultCallback callback) {
		String message = ResourceUtils.getString(R.string.error_unknown);
		if (t instanceof HttpException) {
			HttpException e = (HttpException) t;

			Response response = e.response();
			if (response != null) {
				com.telvevel.logocore.models.Error errorData = parseErrorBody(response);
				if (errorData != null && !TextUtils.isEmpty(errorData.getFriendlyMessage())) {
					handleApiError(context, errorData, callback);
					return;
				}
			}

			switch (e.code()) {
				case 403:
				case 404:
				case 400:
					message = ResourceUtils.getString(R.string.error_bad_request);
					break;
				case 401:
					message = ResourceUtils.getString(R.string.error_unauthorized);
					break;
				case 500:
					message = ResourceUtils.getString(R.string.error_server);
					break;
				default:
					message = ResourceUtils.getString(R.string.error_http);
			}
		} else if (t instanceof ConnectException) {
			message = ResourceUtils.getString(R.string.error_no_connection);
		}

		Logger.error(AuthManager.TAG, "Error: " + t.getMessage());
		Logger.error(AuthManager.TAG, "Error: " + t.getCause());
		Logger.error(AuthManager.TAG, "Error: " + t.getLocalizedMessage());
		Logger.error(AuthManager.TAG, "Error: " + Arrays.toString(t.getStackTrace()));
		// Throwable.getSuppressed is only available from API 19.
		if (Build.VERSION.SDK_INT >= 19) {
			Logger.error(AuthManager.TAG, "Error: " + Arrays.toString(t.getSuppressed()));
		}

		if (callback != null) {
			callback.onError(message);
		}
	}

	/**
	 * Only action "reauth" with code 204, 161 or 201 and a live BaseActivity host counts as
	 * handled; a handled error never calls the callback. Everything else reports the friendly
	 * message when one is present.
	 */
	private static void handleApiError(Context context, com.telvevel.logocore.models.Error errorData, AuthManager.ResultCallback callback) {
		if (errorData != null) {
			boolean handled = false;

			switch(errorData.getAction()) {
				case "reauth":
					switch(errorData.getCode()) {
						case 204: // Facebook error.
							// The host must also implement AuthStateHost, since the cast is
							// checked only against BaseActivity.
							if (context instanceof BaseActivity && isActivityAlive(context)) {
								((AuthStateHost)context).getAuthState().setAuthorized(false);
								AchievementDialogs.showLoginDialog(((BaseActivity) context).getSupportFragmentManager(), "facebook");
								handled = true;
							}
							break;
						case 161:
						case 201:
							if (context instanceof BaseActivity && isActivityAlive(context)) {
								// Chooses the host for the current screen state: multiplayer
								// first, then lobby, else the guest session manager, each cast
								// without a check. Relogin is skipped while AuthManager is
								// authorizing, yet handled is still set, so no message is shown.
								if (AuthStateUtils.isMultiplayerActive()) {
									MultiplayerHost multiplayerHost = ((MultiplayerHost.MultiplayerHostProvider)context).getMultiplayerHost();
									if (multiplayerHost != null && !AuthManager.getInstance().isAuthInProgress()) {
										clearSession();
										multiplayerHost.loginGuest(false);
									}
								} else if (AuthStateUtils.isLobbyActive()) {
									LobbyHost lobbyHost = ((LobbyHost.LobbyHostProvider)context).getLobbyHost();
									if (lobbyHost != null && !AuthManager.getInstance().isAuthInProgress()) {
										clearSession();
										lobbyHost.loginGuest(false);
									}
								} else {
									GuestSessionManager sessionManager = ((SessionManagerHolder) context).getSessionManager();
									if (sessionManager != null && !AuthManager.getInstance().isAuthInProgress()) {
										clearSession();
										sessionManager.loginGuest(false);
									}
								}
								handled = true;
							}
							break;
					}
			}

			if (!handled) {
				String errorMessage = errorData.getFriendlyMessage();
				if (!TextUtils.isEmpty(errorMessage) && callback != null) {
					Logger.error("OkHttp", errorMessage);
					callback.onError(errorMessage);
				}
			}
		}
	}

	/**
	 * A non-empty current token is kept as the previous user's token, so a later loginWithToken
	 * can reauthorize it; the active token is then cleared.
	 */
	private static void clearSession() {
		String currentUserAuthToken = AppPreferences.getAuthToken();
		if (!currentUserAuthToken.isEmpty()) {
			AppPreferences.setPreviousUserAuthToken(currentUserAuthToken);
		}
		AppPreferences.clearAuthToken();
	}

	/**
	 * errorBody.string() consumes the body, so it can be read once per response; on IOException
	 * the trace is printed and null is returned.
	 */
	private static com.telvevel.logocore.models.Error parseErrorBody(Response response) {
		ResponseBody errorBody = response.errorBody();
		if (errorBody != null) {
			try {
				String errorMessage = errorBody.string();
				Logger.error(AuthManager.TAG, "Error data: " + errorMessage);
				return JsonHelper.fromJson(errorMessage, com.telvevel.logocore.models.Error.class);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A context that is not an Activity counts as not alive; isDestroyed is only available from
	 * API 17.
	 */
	public static boolean isActivityAlive(Context context) {
		if (context instanceof Activity) {
			if (Build.VERSION.SDK_INT >= 17) {
				return !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
			} else {
				return !((Activity) context).isFinishing();
			}
		}

		return false;
	}
}
