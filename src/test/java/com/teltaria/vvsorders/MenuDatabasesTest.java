/*
 * Tests the main screen's database menu: creating, opening, deleting and importing databases at
 * the paid level, sending the current one, and the refusal of the paid actions when unpaid. Before
 * each test, Downloads is set to a real folder under external storage, so that import and send
 * deal with actual files. startPaid raises the static paid level after the activity is built. pick
 * chooses an entry of a list dialog by its label. Results are checked through
 * MainActivity.currentBaseName, the toolbar title, the saved preference, the files in the
 * databases folder and the path of the open BarList.database.
 */
package com.teltaria.vvsorders;

import static com.teltaria.vvsorders.MenuTest.menu;
import static com.teltaria.vvsorders.MenuTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The databases menu (issue 10): paid jobs with several databases, and their refusal unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MenuDatabasesTest extends MainTestBase {

    @Before
    public void downloadsOnExternalStorage() {
        ExchangeBaseTest.clearFileProviderCache();
        // as on a device, Downloads lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** The paid level, set by test code only. */
    static MainActivity startPaid() {
        // The activity is built unpaid, and the static level and pro flag are set afterwards;
        // setUp in MainTestBase resets them before the next test.
        MainActivity main = startMain();
        MainActivity.purchaseLevel = 2;
        MainActivity.setProEnabled(true);
        return main;
    }

    static AlertDialog latest() {
        // Unlike the dialog helper in ItemsListsTest, this does not idle first; callers idle after
        // the action that opened the dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(AlertDialog list, String name) {
        // The items are turned into a list so an entry can be found by its label; the assertion
        // message shows every entry when the name is missing.
        List<CharSequence> items = Arrays.asList(shadowOf(list).getItems());
        assertTrue(items + " has " + name, items.contains(name));
        // indexOf gives the position in the dialog's own order, which is what clickOnItem needs.
        shadowOf(list).clickOnItem(items.indexOf(name));
        MenuTest.idle();
    }

    static void newBase(MainActivity main, String name) {
        menu(main, R.id.action_base_new);
        ((EditText) shadowOf(latest()).getView()).setText(name);
        // The dialog's view is the name field; the positive button creates the base, and idle lets
        // the switch to it complete.
        MenuTest.click(latest(), AlertDialog.BUTTON_POSITIVE);
        MenuTest.idle();
    }

    static String title(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getTitle().toString();
    }

    @Test
    public void newOpenAndDeleteWorkWithSeveralDatabases() throws Exception {
        MainActivity main = startPaid();
        newBase(main, "second");
        // "second" was given without an extension and "third.base" with one; both end up as files
        // named *.base, as the asserts on the title and file show.
        newBase(main, "third.base");
        assertEquals("third.base", MainActivity.currentBaseName);
        assertEquals("third.base - VVS Orders", title(main));
        // The chosen base is stored in the "Database" preferences under CurrBaseName.
        assertEquals("third.base", main.getSharedPreferences("Database", 0).getString("CurrBaseName", ""));
        assertTrue(main.getDatabasePath("second.base").exists());

        // Android 9+ keeps SQLite's WAL files beside a database: they are no databases to pick
        for (String side : new String[]{"second.base-wal", "second.base-shm"})
            assertTrue(new File(main.getDatabasePath("second.base").getParent(), side).createNewFile());
        // The open list must show only the .base files: the default orders.base and the two new
        // ones. It is sorted before comparing because the dialog's order is not fixed.
        menu(main, R.id.action_base_open);
        assertEquals(Arrays.asList("orders.base", "second.base", "third.base"),
                Arrays.asList(shadowOf(latest()).getItems()).stream().map(Object::toString).sorted().collect(java.util.stream.Collectors.toList()));
        pick(latest(), "second.base");
        assertEquals("second.base", MainActivity.currentBaseName);
        assertEquals("second.base - VVS Orders", title(main));
        // Opening a base reopens BarList.database on that file.
        assertTrue(BarList.database.db.getPath().endsWith("second.base"));

        menu(main, R.id.action_base_delete);
        // The delete list holds all three bases, including the one that is open.
        assertEquals(3, shadowOf(latest()).getItems().length);
        pick(latest(), "third.base");
        // The confirmation quotes the chosen file name.
        assertEquals("Delete the database \"third.base\"?", message(latest()));
        MenuTest.click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(main.getDatabasePath("third.base").exists());
        // the current database is open again
        assertTrue(BarList.database.db.isOpen());
        // After a delete, the database reopened is still the current one, second.base.
        assertTrue(BarList.database.db.getPath().endsWith("second.base"));
    }

    @Test
    public void unpaidNewOpenDeleteAndImportStopAtTheirCheck() {
        MainActivity main = startMain();
        // Each of the four paid actions must stop at the NoView dialog and do nothing else.
        for (int id : new int[]{R.id.action_base_new, R.id.action_base_open, R.id.action_base_delete, R.id.action_base_import}) {
            menu(main, id);
            AlertDialog d = latest();
            assertEquals(main.getString(R.string.NoViewMessage), message(d));
            assertEquals(main.getString(R.string.NoViewTitle), shadowOf(d).getTitle().toString());
            // Each refusal dialog is closed before the next action opens its own.
            d.dismiss();
        }
        assertEquals("orders.base", MainActivity.currentBaseName);
        // No new .base file was created by any of the refused actions.
        assertEquals(Arrays.asList("orders.base"), Arrays.asList(main.databaseList()).stream()
                .filter(n -> n.endsWith(".base")).collect(java.util.stream.Collectors.toList()));
        // Reshows the last refusal dialog; its positive button must lead to the Registration
        // screen.
        latest().show();
        MenuTest.click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Registration.class.getName(), MenuTest.nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void importCopiesABaseFileFromDownloadsAndBacksUpOneOfTheSameName() {
        MainActivity main = startPaid();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File src = new File(downloads, "shop.base");
        // Builds a real SQLite file in Downloads with a marker table of one row, so an imported
        // copy can be told apart later.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(src, null);
        other.execSQL("create table marker (v text)");
        other.execSQL("insert into marker values ('first')");
        other.close();

        menu(main, R.id.action_base_import);
        pick(latest(), "shop.base");
        // A new name is imported without a question, and the current base stays orders.base and
        // open.
        assertEquals(main.getString(R.string.base_import_ok), message(latest()));
        File dst = main.getDatabasePath("shop.base");
        assertTrue(dst.exists());
        assertEquals("orders.base", MainActivity.currentBaseName);
        assertTrue(BarList.database.db.isOpen());

        // the same name again: confirmed, the old file is kept as .bak
        menu(main, R.id.action_base_import);
        pick(latest(), "shop.base");
        // The same name again asks before replacing.
        assertEquals("Replace the database \"shop.base\"?", message(latest()));
        MenuTest.click(latest(), AlertDialog.BUTTON_POSITIVE);
        MenuTest.idle();
        assertTrue(new File(dst.getParent(), "shop.base.bak").exists());
        SQLiteDatabase imported = SQLiteDatabase.openDatabase(dst.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // One marker row means the file in place is a fresh copy of the source, and the old file
        // was moved to .bak.
        assertEquals(1, imported.rawQuery("select v from marker", null).getCount());
        imported.close();

        // a backup that cannot be written (a folder holds its name): the database in place stays
        File bak = new File(dst.getParent(), "shop.base.bak");
        // The .bak file is replaced by a folder of the same name, so the backup step cannot write
        // it.
        assertTrue(bak.delete() && bak.mkdir());
        SQLiteDatabase kept = SQLiteDatabase.openDatabase(dst.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A second row makes the installed file differ from the source, which has one row.
        kept.execSQL("insert into marker values ('kept')");
        kept.close();
        menu(main, R.id.action_base_import);
        pick(latest(), "shop.base");
        MenuTest.click(latest(), AlertDialog.BUTTON_POSITIVE);
        // The failure shows up as a toast beginning "I/O Error"; the toast text is the assertion
        // message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("I/O Error"));
        kept = SQLiteDatabase.openDatabase(dst.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Two rows remain, so the installed file was not overwritten by the failed import.
        assertEquals(2, kept.rawQuery("select v from marker", null).getCount());
        kept.close();
    }

    @Test
    public void sendCopiesTheCurrentDatabaseToDownloadsAndSharesItThroughTheFileProvider() {
        // Sending needs no paid level.
        MainActivity main = startMain();
        menu(main, R.id.action_base_send);
        // nextScreen skips any permission requests and returns the chooser.
        Intent chooser = MenuTest.nextScreen(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri's authority is the app's package name, and its path ends with the file
        // name.
        assertEquals("com.teltaria.vvsorders", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/orders.base"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "orders.base");
        // The copy in Downloads has the same length as the database file.
        assertEquals(main.getDatabasePath("orders.base").length(), copy.length());
    }
}
