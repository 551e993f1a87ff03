package it.seneca.easysetupapp.filexplorer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Configuration files: one folder per instrument inside the app's external files folder, which
 * the FileProvider paths (res/xml/provider_paths.xml) cover.
 */
public class ReadAndWriteFiles {

    private static final int REQUEST_STORAGE = 1;

    /**
     * Asks for the storage permission when it is not granted yet. context must be an Activity.
     */
    public static void requestPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /**
     * The folder of instrumentName. It is not created here: the save dialog creates it on OK.
     */
    public static File initFolders(Context context, String instrumentName) {
        return new File(context.getExternalFilesDir(null), instrumentName);
    }

    /**
     * The files of instrumentName's folder whose name ends with ext (any case), sorted by name.
     * An empty list when there are none or the folder does not exist yet.
     */
    public static List<File> getSaveDatas(Context context, String instrumentName, String ext) {
        List<File> list = new ArrayList<>();
        File[] files = initFolders(context, instrumentName).listFiles();
        if (files == null)
            return list;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT)))
                list.add(f);
        }
        return list;
    }

    /**
     * The whole text of file, or "" when it cannot be read.
     */
    public static String openConfigurationFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes text into file, replacing what it held.
     */
    public static void saveConfigurationFile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
