package com.zallelin.telescope.utils;

import android.os.Environment;

import com.zallelin.telescope.NVApplication;
import com.zallelin.telescope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The photos and videos the app saved under Pictures/folder_name, newest first.
 */
public class FileManager {

    private static FileManager instance;

    private final List<String> paths = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
            instance.initPhotosPaths();
        }
        return instance;
    }

    /**
     * Reads the app's folder again; files with the newest modification time come first.
     */
    public void initPhotosPaths() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        File[] files = dir.listFiles();
        paths.clear();
        if (files == null) return;

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    public void addPhoto(File file) {
        paths.remove(file.getAbsolutePath());
        paths.add(0, file.getAbsolutePath());
    }

    public void addVideo(File file) {
        addPhoto(file);
    }

    public int getFilesCount() {
        return paths.size();
    }

    public String getPath(int position) {
        return paths.get(position);
    }

    /**
     * The newest file as a URI for ImageLoader, or null when there is none.
     */
    public String getNewPhotoUri() {
        return paths.isEmpty() ? null : "file://" + paths.get(0);
    }
}
