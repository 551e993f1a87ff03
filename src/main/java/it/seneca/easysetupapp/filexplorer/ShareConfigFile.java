/*
 * Handles a view click by listing the saved files for one instrument and extension in a
 * multi-choice dialog, then sharing the checked files through the system chooser. InitBuilder runs
 * on every click and rebuilds files, checked and builder, so the list shows the current files and
 * every box starts unchecked. The share button turns each checked file into a FileProvider URI and
 * sends them all with ACTION_SEND_MULTIPLE. It also grants read and write access on every URI to
 * each activity the chooser resolves to.
 */
package it.seneca.easysetupapp.filexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import it.seneca.easysetupapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class  ShareConfigFile implements View.OnClickListener{

    final Context context;
    final String instrumentName;
    final String fileExtencion;

    List<File> files;
    /**
     * checked matches files by index; the dialog's multi-choice listener keeps it updated.
     */
    boolean[] checked;

    AlertDialog.Builder builder;

    public  ShareConfigFile(Context context, String instrumentName, String fileExtencion){
        this.context = context;
        this.instrumentName = instrumentName;
        this.fileExtencion = fileExtencion;
    }

    private void InitBuilder(){
        files = ReadAndWriteFiles.getSaveDatas(context, instrumentName, fileExtencion);
        String[] list = new String[files.size()];
        // This array is also the dialog's starting selection, so every item starts unchecked.
        checked = new boolean[files.size()];
        for(int i=0;i<list.length;i++){
            list[i]=files.get(i).getName();
            checked[i]=false;
        }
        builder = new AlertDialog.Builder(context)
                .setTitle(R.string.shareConfigurationFF)
                .setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.shareConfigurationFF, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Uri> uris = new ArrayList<>();
                        // FileProvider.getUriForFile needs an authority registered for the app's
                        // provider; this one is the package name plus ".provider".
                        final String aut = context.getApplicationContext().getPackageName() + ".provider";
                        for (int i=0;i<files.size();i++) {
                            // If nothing is checked, uris is empty and the chooser still opens
                            // with no streams.
                            if (checked[i]) {
                                Uri fileUri = FileProvider.getUriForFile(context,
                                        aut, files.get(i));
                                uris.add(fileUri);
                            }
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        // setFlags replaces any earlier flags and addFlags then adds to them.
                        // NEW_TASK lets the activity start from a non-activity context.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("*/*");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        Intent chooser = Intent.createChooser(intent, context.getString(R.string.shareConfigurationFF));

                        // Each resolved package is granted access to every URI. For example, 3
                        // packages and 2 files give 6 grants.
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            for (Uri uri : uris) {
                                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        context.startActivity(chooser);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        InitBuilder();
        // A new dialog is built from the freshly rebuilt builder on each click.
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
