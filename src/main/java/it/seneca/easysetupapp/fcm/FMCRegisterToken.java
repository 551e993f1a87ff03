package it.seneca.easysetupapp.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import it.seneca.easysetupapp.Selector;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the stored push token (sp_token) to the token server and sets sp_token_send once the
 * server took it. The server's address is the system property "token.server" (an http URL);
 * without it, or when the server cannot be reached, the token stays unsent and Selector starts
 * this service again at its next start. Starts are handled one at a time off the main thread, and
 * the service stops itself when none is left.
 */
public class FMCRegisterToken extends IntentService {

    public FMCRegisterToken() {
        super("FMCRegisterToken");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = getSharedPreferences(Selector.TAG, MODE_PRIVATE);
        String token = sp.getString("sp_token", "");
        // A token already sent by an earlier start is not sent twice.
        if (token.length() == 0 || sp.getBoolean("sp_token_send", false))
            return;

        String server = System.getProperty("token.server");
        if (server == null) {
            Log.d(Selector.TAG, "No token server set");
            return;
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(server).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(token.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            con.disconnect();
            // Only a token the server took, and that no new token has replaced meanwhile, counts
            // as sent.
            if (code == HttpURLConnection.HTTP_OK && token.equals(sp.getString("sp_token", "")))
                sp.edit().putBoolean("sp_token_send", true).commit();
        } catch (IOException e) {
            Log.d(Selector.TAG, "Token not sent: " + e);
        }
    }
}
