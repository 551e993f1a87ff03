/*
 * Builds a dialog that asks for a file name inside one folder, adds the filter extension when it
 * is missing, creates the file and reports the result to an OnSelectFileListener. The constructor
 * resolves the folder once through ReadAndWriteFiles.initFolders. create() inflates the layout
 * and, in onShow, attaches its own click handler to the OK button, so input that fails a check
 * leaves the dialog open. A name that already exists opens a second dialog asking for
 * confirmation. An IOException is sent to OnCannotFileWrite, and the chosen file stays readable
 * through getSelectFile.
 */
package it.seneca.easysetupapp.filexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.seneca.easysetupapp.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SaveFileDialog extends AlertDialog.Builder {
    private Context context;
    private File folder;

    private File selectFile = null;

    private EditText etFile;
    private AlertDialog aDialog;
    private String filter = "";
    private OnSelectFileListener selFileListener;

    public SaveFileDialog(Context context, String folderPath) {
        super(context);
        this.context = context;

        this.folder = ReadAndWriteFiles.initFolders(context, folderPath);
    }

    private View getView(Context context) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The context is cast to AppCompatActivity, so the dialog needs an activity context. With
        // attachToRoot false, the root view only supplies layout parameters.
        view = inflater.inflate(R.layout.save_file_layout, (ViewGroup) ((AppCompatActivity) context).findViewById(R.id.sf_root_ll),
                false);

        etFile = view.findViewById(R.id.sf_etFileName);

        String mexPath = context.getString(R.string.save_current_path);
        ((TextView) view.findViewById(R.id.sf_tvPath)).setText(mexPath + folder.getAbsolutePath() + "/");

        return view;
    }

    public AlertDialog create() {
        setView(getView(context));

        // The listener is null here because the real handler is set in onShow. A click that fails
        // a check then does not close the dialog.
        setPositiveButton(android.R.string.ok, null);
        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        aDialog = super.create();

        // The positive button can only be fetched once the dialog is shown, which is why its
        // handler is attached here.
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String fileName = etFile.getText().toString();

                        // An empty name is ignored and the dialog stays open.
                        if (fileName.length() == 0) {
                            return;
                        }

                        // Only the name is lowercased before the check. With filter ".cfg",
                        // "setup" becomes "setup.cfg", and "Setup.CFG" is kept as it is.
                        if (filter.length() > 0) {
                            if (!fileName.toLowerCase(Locale.getDefault()).endsWith(filter)) {
                                fileName += filter;
                            }
                        }

                        try {
                            selectFile = new File(folder.getAbsolutePath() + "/" + fileName);
                            //Creare directory se non esiste e controllare se ha creato la directory
                            if(!folder.exists()){
                                if(!folder.mkdirs()){
                                    Log.d("SaveFileDialog", "Folder path not created\n" + folder.getAbsolutePath());
                                    throw new IOException();
                                }
                            }

                            // An existing file is not overwritten. OK on the confirmation passes
                            // the existing file to the listener and closes the main dialog. Cancel
                            // leaves the main dialog open for another name.
                            if (selectFile.exists()) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setTitle(R.string.attention);
                                alertDialog.setMessage(R.string.file_already_exist);
                                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With no listener, confirming closes only the
                                        // confirmation dialog.
                                        if (selFileListener == null) {
                                            return;
                                        }
                                        selFileListener.OnFileClicked(aDialog, selectFile);
                                        closeSoftKey(etFile);
                                        aDialog.dismiss();
                                    }
                                });

                                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                alertDialog.create().show();

                                return;
                            } else {
                                // The empty file is created on disk before the listener hears
                                // about it.
                                selectFile.createNewFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // selectFile is already this click's file, also when folder
                            // creation failed.
                            if (selFileListener != null) {
                                selFileListener.OnCannotFileWrite(selectFile);
                            }
                            return;
                        }

                        // With no listener, the file is still created but the dialog is not
                        // dismissed.
                        if (selFileListener == null) {
                            return;
                        }

                        // The listener runs first and gets this dialog. The keyboard is hidden and
                        // the dialog dismissed afterwards.
                        selFileListener.OnFileClicked(aDialog, selectFile);
                        closeSoftKey(etFile);
                        aDialog.dismiss();
                    }
                });
            }
        });

        return aDialog;
    }

    public String getFileFilter() {
        return filter;
    }

    public void setFileFilter(String filter) {
        this.filter = filter;
    }

    public void setOnSelectFileListener(OnSelectFileListener listener) {
        this.selFileListener = listener;
    }

    public File getSelectFile() {
        return selectFile;
    }

    public void setSelectFile(File selectFile) {
        this.selectFile = selectFile;
    }

    /**
     * Uses the edit text's window token, so it is called before dismiss while the view is still
     * attached.
     */
    private void closeSoftKey(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * OnFileClicked fires for a new file or a confirmed existing one. OnCannotFileWrite fires when
     * folder or file creation throws IOException.
     */
    public interface OnSelectFileListener {
        void OnFileClicked(AlertDialog dialog, File file);

        void OnCannotFileWrite(File file);
    }
}
