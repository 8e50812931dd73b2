/*
 * Shows a folder as a modal Android list dialog and lets the user walk through folders until a
 * file is tapped, whose absolute path then goes to the listener. Each show() call lists currentDir
 * afresh and builds a new dialog. Tapping a folder changes currentDir, and the filter button
 * changes filterIndex, and both then call show() again, so these two fields are the state carried
 * from one dialog to the next. matches() applies the filter selected by filterIndex while the file
 * rows are built.
 */
package filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// A small open-file dialog: a modal list of a folder ("..", sub-folders, then the files matching the current
// extension filter, "*.*" = all files). Tapping a folder opens it, tapping a file hands its absolute path to the
// listener once and closes the dialog. The neutral button switches to the next filter.
public class FileDialog {
    private static final String PARENT = "..";

    private final Activity activity;
    private final FileSelectedListener listener;
    private final String[] filters;
    private final String defaultName;
    private File currentDir;
    /**
     * Index into filters. It starts at 0, so the first filter applies until the neutral button is
     * pressed.
     */
    private int filterIndex;

    /** Only LOAD is used: the mode is taken as the callers pass it. */
    public FileDialog(Activity activity, FileDialogMode mode, FileSelectedListener listener, String[] filters,
                      File startDir, String defaultName) {
        this.activity = activity;
        this.listener = listener;
        this.filters = filters;
        this.currentDir = startDir;
        this.defaultName = defaultName;
    }

    public void show() {
        // entries and names are parallel lists. The row index the dialog reports is used directly
        // in entries, so each add to one list must be mirrored at the same position in the other.
        final List<File> entries = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        final File parent = currentDir.getParentFile();
        // The filesystem root has no parent, so its dialog gets no ".." row.
        if (parent != null) {
            entries.add(parent);
            names.add(PARENT);
        }
        File[] list = currentDir.listFiles();
        // listFiles returns null when the folder can't be read, and such a folder is shown as
        // empty.
        if (list == null) list = new File[0];
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                entries.add(f);
                names.add(f.getName() + "/");
            }
        }
        // Index where the file rows begin, just after ".." and the folders. A file named
        // defaultName is inserted here so it heads the files even if it sorts later.
        int firstFile = entries.size();
        for (File f : list) {
            if (f.isFile() && matches(f.getName())) {
                // the default file name comes first among the files
                if (defaultName != null && defaultName.equals(f.getName())) {
                    entries.add(firstFile, f);
                    names.add(firstFile, f.getName());
                } else {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = entries.get(which);
                        // The dialog is dismissed before acting, so a folder tap replaces it with
                        // the new folder's dialog instead of stacking them.
                        dialog.dismiss();
                        if (chosen.isDirectory()) {
                            currentDir = chosen;
                            show();
                        } else if (listener != null) {
                            listener.onFileSelected(chosen.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (filters.length > 1) {
            // The button is labelled with the filter it will switch to. With {"*.*", "*.txt"} and
            // index 0 it reads "*.txt"; pressing it sets index 1 and reopens with the label "*.*".
            builder.setNeutralButton(filters[(filterIndex + 1) % filters.length], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    filterIndex = (filterIndex + 1) % filters.length;
                    show();
                }
            });
        }
        builder.show();
    }

    private boolean matches(String name) {
        String filter = filters[filterIndex];
        if (filter.equals("*.*"))
            return true;
        // A leading "*" is dropped and the rest is compared as a case-insensitive suffix, so
        // "*.txt" becomes ".txt" and matches "NOTES.TXT". A filter without "*" is used as the
        // suffix unchanged.
        String ext = filter.startsWith("*") ? filter.substring(1) : filter;
        return name.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT));
    }
}
