package com.soltera.marshmallow.records;

import android.util.Base64;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ConfigPrefs;

import stubserver.StubServer;

/** The signed-in state the records screens need, reached through the app's own start. */
final class Session {
    private static AppHost current;

    private Session() {
    }

    /** Closes the test's screens while its app still runs (their receivers are unregistered then). */
    static void end() {
        ActivityStack.finishAll();
        if (current != null) {
            current.run(100);
            current = null;
        }
    }

    /** The account is remembered, so the start logs it in and opens the main screen. */
    static AppHost signIn(String username) {
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        String password = (String) StubServer.account(username).get("password");
        ConfigPrefs.getInstance().putString("username", username);
        ConfigPrefs.getInstance().putString("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
        AppHost host = current = AppHost.launch();
        // the splash ad's "skip", as a user taps it
        host.until("splash ad", () -> host.top().findViewById(R.id.rl_splash_two) != null
                && host.top().findViewById(R.id.rl_splash_two).isShown());
        host.click(R.id.rl_tiao);
        host.until(MainActivity.class);
        return host;
    }
}
