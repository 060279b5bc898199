package com.bellenor.liban.utils;

import android.content.Context;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Writes run one after another on a thread that ends when idle, so a write in progress is
     * finished before the process may exit.
     */
    private static final ExecutorService writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Objects kept in one file of the app's files dir; the lock guards the objects while they are
     * read or written.
     */
    public static abstract class FileObjsStaticInfo {
        private final Object lock;
        private final String fileName;
        private File file;

        public FileObjsStaticInfo(Object lock, String fileName) {
            this.lock = lock;
            this.fileName = fileName;
        }

        public abstract void setDefaults();
        public abstract void readObjects(ApiDataInput input);
        public abstract void writeObjects(ApiDataOutput output);
    }

    /**
     * Sets the defaults, then reads the objects from the file if there is one; a file that cannot
     * be read is logged and leaves the defaults.
     */
    public static void readObjsFromFile(Context context, FileObjsStaticInfo info) {
        synchronized (info.lock) {
            info.file = new File(context.getFilesDir(), info.fileName);
            info.setDefaults();
            if (info.file.exists()) {
                try {
                    info.readObjects(new ApiDataInput(Files.readAllBytes(info.file.toPath())));
                } catch (IOException | RuntimeException e) {
                    LogUtils.e(TAG, "Cannot read " + info.file, e);
                    info.setDefaults();
                }
            }
        }
    }

    /**
     * Saves the objects now and writes them to a temporary file in the background, which then
     * replaces the file. Needs a previous readObjsFromFile.
     */
    public static void writeObjsToFileAsync(FileObjsStaticInfo info) {
        final byte[] data;
        synchronized (info.lock) {
            ApiDataOutput out = new ApiDataOutput();
            info.writeObjects(out);
            data = out.toByteArray();
        }
        final File file = info.file;
        writer.execute(() -> {
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
                fos.getFD().sync();
            } catch (IOException e) {
                LogUtils.e(TAG, "Cannot write " + tmp, e);
                return;
            }
            if (!tmp.renameTo(file)) {
                LogUtils.e(TAG, "Cannot rename " + tmp + " to " + file);
            }
        });
    }
}
