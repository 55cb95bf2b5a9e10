/*
 * Holds the steps the account tests share: typing and reading views on the top activity, reading
 * toasts and string resources, spaced taps, a full login, and fakes for the apps a picture picker
 * hands off to. The picture helpers work together: pick chooses an item in the showing dialog and
 * returns the intent the app sent out, picture writes a small JPEG, and pickFromGallery or
 * takePhoto write the file each outside app would and send its result back to the screen that
 * asked. grantPictures must run first so the screens hold the permissions and the media store call
 * is answered.
 */
package com.soltera.marshmallow.user;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Steps a user takes on the account screens, shared by the user/ tests. */
final class UserSteps {
    private UserSteps() {
    }

    /** Taps a send-code button and runs the app until its countdown runs (the code was sent). */
    static AppHost sendCode(int button, AppHost host) {
        tap(button, host);
        // The button turning disabled is taken as the sign that the countdown started.
        return host.until("the code sent", () -> !host.top().findViewById(button).isEnabled());
    }

    /**
     * Sets the text directly on the top activity's view, which must be an EditText.
     */
    static void type(int id, String text, AppHost host) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    static String text(int id, AppHost host) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * The latest toast's text from Robolectric's record, or null if none has shown since the last
     * reset.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks a button again later than the app's double-tap guard. */
    static AppHost tap(int id, AppHost host) {
        // Moves the clock by 600 before clicking so repeated presses of one button are not dropped
        // by the guard.
        return host.advance(600).click(id);
    }

    /** Logs in on the login screen, as a user does, and waits for the main screen. */
    static AppHost login(String username, String password) {
        AppHost host = AppHost.start(LoginActivity.class);
        type(R.id.et_login_user, username, host);
        type(R.id.et_login_password, password, host);
        // tap rather than click, so a login right after an earlier button press is not swallowed.
        tap(R.id.btn_login_commit, host).until(MainActivity.class);
        return host;
    }

    /** The user allows camera and storage; the phone's media store is there for the camera's output. */
    static void grantPictures() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers the fake provider under the media store authority so the camera path's call
        // reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Plays the phone's media store for the one call the system makes when an app asks the camera to
     * write a file (apps below API 30): the file is scanned and its address handed back.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Treats arg as a file path and hands back its file Uri under EXTRA_STREAM; method and
         * extras are ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true reports the provider as started.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Chooses "gallery" or "camera" in the picture picker that is showing; returns the intent it sent out. */
    static Intent pick(int choice, AppHost host) {
        // The picker must be the most recent dialog Robolectric recorded.
        Dialog picker = ShadowDialog.getLatestDialog();
        View item = find(picker.getWindow().getDecorView(), string(choice));
        item.performClick();
        // The count of outside intents is taken after the click and the step waits for it to grow;
        // the last intent in the list is the one returned.
        int before = host.outside.size();
        host.until("the picker's intent", () -> host.outside.size() > before);
        return host.outside.get(host.outside.size() - 1);
    }

    private static View find(View v, String text) {
        // Depth-first search returning the first TextView whose text equals the label, or null if
        // none, on which pick then fails.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small picture file, as the gallery or camera app would leave it. */
    static Uri picture(File file, int color) throws IOException {
        // Creates missing parent folders so an output path the app named can be written.
        file.getParentFile().mkdirs();
        // A 64 by 48 picture of one colour saved as JPEG at quality 90, so the colour reads back
        // only approximately.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Plays the gallery and then the crop app: a picture picked, then cropped into the file the app names. */
    static void pickFromGallery(AppHost host) throws IOException {
        Activity screen = host.top();
        Intent gallery = pick(R.string.avatar_picker_gallery, host);
        // A nanoTime suffix keeps repeated picks from reusing a file; this picture is blue, while
        // the cropped one below is green, so the two can be told apart.
        Uri picked = picture(new File(screen.getCacheDir(), "gallery-" + System.nanoTime() + ".jpg"), Color.BLUE);
        // Answers the gallery intent with the picked file as data; the app then sends a crop
        // request.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        int before = host.outside.size();
        host.until("the crop request", () -> host.outside.size() > before);
        Intent crop = host.outside.get(host.outside.size() - 1);
        // The crop request names its output file, and the cropped picture is written there before
        // the result goes back.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), Color.GREEN);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Plays the camera app: a photo written where the app asked for it. */
    static void takePhoto(AppHost host) throws IOException {
        Activity screen = host.top();
        Intent camera = pick(R.string.avatar_picker_camera, host);
        // The camera intent carries the output file the app expects; the red photo is written
        // there and the result carries no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), Color.RED);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }
}
