/*
 * Captures this app's logcat output on a background thread and appends each line to an in-memory
 * list and to peanuthull.log under StorageUtils' storage path. startLogThread launches the reader
 * at most once per instance. getLog and getLogData read the list under the instance lock, the same
 * lock the reader holds while appending.
 */
package com.brivatia.peanuthull.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class LogManager {

    public static final String LOG_TAG = "Peanuthull";

    /**
     * Shared between the reader thread and the getters. It stays null until the thread starts, so
     * both getters handle null.
     */
    private List<String> m_sunlogin_log;
    private Thread m_log_thread = null;
    private boolean m_thread_flag = false;

    class LogThread implements Runnable {
        public void run() {
            InputStream input_stream = null;
            BufferedReader reader = null;
            RandomAccessFile acc_file = null;
            try {
                List<String> log_cmd = new ArrayList<>();
                String log_folder = StorageUtils.getStoragePath() + "/log/";
                Log.d("Path", log_folder);

                File log_file = new File(log_folder + File.separator + "peanuthull.log");
                // An existing file is deleted so each run starts fresh. Otherwise the parent
                // folder is created before RandomAccessFile opens the file.
                if (!log_file.exists()) {
                    File parent_path = log_file.getParentFile();
                    parent_path.mkdirs();
                } else {
                    log_file.delete();
                }
                log_cmd.add("logcat");
                log_cmd.add("-v");
                log_cmd.add("time");
                log_cmd.add("-s");
                log_cmd.add(LOG_TAG + ":I");

                // "-v time" prefixes each line with a timestamp. readLine blocks for new output,
                // so the loop runs until logcat's stream ends.
                final Process proc = Runtime.getRuntime().exec(log_cmd.toArray(new String[log_cmd.size()]));
                input_stream = proc.getInputStream();
                reader = new BufferedReader(new InputStreamReader(input_stream));

                String log_line;
                if (m_sunlogin_log == null) {
                    m_sunlogin_log = new ArrayList<String>();
                }

                // append every logcat line to the end of the log file
                acc_file = new RandomAccessFile(log_file, "rw");
                while ((log_line = reader.readLine()) != null) {
                    synchronized (LogManager.this) {
                        m_sunlogin_log.add(log_line);
                    }
                    // Seeking to the current file length before each write keeps every line
                    // appended at the end.
                    acc_file.seek(log_file.length());
                    acc_file.writeBytes("\n" + log_line);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null && acc_file != null && input_stream != null) {
                    CloseUtils.closeQuietly(reader, acc_file, input_stream);
                }
            }

        }
    }

    public void startLogThread() {
        // The flag prevents a second start(), which would throw IllegalThreadStateException on an
        // already started Thread.
        if (m_log_thread == null) {
            m_log_thread = new Thread(new LogThread());
        }
        if (!m_thread_flag) {
            m_log_thread.start();
            m_thread_flag = true;
        }
    }

    public synchronized List<String> getLog() {
        // Returns a copy, so callers can iterate it while the reader keeps appending.
        return (m_sunlogin_log == null) ? null : new ArrayList<>(m_sunlogin_log);
    }

    public synchronized String getLogData() {
        // Every line is followed by a newline, e.g. lines a and b give "a\nb\n". A null list gives
        // an empty string.
        int log_nums = (m_sunlogin_log == null) ? 0 : m_sunlogin_log.size();
        StringBuffer sb = new StringBuffer(1000);
        for (int i = 0; i < log_nums; i++) {
            sb.append(m_sunlogin_log.get(i));
            sb.append('\n');
        }
        return sb.toString();
    }


}
