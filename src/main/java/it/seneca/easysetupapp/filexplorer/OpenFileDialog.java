package it.seneca.easysetupapp.filexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.List;

/**
 * Builder whose create() returns a dialog listing the files of the instrument's folder that end
 * with the filter, or null when there are none. Choosing a file notifies the listener.
 */
public class OpenFileDialog extends AlertDialog.Builder {
    private Context context;
    private String instrumentName;

    private List<File> files;
    private AlertDialog aDialog;
    private String filter = "";
    private OnSelectFileListener selFileListener;

    public OpenFileDialog(Context context, String instrumentName) {
        super(context);
        this.context = context;
        this.instrumentName = instrumentName;
    }

    /**
     * Each call lists the folder again and builds a new dialog. The listener receives the dialog
     * of the last call, which is the one the callers show.
     */
    public AlertDialog create() {
        files = ReadAndWriteFiles.getSaveDatas(context, instrumentName, filter);
        if (files.isEmpty())
            return null;

        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = files.get(i).getName();

        setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = files.get(which);
                if (selFileListener == null)
                    return;
                if (file.canRead())
                    selFileListener.OnFileClicked(aDialog, file);
                else
                    selFileListener.OnCannotFileRead(file);
            }
        });
        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        aDialog = super.create();
        return aDialog;
    }

    public void setFileFilter(String filter) {
        this.filter = filter;
    }

    public void setOnSelectFileListener(OnSelectFileListener listener) {
        this.selFileListener = listener;
    }

    public interface OnSelectFileListener {
        void OnFileClicked(AlertDialog dialog, File file);

        void OnCannotFileRead(File file);
    }
}
