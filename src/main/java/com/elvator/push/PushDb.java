/*
 * Reads and writes the whole message list in one go: getContent loads the file fully into memory
 * and parses it, and writeContent serializes the given list and replaces the file's contents. Both
 * go through getFile for the path, so a write is seen by the next read.
 */
package com.elvator.push;

import android.os.Environment;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The received push messages, kept as a JSON array in a file on the storage card.
 */
public final class PushDb {

    static File getFile() {
        return new File(Environment.getExternalStorageDirectory(), "elvator/push/messages.json");
    }

    /** The stored messages, or null when nothing has been stored. */
    public static List<PushMessage> getContent() throws IOException {
        File file = getFile();
        if (!file.exists()) {
            return null;
        }
        // The buffer is sized from the file length cast to int, and the loop is needed because one
        // read call may return fewer bytes than asked for.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return JSON.parseArray(new String(data, StandardCharsets.UTF_8), PushMessage.class);
    }

    public static void writeContent(List<PushMessage> messages) {
        File file = getFile();
        // Creates the elvator/push folders on the first write; opening FileOutputStream without
        // append replaces any earlier contents.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(JSON.toJSONString(messages).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, so callers get no sign of it.
            e.printStackTrace();
        }
    }
}
