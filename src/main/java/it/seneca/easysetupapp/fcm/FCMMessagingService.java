package it.seneca.easysetupapp.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.seneca.easysetupapp.Selector;

import java.util.Map;

/**
 * Receives the pushed messages and tokens. A message's data keys "title", "body" and "url" are
 * kept in Selector's preferences, whose menu shows them; a new token is kept and sent to the
 * token server by FMCRegisterToken.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        getSharedPreferences(Selector.TAG, MODE_PRIVATE)
                .edit()
                .putString("sp_title", valueOf(data, "title"))
                .putString("sp_body", valueOf(data, "body"))
                .putString("sp_url", valueOf(data, "url"))
                .apply();
    }

    @Override
    public void onNewToken(String token) {
        saveNewToken(this, token);
    }

    /**
     * Stores token as not yet sent and starts FMCRegisterToken to send it.
     */
    public static void saveNewToken(Context context, String token) {
        SharedPreferences sp = context.getSharedPreferences(Selector.TAG, Context.MODE_PRIVATE);
        sp.edit()
                .putString("sp_token", token)
                .putBoolean("sp_token_send", false)
                .commit();
        context.startService(new Intent(context, FMCRegisterToken.class));
    }

    private static String valueOf(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
