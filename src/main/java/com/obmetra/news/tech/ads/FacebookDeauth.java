/*
 * Revokes the app's Facebook permissions for the current user and then logs out locally.
 * revokePermissions first checks isFacebookLoggedIn, then sends an asynchronous Graph DELETE to
 * me/permissions with the current access token. The callback shows a toast if the request fails,
 * and it calls LoginManager.logOut only when the response reports success.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.obmetra.news.tech.R;

import org.json.JSONException;

public class FacebookDeauth {
    public static void revokePermissions(final Context context){
        // Without an active token that has granted permissions, no request is sent and the user
        // only sees a toast.
        if (!isFacebookLoggedIn()) {
            Toast.makeText(context, R.string.app_not_logged_in, Toast.LENGTH_SHORT).show();
            return;
        }

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    if (response.getError() != null) {
                        Toast.makeText(context, context.getResources().getString(R.string.failed_to_deauth)+response.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        // If "success" is missing, getBoolean throws a JSONException, which is
                        // swallowed, so no logout happens.
                        if (response.getJSONObject().getBoolean("success")) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                } catch (JSONException e) {
                    // Ignore
                }
            }
        };

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/permissions",
                new Bundle(),
                HttpMethod.DELETE,
                callback
        ).executeAsync();
    }

    public static boolean isFacebookLoggedIn() {
        // Because && short-circuits, the current token is only dereferenced after it is known to
        // be active.
        return AccessToken.isCurrentAccessTokenActive() && !AccessToken.getCurrentAccessToken().getPermissions().isEmpty();
    }
}
