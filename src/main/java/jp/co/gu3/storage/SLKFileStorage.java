/*
 * Keeps JSON logs as AES-encrypted files, one file per insert, in a folder per tag under a logs
 * folder. That folder sits in the external cache when external storage is mounted and in the
 * internal cache otherwise. The tag is hashed with MD5 into a hex folder name, and each file is
 * named after the insert time in milliseconds and the identifier of the logged entry. select
 * decrypts and parses only the file whose path sorts first, and delete removes the first file
 * whose name contains the identifier of the first entry in records.getJsonLogs(). The key is a
 * constant and the IV is fixed, so any instance reads files written by another.
 */
package jp.co.gu3.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.gu3.Ggx;
import jp.co.gu3.SLKDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLKFileStorage implements SLKStorage {
    private static final int DATABASE_VERSION = 1;
    /**
     * Changing this makes every stored log undecryptable, since select decrypts with the same
     * constant.
     */
    private static final String CRYPTKEY = "b7(O2ngvs/U_538LQym%1-FS96&AE)a#";
    /**
     * The same bytes on every instance, so files outlive the object that wrote them.
     */
    private final byte[] iv;
    /**
     * Set once from cachePath; its trailing slash lets getLogDirectoryPath append the hash
     * directly.
     */
    private final String logPath;

    /**
     * cachePath reads Ggx.getCurrentActivity(), not the context argument, so that activity must be
     * available before construction.
     */
    public SLKFileStorage(Context context) {
        iv = SLKEncryption.generateIV();
        logPath = cachePath();
    }

    private Record buildRecord(JSONObject json) {
        return new Record(0, "", json);
    }

    /**
     * SDカードの有無を確認し、ログ保存用フォルダ名を返す
     * @return
     */
    public static String cachePath() {

        String path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // checkDirectory adds a trailing slash, so this yields a path like .../cache/logs/;
            // the logs folder itself is only created later, by mkdirs in getLogDirectoryPath.
            path = checkDirectory(Ggx.getCurrentActivity().getExternalCacheDir()) + "logs/";
        } else {
            path = checkDirectory(Ggx.getCurrentActivity().getCacheDir()) + "logs/";
        }
        return path;
    }

    /**
     * ディレクトリがあるか確認。なければ作成
     * @param directory ディレクトリ
     */
    private static String checkDirectory(File directory) {
        // mkdirs also creates missing parents; null is returned only when creation fails.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return null;
            }
        }
        return directory.getAbsolutePath() + "/";
    }

    /**
     * AES暗号化されたデータをデコードし、JSON文字列として取り出す
     * @param encryptData AES暗号化されたデータ
     * @return JSON文字列
     */
    private String decryptJson(byte[] encryptData) {
        String jsonString = null;
        try {
            // A null here means SLKEncryption caught a failure, and it is passed on as a null
            // string.
            byte[] decryptData = SLKEncryption.aes256Decrypt(encryptData, CRYPTKEY, iv);
            if (decryptData == null) {
                return null;
            }
            jsonString = new String(decryptData, "UTF-8");

            // Bytes are sign-extended before hex formatting, so a first byte of 0x9A logs as
            // ffffff9a.
            SLKDebug.d("decryptJson:[encryptData] " + Integer.toHexString(encryptData[0]) + " [decryptData] " + Integer.toHexString(decryptData[0]));
            SLKDebug.d("decryptJson:[jsonString]  < " + jsonString + " >");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * JSON文字列をAES256暗号化し、データとして格納する
     * @param jsonString JSON文字列
     * @return AES暗号化されたデータ
     */
    private byte[] encryptJson(String jsonString) {
        byte[] encryptData = null;
        try {
            byte[] decryptData = jsonString.getBytes("UTF-8");
            encryptData = SLKEncryption.aes256Encrypt(decryptData, CRYPTKEY, iv);

            SLKDebug.d("encryptJson:[jsonString]  < " + jsonString + " >");
            SLKDebug.d("encryptJson:[jsonData] " + Integer.toHexString(decryptData[0]) + " [encryptData] " + Integer.toHexString(encryptData[0]));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encryptData;
    }

    /**
     * JSONに変換しArrayにして返す
     * @param json JSON文字列
     * @return {@link org.json.JSONArray}
     * @throws JSONException
     */
    private JSONArray parseJsonString(String json) throws JSONException {
        // The top level must be an array; a file written by the JSONObject insert holds an object,
        // so parsing it throws JSONException and select returns empty Records.
        return new JSONArray(json);
    }

    /**
     * JSONからRecordインスタンスを作成
     * @param logArray
     * @return
     */
    private Records recordsFromJson(JSONArray logArray) {
        Records records = new Records();
        try {
            // A JSONException ends the loop early but keeps the records already added.
            int jsonLength = logArray.length();
            for (int i = 0; i < jsonLength; i++) {
                JSONObject json = (JSONObject) logArray.get(i);
                Record record = buildRecord(json);

                records.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return records;
    }

    @Override
    public void clear() {
        SLKDebug.d("all log clear");
        // exec starts the shell command and returns without waiting, so files may still exist
        // right after clear returns.
        String cmd = "rm -R " + logPath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delete(Records records) {
        JSONArray jsonArray  = records.getJsonLogs();
        JSONObject jsonObject = null;
        String tagPattern;

        // The tag of the first entry picks the folder; when it can't be read, the empty tag is
        // hashed instead.
        try {
            jsonObject = (JSONObject)jsonArray.get(0);
            tagPattern = jsonObject.getString("tag");
        } catch (JSONException e) {
            e.printStackTrace();
            tagPattern = "";
        }

        SLKDebug.d("Delete Start tag : " + tagPattern);
        final String logDirectoryPath = getLogDirectoryPath(tagPattern);
        final File logDirectory = new File(logDirectoryPath);

        if (!logDirectory.exists()) {
            SLKDebug.d("Log Directory Not Found : " + logDirectoryPath);
            return;
        }

        File[] fileList = logDirectory.listFiles();
        if (fileList.length == 0) {
            SLKDebug.d("Log File Not Found : " + logDirectoryPath);
            return;
        }

        String identifier = "";
        try {
            // A missing identifier leaves this empty, and indexOf of an empty string is 0, so the
            // first listed file would match.
            identifier = jsonObject.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String filePath = null;
        for (int i = 0; i < fileList.length; i++) {
            SLKDebug.d("[" + i + "]: " + fileList[i].getName());
            // Matching is by substring, so identifier 7 matches any name containing the digit 7,
            // timestamps included.
            if((fileList[i].getName().indexOf(identifier)) != -1) {
                filePath = fileList[i].getAbsolutePath();
                break;
            }
        }

        if (filePath == null) {
            SLKDebug.d("Log File Not Found : " + filePath);
            return;
        }

        SLKDebug.d("filePath: " + filePath);
        File logFile = new File(filePath);

        if (logFile.exists()) {
            try {
                // File.delete reports failure by returning false rather than throwing, and that
                // result is not read, so the success line below is logged either way.
                logFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SLKDebug.d("Log File Not Found : " + filePath);
        }
        SLKDebug.d("Log File Delete Success : " + filePath);
    }

    @Override
    public void delete(Records records, String tagPattern) {
        JSONArray jsonArray  = records.getJsonLogs();

        try {
            JSONObject jsonObject = (JSONObject)jsonArray.get(0);

            SLKDebug.d("Delete Start tag : " + tagPattern);
            final String logDirectoryPath = getLogDirectoryPath(tagPattern);
            final File logDirectory = new File(logDirectoryPath);

            if (!logDirectory.exists()) {
                SLKDebug.d("Log Directory Not Found : " + logDirectoryPath);
                return;
            }

            File[] fileList = logDirectory.listFiles();
            if (fileList.length == 0) {
                SLKDebug.d("Log File Not Found : " + logDirectoryPath);
                return;
            }

            String identifier = jsonObject.getString("identifier");

            String filePath = null;
            for (int i = 0; i < fileList.length; i++) {
                SLKDebug.d("[" + i + "]: " + fileList[i].getName());
                if((fileList[i].getName().indexOf(identifier)) != -1) {
                    filePath = fileList[i].getAbsolutePath();
                    break;
                }
            }

            if (filePath == null) {
                SLKDebug.d("Log File Not Found : " + filePath);
                return;
            }

            SLKDebug.d("filePath: " + filePath);
            File logFile = new File(filePath);

            if (logFile.exists()) {
                try {
                    logFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SLKDebug.d("Log File Not Found : " + filePath);
            }
            SLKDebug.d("Log File Delete Success : " + filePath);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getCount(String tagPattern) {
        // getLogDirectoryPath creates the folder, so it normally exists here and a new tag counts
        // 0.
        final String logDirectoryPath = getLogDirectoryPath(tagPattern);
        final File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists()) {
            SLKDebug.d("Log Directory Not Found : " + logDirectoryPath);
            return 0;
        }

        File[] fileList = logDirectory.listFiles();
        if(SLKDebug.getDebugFlag()){
            for (int i = 0; i < fileList.length; i++) {
                SLKDebug.d("[" + i + "] " + fileList[i].getAbsolutePath());
            }
            SLKDebug.d("getCount : " + fileList.length);
        }


        // This counts files, that is inserts, not the entries inside them.
        return fileList.length;
    }

    protected String getLogDirectoryPath(String tagPattern) {
        String path = "";
        try {
            byte[] bytes = tagPattern.getBytes("UTF-8");
            // MD5 gives 16 bytes; read as a positive BigInteger and printed in base 16, leading
            // zero digits are dropped, so a digest starting 0x0A gives a name starting with a and
            // shorter than 32 characters.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5 = digest.digest(bytes);
            BigInteger bi = new BigInteger(1, md5);
            path = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every caller, readers included, creates the tag folder through this call.
        String pathName = checkDirectory(new File(logPath + path));
        SLKDebug.d("getLogDirectoryPath tagPattern " + tagPattern + " Path:" + pathName);

        return pathName;
    }

    protected String getLogFileName(JSONObject json) {

        final long time = System.currentTimeMillis();
        String fileName = "";
        String identifier = "";
        try {
            identifier = json.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Time 12345 and identifier abc give 12345_abc.log; names whose timestamps have equal
        // digit counts then sort in insert order.
        fileName = String.valueOf(time) + "_" + identifier + ".log";

        SLKDebug.d("getLogFileName: " + fileName);
        return fileName;
    }

    @Override
    public void insert(String tagPattern, JSONArray logJson) {

        if (logJson.length() == 0) {
            return;
        }

        final String logDirectoryPath = getLogDirectoryPath(tagPattern);
        final File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists()) {
            logDirectory.setReadable(true, false);
            logDirectory.mkdirs();
        }

        String fileName = "";
        try {
            // Only the first entry names the file; if it can't be read, fileName stays empty,
            // filePath is the folder itself, and opening it for writing fails with a printed
            // exception.
            JSONObject logs = (JSONObject)logJson.get(0);
            fileName = getLogFileName(logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String filePath = logDirectoryPath + fileName;
        SLKDebug.d("filePath: " + filePath);
        File logFile = new File(filePath);
        logFile.setReadable(true, false);

        // Execution continues, and FileOutputStream truncates the existing file, so an insert in
        // the same millisecond with the same identifier replaces the earlier one.
        if (logFile.exists()) {
            SLKDebug.d("Error: Log File Exist " + filePath);
            // TODO: 新しくしたい場合ファイルを削除する
        }

        byte[] encryptData = encryptJson(logJson.toString());

        try {
            FileOutputStream fos = new FileOutputStream(logFile);
            fos.write(encryptData);
            fos.flush();
            // sync asks the file system to push the bytes to storage before the stream closes.
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        SLKDebug.d("insert Success: " + filePath);
    }

    @Override
    public void insert(String tagPattern, JSONObject logJson)
    {
        // Unlike the array overload, there is no empty check, and the object itself is written
        // rather than wrapped in an array.
        final String logDirectoryPath = getLogDirectoryPath(tagPattern);
        final File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists()) {
            logDirectory.setReadable(true, false);
            logDirectory.mkdirs();
        }

        String filePath = logDirectoryPath + getLogFileName(logJson);
        SLKDebug.d("filePath: " + filePath);
        File logFile = new File(filePath);
        logFile.setReadable(true, false);

        if (logFile.exists()) {
            SLKDebug.d("Error: Log File Exist " + filePath);
            // TODO: 新しくしたい場合ファイルを削除する
        }

        byte[] encryptData = encryptJson(logJson.toString());

        try {
            FileOutputStream fos = new FileOutputStream(logFile);
            fos.write(encryptData);
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SLKDebug.d("insert Success: " + filePath);
    }

    public Records select(String tagPattern) {
        final String logDirectoryPath = getLogDirectoryPath(tagPattern);
        final File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists()) {
            SLKDebug.d("Log Directory Not Found : " + logDirectoryPath);
            return new Records();
        }
        File[] fileList = logDirectory.listFiles();
        if (fileList.length == 0) {
            SLKDebug.d("Log File Nothing : " + logDirectoryPath);
            return new Records();
        }
        // Arrays.asList is backed by fileList, and File ordering compares paths as strings, so
        // within one folder the smallest timestamp comes first while timestamps have equal digit
        // counts.
        List<File> fileSort = Arrays.asList(fileList);
        if(SLKDebug.getDebugFlag()){
            SLKDebug.d("Before Sort FileList");
            for (int i = 0; i < fileSort.size(); i++) {
                SLKDebug.d("[" + i + "] " + fileSort.get(i).getAbsolutePath());
            }
        }
        Collections.sort(fileSort);
        if(SLKDebug.getDebugFlag()){
            SLKDebug.d("After Sort FileList");
            for (int i = 0; i < fileSort.size(); i++) {
                SLKDebug.d("[" + i + "] " + fileSort.get(i).getAbsolutePath());
            }
        }

        // Only this one file is read, and it is not removed, so repeated calls return the same
        // entries until it is deleted.
        String openFile = fileSort.get(0).getAbsolutePath();
        JSONArray jsons = new JSONArray();
        try {
            FileInputStream fis = new FileInputStream(openFile);
            // The buffer is sized from available(), which for a freshly opened local file is its
            // full length.
            byte [] encryptBytes = new byte [fis.available()] ; //読み込み用バッファを作成
            fis.read(encryptBytes);
            fis.close();
            String jsonString = decryptJson(encryptBytes);
            // A failed decryption leaves jsons empty, giving empty Records.
            if (jsonString != null) {
                jsons = parseJsonString(jsonString);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return recordsFromJson(jsons);
    }

    @Override
    public Records select(String tagPattern, int max) {
        return select(tagPattern);
    }

    @Override
    public Records selectAll() {
        // Returns null, not empty Records, so callers must check.
        return null;
    }
}
