/*
 * Exercises the Z-KEY screen's file commands through their real dialogs: saving under a typed
 * name, loading a saved file back into the pages, sharing checked files as content URIs, and also
 * Selector's storage permission request. Files live in a Z-KEY folder under the app's external
 * files directory. The file and text helpers write and read them as UTF-8, so a test can seed
 * files and check saved content directly. latest returns the most recent alert dialog Robolectric
 * recorded, and comparing dialogs by identity tells whether a click opened a new one.
 */
package it.seneca.easysetupapp.filexplorer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.Selector;
import it.seneca.easysetupapp.TestBench;
import it.seneca.easysetupapp.z_key.ZKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static it.seneca.easysetupapp.TestBench.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: saving, loading and sharing configuration files on the Z-KEY screen; the permission. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The save test reads its file from here, so this must be the folder the screen saves into and
     * lists from.
     */
    private final File folder = new File(app.getExternalFilesDir(null), "Z-KEY");

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private File file(String name, String text) throws Exception {
        // In a fresh test environment the folder may not exist yet. It is created before writing,
        // and the written file is returned.
        folder.mkdirs();
        return Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Save on the last page, the name typed, OK: returns the save dialog. */
    private static AlertDialog saveAs(ZKey a, String name) {
        a.findViewById(R.id.butSave).performClick();
        idle();
        AlertDialog d = latest();
        ((EditText) d.findViewById(R.id.sf_etFileName)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    @Test
    public void saveAddsTheExtensionAndAsksBeforeOverwriting() throws Exception {
        // Instrument id 0 is the row that makes Selector open the ZKey screen.
        ZKey a = TestBench.open(0);
        a.findViewById(R.id.mcl_newConfig).performClick();
        ((EditText) a.findViewById(R.id.et_note)).setText("first");
        // An empty name keeps the dialog open. "setup" closes it and is saved as setup.zkey, so
        // the extension is added.
        assertTrue(saveAs(a, "").isShowing());
        assertFalse(saveAs(a, "setup").isShowing());
        File saved = new File(folder, "setup.zkey");
        assertTrue(text(saved).contains("NOTE=first"));

        ((EditText) a.findViewById(R.id.et_note)).setText("second");
        AlertDialog d = saveAs(a, "setup");
        // Saving under the same name opens a second dialog, distinct from the save dialog, that
        // asks before overwriting. Its positive button writes the new note and also closes the
        // save dialog.
        AlertDialog ask = latest();
        assertNotSame(d, ask);
        assertEquals(a.getString(R.string.file_already_exist), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(text(saved).contains("NOTE=second"));
    }

    @Test
    public void loadListsTheSavedFilesAndFillsThePages() throws Exception {
        ZKey a = TestBench.open(0);
        AlertDialog before = latest();
        a.findViewById(R.id.mcl_loadConfigFF).performClick();
        // With no saved file, load opens no dialog, so the latest dialog is still the one from
        // before.
        assertSame(before, latest());

        file("net.zkey", "[CONFIGURATION]\nIP ADDR 1=10\nWEBSRV PORT=8080\n");
        file("notes.txt", "x");
        a.findViewById(R.id.mcl_loadConfigFF).performClick();
        idle();
        AlertDialog d = latest();
        // Only the .zkey file is listed; notes.txt is left out by its extension.
        assertArrayEquals(new CharSequence[]{"net.zkey"}, shadowOf(d).getItems());
        shadowOf(d).clickOnItem(0);
        idle();
        assertFalse(d.isShowing());
        assertEquals("8080", ((TextView) a.findViewById(R.id.zkey_etWebServer)).getText().toString());
        // Picking the file closes the list and fills the pages. The file gives only IP ADDR 1, so
        // only the first part of the shown address is checked.
        assertTrue(((TextView) a.findViewById(R.id.zkey_etIP)).getText().toString().startsWith("10."));
    }

    @Test
    public void shareSendsTheCheckedFilesAsProviderUris() throws Exception {
        ZKey a = TestBench.open(0);
        file("a.zkey", "A");
        file("b.zkey", "B");
        a.findViewById(R.id.mcl_shareConfigFF).performClick();
        idle();
        AlertDialog d = latest();
        assertArrayEquals(new CharSequence[]{"a.zkey", "b.zkey"}, shadowOf(d).getItems());
        // Item 1 checks b.zkey alone, so exactly one URI is expected.
        shadowOf(d).clickOnItem(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The started activity is a chooser, with the real send intent wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("it.seneca.easysetupapp.provider", uris.get(0).getAuthority());
        // Opening the URI through the content resolver returns "B", which proves the URI leads to
        // the checked file.
        try (InputStream in = a.getContentResolver().openInputStream(uris.get(0))) {
            assertEquals("B", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void selectorAsksForTheStoragePermissionUntilGranted() {
        Selector s = Robolectric.buildActivity(Selector.class).setup().get();
        // The first Selector asks for the write permission. Once it is granted, a new Selector
        // asks for nothing.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(s).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s = Robolectric.buildActivity(Selector.class).setup().get();
        assertNull(shadowOf(s).getLastRequestedPermission());
    }
}
