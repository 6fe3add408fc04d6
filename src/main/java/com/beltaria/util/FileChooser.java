/*
 * Builds a list of the files directly in external storage whose names end with the extension,
 * ignoring case. It shows them in an AlertDialog and passes the tapped file to the listener.
 */
package com.beltaria.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files with the given extension in the device's storage folder and hands the one the
 * user picks to the listener.
 */
public class FileChooser {
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity mActivity;
    private String mExtension = null;
    private FileSelectedListener mListener = null;

    public FileChooser(Activity activity, boolean showHidden) {
        mActivity = activity;
    }

    public void setExtension(String extension) {
        // Lower-cased once here, and each file name is lower-cased when matched. For example,
        // "txt" matches "LOG.TXT".
        mExtension = extension == null ? null : extension.toLowerCase();
    }

    public void setFileListener(FileSelectedListener listener) {
        mListener = listener;
    }

    public void showDialog() {
        final List<File> files = new ArrayList<File>();
        // Only the top level is listed, not subfolders. listFiles returns null when the folder
        // can't be read, which gives an empty list.
        File[] all = Environment.getExternalStorageDirectory().listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && (mExtension == null || file.getName().toLowerCase().endsWith(mExtension))) {
                    files.add(file);
                }
            }
        }
        // File sorts by path; all entries share one folder, so this orders them by name.
        Collections.sort(files);
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(mExtension)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // which is a position in names, which was built in the same order as
                            // files, so it picks the matching File.
                            mListener.fileSelected(files.get(which));
                        }
                    }
                })
                .show();
    }
}
