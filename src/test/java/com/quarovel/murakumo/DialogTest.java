/*
 * Shows each dialog fragment on a plain Activity launched before every test, then checks what it
 * displays and what it reports back. Each dialog gets the same DialogListener, which appends
 * tag=object to answers, so a test's final assert on answers proves which callbacks ran, in which
 * order and with what value. The adapter tests bind rows by calling getView directly, one of them
 * backed by the media content provider defined here. The last test prepares the browser's tools
 * sub-menu by hand.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.quarovel.murakumo.activity.MainActivity;
import com.quarovel.murakumo.adapter.FileManagerAdapter;
import com.quarovel.murakumo.dialog.DialogListener;
import com.quarovel.murakumo.dialog.EditColorsDialogFragment;
import com.quarovel.murakumo.dialog.EditTextDialogFragment;
import com.quarovel.murakumo.dialog.ListDialogFragment;
import com.quarovel.murakumo.dialog.MessageDialogFragment;
import com.quarovel.murakumo.dialog.ProgressDialogFragment;
import com.quarovel.murakumo.dialog.RemoveDownloadDialogFragment;
import com.quarovel.murakumo.dialog.SelectFolderDialogFragment;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.MyUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dialogs, adapters and the tools sub-menu as their callers use them.
 */
public class DialogTest extends AppTest {
    private final List<Object> answers = new ArrayList<>();
    /**
     * The object's toString goes into the string, so a button press reads as its constant, a row
     * as its index and a list of rows as [0, 2].
     */
    private final DialogListener listener = (tag, object) -> answers.add(tag + "=" + object);
    /**
     * A bare platform Activity, so each dialog is seen on its own.
     */
    private Activity host;

    @Before
    public void startHost() {
        host = launch(Activity.class, new Intent());
    }

    private Dialog show(DialogFragment fragment, String tag) {
        // show commits a transaction and the idle runs it, so the dialog exists by the time
        // getDialog() is read.
        fragment.show(host.getFragmentManager(), tag);
        idle();
        return fragment.getDialog();
    }

    private static void tapRow(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        idle();
    }

