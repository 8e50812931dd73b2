/*
 * Shows the print forms stored in table docs1 for one document type and, when one is tapped, runs
 * its doc_form script through FormHtmlWriter into out.htm, or, in selection mode, hands the row id
 * to a listener and closes. The launch extras typeDoc, extId and filter are read by
 * PrintDocFragment, which loads the list in a FactoryAdapterTask and rebuilds it after every edit,
 * copy or delete so the affected row can be reselected. Long press offers edit, delete and copy,
 * and editor results return under request code 12. The static printForm renders a form without
 * opening the list, and destroying the fragment releases the fiscal printer driver held in
 * FptrBridge.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.obvonex.drivers.fptr.IFptr;

import app.banks.FptrBridge;

@SuppressLint("NewApi")
public class PrintDocList extends AppCompatActivity {

    /**
     * When non-null, a tapped row's id goes here and the activity finishes instead of printing;
     * onCreate resets it to null, so only a subclass that sets it after super.onCreate turns
     * selection mode on.
     */
    private OrderIdCallback selectListener;

    public PrintDocList() {
    }

    /**
     * Looks up doc_form for the row id and evaluates it with a new FormHtmlWriter bound to extId
     * and filter; a negative id, missing row or unopened database renders nothing, and the result
     * is 0 in every case.
     */
    public static int printForm(Context context, long id, long extId, String filter, IntSelectListener listener) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The permission request is asynchronous and rendering goes on without waiting for the
            // answer; the cast requires context to be an Activity whenever the permission is not
            // yet granted.
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
        }
        if (!BarList.openDatabase(context.getApplicationContext())) {
            return 0;
        }

        if (id >= 0) {
            Cursor cursor = BarList.database.rawQueryFirst("select doc_form from docs1 where _id = ?", new String[]{String.valueOf(id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String formHtml = cursor.getString(cursor.getColumnIndex("doc_form"));

                    FormHtmlWriter writer = new FormHtmlWriter(context, "out.htm", extId, filter);
                    // The listener is attached only when given, so callers may pass null.
                    if (listener != null) {
                        writer.setCallback(listener);
                    }
                    writer.evaluateScript(formHtml);
                }
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * The three extras are read in PrintDocFragment.onCreateView: typeDoc chooses which forms are
     * listed, while extId and filter go to the FormHtmlWriter used for printing.
     */
    static void startForDocs(Context context, int type, long extId, String filter) {
        Intent intent = new Intent(context, PrintDocList.class);
        intent.putExtra("typeDoc", type);
        intent.putExtra("extId", extId);
        intent.putExtra("filter", filter);
        context.startActivity(intent);
    }

    /**
     * Same extras as startForDocs; the launching activity receives the outcome under the given
     * request code.
     */
    static void startForDocsForResult(Activity activity, int type, long extId, String filter, int code) {
        Intent intent = new Intent(activity, PrintDocList.class);
        intent.putExtra("typeDoc", type);
        intent.putExtra("extId", extId);
        intent.putExtra("filter", filter);
        activity.startActivityForResult(intent,code);
    }

    public void setSelectListener(OrderIdCallback selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_doc_list);

        selectListener = null;
        // Only the first creation adds the fragment, because after recreation the fragment manager
        // restores the existing one and adding again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PrintDocFragment()).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.printer);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print_doc_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment listing the print forms of one document type.
     */
    public static class PrintDocFragment extends Fragment {
        ListView listView;
        /**
         * Built once per view and reused for every print from a row tap.
         */
        private FormHtmlWriter formWriter;
        private int docType;
        private long extId;
        /**
         * Passed to the banner helper and destroyed in onDestroy when set.
         */
        private AdView formTask = null;

        public PrintDocFragment() {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Code 12 matches openEditor; on RESULT_OK the editor's currId extra names the row to
            // reselect, and -1 is used when no data comes back.
            if (requestCode == 12) {
                if (resultCode == Activity.RESULT_OK) {
                    long currId = -1;
                    if (data != null) {
                        currId = data.getExtras().getLong("currId", -1);
                    }
                    reloadList(currId);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            View rootView = inflater.inflate(R.layout.fragment_print_doc_list, container, false);
            // The activity must be started with extras, as startForDocs does, since getExtras() is
            // dereferenced directly.
            extId = getActivity().getIntent().getExtras().getLong("extId", 0);
            String filter;

            // Bundle.getString with a default exists only from API 12, so older devices read the
            // plain value and turn a missing filter into "".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                filter = getActivity().getIntent().getExtras().getString("filter");
                if (filter == null) {
                    filter = "";
                }
            } else {
                filter = getActivity().getIntent().getExtras().getString("filter", "");
            }

            formWriter = new FormHtmlWriter(getActivity(), "out.htm", extId, filter);

            docType = getActivity().getIntent().getExtras().getInt("typeDoc", 0);
            listView = (ListView) rootView.findViewById(R.id.listViewForms);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Selection mode returns the row id (docs1._id) and closes; otherwise the form
                    // is printed.
                    if (((PrintDocList) PrintDocFragment.this.getActivity()).selectListener != null) {
                        ((PrintDocList) PrintDocFragment.this.getActivity()).selectListener.onId(id);
                        PrintDocFragment.this.getActivity().finish();
                    } else {
                        printById(id);
                    }
                }
            });
            listView.setOnItemLongClickListener(new FormLongClickListener(this));
            // -1 means no row is to be selected after the first load.
            reloadList(-1);


            DateAndRoundingUtils.showBannerIn(getActivity(), formTask, rootView);
            return rootView;
        }

        @Override
        public void onDestroy() {
            if (formTask != null) formTask.destroy();

            // Release the shared fiscal printer driver
            IFptr driver = FptrBridge.driver;
            // The driver is a shared static, so it is set to null after destroy and later code
            // finds no driver rather than a destroyed one.
            if (driver != null) {
                driver.destroy();
                FptrBridge.driver = null;
            }

            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().onBackPressed();
                    return true;
                case R.id.action_help:
                    startActivity(new Intent(getActivity(), Help.class));
                    return true;
                case R.id.newForm:
                    promptNewForm();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 121:
                    if (grantResults.length > 0) {
                        int resultPermission = grantResults[0];
                    }
            }
        }


        /**
         * Same lookup as printForm, but evaluates through the fragment's own formWriter, so it
         * uses the extId and filter from the launch intent.
         */
        void printById(long id) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
            }
            if (!BarList.openDatabase(getActivity().getApplicationContext())) {
                return;
            }

            if (id >= 0) {
                Cursor cursor = BarList.database.rawQueryFirst("select doc_form from docs1 where _id = ?", new String[]{String.valueOf(id)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String formHtml = cursor.getString(cursor.getColumnIndex("doc_form"));
                        formWriter.evaluateScript(formHtml);
                    }
                    cursor.close();
                }
            }
        }

        /**
         * An id of -1 opens the editor for a new form; formName is sent only when given, as
         * promptNewForm does, and the result comes back to onActivityResult under code 12.
         */
        public void openEditor(long id, String formName) {
            Intent intent = new Intent(getActivity(), PrintEditForm.class);
            intent.putExtra("currId", id);
            intent.putExtra("currType", docType);
            if (formName != null) {
                intent.putExtra("formName", formName);
            }
            startActivityForResult(intent, 12);
        }

        void promptNewForm() {
            // The entered name opens the editor for a new, unsaved form.
            new TextInputDialog(getActivity(), "", R.string.print_title_new, 0, R.string.Ok, R.string.Cancel, new StringCallback() {
                @Override
                public void onValue(String name) {
                    openEditor(-1, name);
                }
            }).show2();
        }

        /**
         * Builds the list adapter inside a FactoryAdapterTask; a waitId of 0 or more is selected
         * once the task calls back, and -1 leaves the selection alone.
         */
        void reloadList(long waitId) {
            if (!BarList.openDatabase(getActivity().getApplicationContext())) {
                return;
            }
            final FactoryAdapterTask task = new FactoryAdapterTask(getActivity(), "", docType, listView, 0);
            task.setFactory(new AdapterFactory() {
                @Override
                public ListAdapter create(Context context, String pattern, long docType, int sort) {
                    try {

                        String queryText;
                        String[] queryParams;

                        // Here docType is the factory parameter, which receives the type handed to
                        // the task; names come back in alphabetical order.
                        queryText = "select docs1._id, doc_name  from docs1  where doc_type = ?order by doc_name";
                        queryParams = new String[]{String.valueOf(docType)};

                        Cursor cursor = BarList.database.rawQueryFirst(queryText, queryParams);

                        // A null adapter is returned when the query yields no cursor.
                        if (cursor == null) {
                            System.out.println("No selected records from docs!");
                            return null;
                        }
                        cursor.moveToFirst();

                        String[] fromKeys;
                        int[] toIds = new int[]{android.R.id.text1};
                        fromKeys = new String[]{
                                "doc_name"
                        };
                        // The cursor carries docs1._id, which SimpleCursorAdapter requires and
                        // which becomes the id passed to the row click handlers.
                        return new SimpleCursorAdapter(
                                PrintDocFragment.this.getActivity(), R.layout.simple_list_item, cursor, fromKeys, toIds, 0
                        );
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                        return null;
                    }
                }
            });
                // The callback runs after the task has loaded, so the row to select already exists
                // in the list.
                if (waitId >= 0) {
                    task.setCallback(new SimpleActionListener() {
                        @Override
                        public void onAction() {
                            task.selectRow(waitId);
                        }
                    });
                }
                task.execute();


        }

        /**
         * Holds the fragment so the nested dialog listeners can reach openEditor, reloadList and
         * listView.
         */
        class FormLongClickListener implements AdapterView.OnItemLongClickListener {
            final PrintDocFragment fragment;

            FormLongClickListener(PrintDocFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Context context = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.title_ask_what_do);
                builder.setIcon(R.drawable.ic_launcher);

                // Menu entries are handled by index in FormActionListener: 0 edits, 1 deletes
                // after confirmation, 2 copies.
                builder.setItems(R.array.ChooseInvcitem, new FormActionListener(this, id, context, position));

                builder.show();
                // Returning true consumes the long press, so the ordinary row tap does not also
                // fire.
                return true;
            }

            /**
             * Keeps the id and list position of the pressed row for the chosen action and for the
             * delete confirmation.
             */
            class FormActionListener implements DialogInterface.OnClickListener {
                final FormLongClickListener longClickListener;
                final long docId;
                final Context context;
                final int position;

                FormActionListener(FormLongClickListener longClickListener, long docId, Context context, int position) {
                    this.longClickListener = longClickListener;
                    this.docId = docId;
                    this.context = context;
                    this.position = position;
                }

                @Override
                public void onClick(DialogInterface dialog, int choiceId) {
                    if (choiceId == 0) {
                        longClickListener.fragment.openEditor(docId, null);
                    } else if (choiceId == 1) {
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle(R.string.docs_delete_title)
                                .setMessage(R.string.docs_delete_mess)
                                .setPositiveButton(R.string.Yes, new DeleteConfirmListener(this))
                                .setNegativeButton(R.string.No, null)
                                .show();


                    } else if (choiceId == 2) {
                        try {
                            // Copies every column but _id into a new row named after the source
                            // plus " copy"; single quotes are doubled to stay inside the SQL
                            // literal, so Price's list becomes 'Price''s list copy'.
                            String sql = String.format("insert into docs1 (doc_name, doc_type, doc_form, doc_note, doc_outname," +
                            "doc_editor, doc_options)  " +
                                    "select '%s', doc_type, doc_form, doc_note, doc_outname,doc_editor, doc_options  from docs1 where _id = %d", DbUtils.getTextField("docs1", "_id", docId, "doc_name").replace("'", "''") + " copy", docId);
                            BarList.database.db.execSQL(sql);
                            // last_insert_rowid returns the copy's new _id, which is then selected
                            // after the reload.
                            Cursor cursor = BarList.database.rawQueryFirst("select last_insert_rowid() from docs1", null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    long newId = cursor.getLong(0);

                                    longClickListener.fragment.reloadList(newId);
                                }
                                cursor.close();
                            }


                        } catch (Exception e) {
                            // Any failure in the copy is logged and shown to the user rather than
                            // thrown.
                            Log.e("copy form", e.getMessage());
                            TextInputDialog.showInfo(context, context.getString(R.string.error), e.getMessage());
                        }
                    }
                }


                /**
                 * Runs only on the Yes button; No has no listener, so it just dismisses the
                 * dialog.
                 */
                class DeleteConfirmListener implements DialogInterface.OnClickListener {
                    final FormActionListener actionListener;

                    DeleteConfirmListener(FormActionListener actionListener) {
                        this.actionListener = actionListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int choiceId) {
                        BarList.database.db.delete("docs1", "_id = ?", new String[]{String.valueOf(actionListener.docId)});
                        // Once reloaded, the list moves to the row above the deleted one, or stays
                        // at the first row. A deletion at position 3 selects 2; at 0 it stays at 0.
                        ListView listView = actionListener.longClickListener.fragment.listView;
                        // The list still shows the old rows at this point, so the id one position
                        // up is read before the reload replaces them.
                        actionListener.longClickListener.fragment.reloadList(actionListener.position > 0 ? listView.getItemIdAtPosition(actionListener.position - 1) : -1);
                    }
                }
            }

        }
    }


}
