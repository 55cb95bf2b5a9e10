/*
 * Runs the app the way a phone would and reports what it ends on. It first sets the server and the
 * preferences from system properties, then launches through AppHost and steps for the given number
 * of seconds. Afterwards it prints the visible non-empty texts of the top screen and saves a
 * drawing of its window as a PNG.
 */
package com.soltera.marshmallow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.marshmallow.util.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: runs the app like a phone does, against the backend stand-in. Not a test (its name does not
 * end in Test); run it with
 *   mvn -q test -Dtest=AppLauncher [-Dapp.seconds=12] [-Dapp.firstRun=false] [-Dapp.account=alice] [-Dapp.authorised=false]
 * app.firstRun=false skips the welcome carousel; app.account remembers that stand-in account (auto-login);
 * app.authorised=false makes the gateway answer that this phone is not authorised at any merchant.
 * Prints the screen on top with its texts and writes target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        StubServer.ensureStarted();
        // With the property absent, the default "true" keeps the phone authorised.
        StubServer.setAuthorised(Boolean.parseBoolean(System.getProperty("app.authorised", "true")));
        if (!Boolean.parseBoolean(System.getProperty("app.firstRun", "true"))) {
            ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        }
        String account = System.getProperty("app.account", "");
        if (!account.isEmpty()) {
            // Uses the password that StubServer holds for that account, so an unknown account name
            // fails here.
            AppHost.remember(account, (String) StubServer.account(account).get("password"));
        }
        // The seconds become milliseconds as a long; the default of 12 gives 12000.
        AppHost host = AppHost.launch().run(1000L * Integer.getInteger("app.seconds", 12));
        Activity top = host.top();
        System.out.println("on top: " + top.getClass().getName());
        View decor = top.getWindow().getDecorView();
        dump(decor, "  ");
        // Sized from the laid-out window; a window with zero width or height makes createBitmap
        // throw.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // the first frame starts Glide's cross-fades; the second shows the pictures
        decor.draw(new Canvas(bmp));
        host.advance(500);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screenshots/app.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children get the same indent as their parent, so the printout is a flat list in
                // tree order.
                dump(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