    private static void pressBack(Dialog dialog) {
        // Only the key-up is dispatched, and the folder moves the test checks follow from that
        // event alone.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void messageDialogsTellWhichButtonWasPressed() {
        MessageDialogFragment one = MessageDialogFragment.newInstance(0, R.drawable.ic_common_warning, "Title", "Body");
        one.setDialogListener(listener);
        AlertDialog dialog = (AlertDialog) show(one, "one");
        assertEquals("Body", text(dialog, R.id.message));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The press is reported as BUTTON_POSITIVE under the tag the fragment was shown with.
        press(one, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment two = MessageDialogFragment.newInstance(1, R.drawable.ic_common_error, "", "Sure?", "Yes", "No");
        two.setDialogListener(listener);
        dialog = (AlertDialog) show(two, "two");
        // An empty title hides the whole title panel, and the last two strings give the button
        // texts, so the negative button reads No.
        assertEquals(View.GONE, dialog.findViewById(R.id.top_panel).getVisibility());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(two, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("one=" + DialogInterface.BUTTON_POSITIVE, "two=" + DialogInterface.BUTTON_NEGATIVE), answers);
    }

    @Test
    public void textListAndProgressDialogsAnswerTheirCaller() {
        EditTextDialogFragment edit = EditTextDialogFragment.newInstance(R.drawable.ic_control_rename, "Name", "Enter", "old");
        edit.setDialogListener(listener);
        Dialog dialog = show(edit, "edit");
        EditText field = dialog.findViewById(R.id.edit_text);
        assertEquals("old", field.getText().toString());
        field.setText("  new name ");
        // The listener receives the text trimmed to "new name", as the answers below show.
        press(edit, DialogInterface.BUTTON_POSITIVE);

        ListDialogFragment list = ListDialogFragment.newInstance(R.drawable.ic_menu_settings, "Pick", Arrays.asList("a", "b", "c"));
        list.setDialogListener(listener);
        dialog = show(list, "list");
        tapRow(dialog, 1);
        // Tapping a row answers its index, 1, and dismisses the list dialog.
        assertFalse(dialog.isShowing());

        dialog = show(ProgressDialogFragment.newInstance(R.drawable.ic_menu_download, "Wait", "Working"), "progress");
        assertEquals("Working", ((TextView) dialog.findViewById(R.id.custom_panel).findViewById(R.id.message)).getText().toString());
        // The progress dialog hides its positive button and sends no answer, so answers holds only
        // the two entries from the dialogs above.
        assertEquals(View.GONE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(Arrays.asList("edit=new name", "list=1"), answers);
    }

    @Test
    public void colourSlidersStoreTheColourWhenReleased() {
        EditColorsDialogFragment colors = EditColorsDialogFragment.newInstance(8, R.drawable.ic_menu_settings, "Accent");
        colors.setDialogListener(listener);
        Dialog dialog = show(colors, "colors");
        SeekBar red = dialog.findViewById(R.id.red_seek_bar);
        // The default accent, #d81b60, in steps of 5.
        assertEquals(43, red.getProgress());
        // Sliders move in steps of 5, so 216 / 5 = 43.2 shows as progress 43, while the label
        // keeps the exact 216, 27 and 96.
        assertEquals("R 216, G 27, B 96", text(dialog, R.id.rgb));
        red.setProgress(51);
        // Moving red to 51 gives 51 × 5 = 255, and the label now shows every channel as its slider
        // position times 5: 27 becomes 25 and 96 becomes 95.
        assertEquals("R 255, G 25, B 95", text(dialog, R.id.rgb));
        // Dragging alone stores nothing, so the stored value is still the default with its alpha.
        assertEquals("#ffd81b60", ColorDataManager.getColorData(host, 8));
        shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
        // Releasing the slider stores the shown colour as #rrggbb, where ff, 19 and 5f are 255, 25
        // and 95.
        assertEquals("#ff195f", ColorDataManager.getColorData(host, 8));
        press(colors, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("colors=" + DialogInterface.BUTTON_POSITIVE), answers);
    }

    @Test
    public void selectFolderBrowsesStopsAtItsRootAndReturnsTheFolder() throws Exception {
        File root = new File(MyUtil.getRootPath(host));
        // A folder, a hidden folder and a file are made under the root the dialog opens at.
        assertTrue(new File(root, "Movies").mkdirs());
        assertTrue(new File(root, ".cache").mkdirs());
        assertTrue(new File(root, "a.txt").createNewFile());
        SelectFolderDialogFragment select = SelectFolderDialogFragment.newInstance(R.drawable.ic_file_type_folder, "Choose", "OK", "Cancel");
        select.setDialogListener(listener);
        Dialog dialog = show(select, "select");
        // The root shows two rows for these three entries, and row 0 is Movies.
        assertEquals(2, ((ListView) dialog.findViewById(R.id.list_view)).getCount());
        tapRow(dialog, 0);
        assertEquals(root.getPath() + "/Movies", text(dialog, R.id.folder_path));
        // Movies is empty, so the empty-folder view shows.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_folder).getVisibility());
        pressBack(dialog);
        pressBack(dialog);
        // The first back goes up to the root; the second, at the root, neither moves higher nor
        // closes the dialog.
        assertEquals(root.getPath(), text(dialog, R.id.folder_path));
        assertTrue(dialog.isShowing());
        press(select, DialogInterface.BUTTON_POSITIVE);
        // The answer is the chosen folder as a File, printed by its path.
        assertEquals(Arrays.asList("select=" + root), answers);

        // Choosing the destination, the limit is the external storage, where a toast says so.
        dialog = show(SelectFolderDialogFragment.newInstance(R.drawable.ic_file_type_folder,
                host.getString(R.string.destination_folder), "OK", "Cancel"), "destination");
        pressBack(dialog);
        // For a dialog titled with the destination_folder text, one back reaches the external
        // storage directory.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), text(dialog, R.id.folder_path));
        pressBack(dialog);
        // A further back stays there and shows the only_internal_storage toast.
        assertEquals(host.getString(R.string.only_internal_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeDownloadReturnsTheCheckedRows() {
        RemoveDownloadDialogFragment remove = RemoveDownloadDialogFragment.newInstance(Arrays.asList("a.mp4", "b.mp4", "c.mp4"));
        remove.setDialogListener(listener);
        AlertDialog dialog = (AlertDialog) show(remove, "remove");
        // With nothing checked, the positive button starts disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        tapRow(dialog, 2);
        tapRow(dialog, 0);
        // Taps toggle rows: 2 on, 0 on, 2 off, 2 on, which leaves rows 0 and 2 checked.
        tapRow(dialog, 2);
        tapRow(dialog, 2);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        press(remove, DialogInterface.BUTTON_POSITIVE);
        // The checked rows come back as one list in ascending order.
        assertEquals(Arrays.asList("remove=[0, 2]"), answers);
    }

    @Test
    public void fileManagerRowsShowWhatEachFileIs() throws Exception {
        File folder = new File(host.getFilesDir(), "folder");
        assertTrue(new File(folder, "x").mkdirs());
        assertTrue(new File(folder, "y").createNewFile());
        File notes = new File(host.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            // Writes 1500 zero bytes, which the row shows as 1.5 KB.
            out.write(new byte[1500]);
        }
        FileManagerAdapter adapter = new FileManagerAdapter(host, Arrays.asList(folder, notes));
        FrameLayout parent = new FrameLayout(host);
        View folderRow = adapter.getView(0, null, parent);
        assertEquals("folder", ((TextView) folderRow.findViewById(R.id.file_name)).getText().toString());
        // A folder's size is its entry count, so x and y make 2 items.
        assertEquals("2 items", ((TextView) folderRow.findViewById(R.id.file_size)).getText().toString());
        // The row's icon takes the accent colour; the same picture elsewhere keeps its own.
        assertNotNull(folderRow.findViewById(R.id.file_image).getBackground().getColorFilter());
        assertNull(host.getDrawable(R.drawable.ic_file_type_folder).getColorFilter());
        View fileRow = adapter.getView(1, null, parent);
        assertEquals("1.5 KB", ((TextView) fileRow.findViewById(R.id.file_size)).getText().toString());
        // The date is shown in digits as year/month/day hour:minute.
        assertTrue(((TextView) fileRow.findViewById(R.id.file_last_modified)).getText().toString()
                .matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
        adapter.addSelectedPosition(1);
        // Passing the old row as convertView rebinds it, so the selected position now shows its
        // check mark; the folder row was bound before the selection and keeps its mark invisible.
        assertEquals(View.VISIBLE, adapter.getView(1, fileRow, parent).findViewById(R.id.check_mark).getVisibility());
        assertEquals(View.INVISIBLE, folderRow.findViewById(R.id.check_mark).getVisibility());
    }

    /** The media store's side: every file is known, and its thumbnail is the app's image icon. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query gets a cursor over the requested columns with one row holding 1L, so any
         * file looks as if it is found.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1L});
            return cursor;
        }
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
            // Copies the app's image icon to the cache as thumbnail.png, replacing any earlier
            // copy, and hands it out read-only. -1 is AssetFileDescriptor.UNKNOWN_LENGTH, so the
            // whole file is read.
            File picture = new File(getContext().getCacheDir(), "thumbnail.png");
            try (InputStream in = getContext().getResources().openRawResource(R.drawable.ic_file_type_image)) {
                Files.copy(in, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Only FileNotFoundException may leave this method, so a copy failure is rethrown
                // as one with the same message.
                throw new FileNotFoundException(e.getMessage());
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
        }
        /**
         * The remaining operations do nothing, because the test only queries and opens thumbnails.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLateThumbnailIsNotDrawnOnARowThatShowsAnotherFile() throws Exception {
        // Native graphics mode lets the thumbnail bitmap really be decoded, and registering under
        // the MediaStore authority routes the adapter's media lookups to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File picture = new File(host.getFilesDir(), "cat.png");
        File notes = new File(host.getFilesDir(), "notes.txt");
        assertTrue(picture.createNewFile() && notes.createNewFile());
        FileManagerAdapter adapter = new FileManagerAdapter(host, Arrays.asList(picture, notes));
        FrameLayout parent = new FrameLayout(host);
        // The picture's row is scrolled away and reused for the notes before its thumbnail comes.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        Drawable icon = row.findViewById(R.id.file_image).getBackground();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to about 30 seconds for the thumbnail work to post to the main looper, and the
        // assert makes sure it did.
        for (int i = 0; i < 300 && main.isIdle(); i++) {
            Thread.sleep(100);
        }
        assertFalse(main.isIdle());
        idle();
        // After that late work runs, the row still holds the same Drawable object it got for the
        // notes.
        assertSame(icon, row.findViewById(R.id.file_image).getBackground());
    }

    @Test
    public void theToolsSubMenuHandsItsClicksToTheBrowser() {
        MainActivity main = startBrowser();
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        MenuItem tools = menu.findItem(R.id.action_tools);
        SubMenu subMenu = tools.getSubMenu();
        tools.getActionProvider().onPrepareSubMenu(subMenu);
        // Preparing twice still leaves 5 items, so a second preparation does not add them again.
        tools.getActionProvider().onPrepareSubMenu(subMenu);
        assertEquals(5, subMenu.size());
        MenuItem home = subMenu.findItem(R.id.action_home);
        webView(main).loadUrl("https://elsewhere.example/");
        // The provider leaves the click to the activity's own menu handling.
        assertFalse(((MenuItem.OnMenuItemClickListener) tools.getActionProvider()).onMenuItemClick(home));
        // Called by hand, as the platform does after the provider returns false; home then loads
        // the default page again.
        main.onOptionsItemSelected(home);
        assertEquals("https://www.wikipedia.org/", lastLoaded(main));
    }
}
