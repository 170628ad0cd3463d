/*
 * Reads and writes JSON files below a "tgfiles" folder under a base directory that initFileDir
 * sets once, with every path treated as relative to that folder. getFile builds the full File and
 * creates its parent directories, but it throws if initFileDir has not run yet. loadJson reads the
 * whole file and parses it with fastjson into the requested class. saveJson serializes an object
 * and overwrites the file. deleteFile removes a file if it is present.
 */
package com.bradevel.tisane.db;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AppFileUtil {

    private static String file_folder = "tgfiles";
    private static String file_dir;

    public static void initFileDir(String context_file_dir) {
        // For example, "/x/files" gives "/x/files/tgfiles/", and a path of "a/b.json" then maps to
        // "/x/files/tgfiles/a/b.json".
        file_dir = context_file_dir + File.separator + file_folder + File.separator;
    }

    public static <T> T loadJson(String path, Class<T> cls) {
        File file = getFile(path);
        // A missing file and an IOException both yield null, so callers cannot tell the two apart.
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            // Only IOException is caught, so a parse error from fastjson propagates to the caller.
            return JSON.parseObject(sb.toString(), cls);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static boolean saveJson(String path, Object json) {
        File file = getFile(path);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        BufferedWriter writer = null;
        boolean rt = false;
        try {
            // FileWriter truncates any existing file, so a failure partway through can leave it
            // shorter than before.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(JSON.toJSONString(json));
            writer.flush();
            // Becomes true only after write and flush succeed; an error while closing afterwards
            // is logged but does not change the result.
            rt = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rt;
    }

    public static File getFile(String path) {
        // Any call before initFileDir fails here instead of building a path from null.
        if (file_dir == null) {
            throw new RuntimeException("系统启动时没有初始化，请在启动页面调用 " +
                    "AppFileUtil.initFileDir 方法");
        }
        File file = new File(file_dir + path);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        return file;
    }
    /**
     * Does not go through getFile, so no directories are created; a missing file is ignored, and
     * the result of delete is not checked.
     */
    public static void deleteFile(String path) {
        if (file_dir == null) {
            throw new RuntimeException("系统启动时没有初始化，请在启动页面调用 " +
                    "AppFileUtil.initFileDir 方法");
        }
        File file = new File(file_dir + path);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
