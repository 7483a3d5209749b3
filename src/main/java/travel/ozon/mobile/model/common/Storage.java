/*
 * Reads and writes the app's private files: Gson-serialised objects and plain strings in the
 * context's files directory, raw streams and bitmaps at full paths, plus deletion and path
 * helpers. Instance methods resolve names against mContext, while the static helpers take full
 * paths or use the application context from App. Every read and write catches and logs its own
 * exceptions. Callers therefore see a null result or an unwritten file rather than an exception.
 */
package travel.ozon.mobile.model.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;

public class Storage {

    /**
     * File names in the files directory; PASSENGER_AVATARS is a format pattern whose %s is filled
     * to give a path inside PASSENGER_AVATARS_DIR.
     */
    public static final String MAIN_ACTIVITY_SAVED_STATE = "main_activity_saved_state.json";
    public static final String RAILWAY_SAVED_STATE = "railway_saved_state.json";
    public static final String PASSENGER_AVATARS_DIR = "passenger_avatars";
    public static final String PASSENGER_AVATARS = PASSENGER_AVATARS_DIR + File.separator + "%s.jpg";
    public static final String RAILWAY_AVAILABILITY = "railway_availability.json";
    public static final String CHECK_AVAILABILITY = "check_availability.json";
    public static final String CHECK_RAILWAY_AVAILABILITY = "check_railway_availability.json";
    public static final String FARES = "fares.json";

    private static final String TAG = "Storage";
    private static final String PDF_NAME = "insurance.pdf";
    /**
     * Absolute path of the insurance PDF, set by writeInsurancePdf before the bytes are written,
     * so it is set even when that write then fails; null until that method first runs.
     */
    public static String tempPdfPath;

    public Context mContext;

    public Storage(Context context) {
        mContext = context;
    }

    /**
     * Deserialises the named file as UTF-8 JSON into the given type with the app's Gson. Any
     * failure, including a missing file or malformed JSON, is logged and yields null, so callers
     * must treat null as nothing saved.
     */
    public <T> T readFromInternalStorage(String storageName, Type type) {
        FileInputStream fis = null;
        JsonReader br = null;
        T result = null;
        try {
            fis = mContext.openFileInput(storageName);
            br = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            result = App.getGson().fromJson(br, type);
        } catch (Exception ex) {
            CommonUtils.logE(TAG, ex.getMessage());
        } finally {
            CommonUtils.closeQuietly(br);
            CommonUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Writes the string as the whole file; MODE_PRIVATE replaces any earlier content.
     */
    public void writeStringToInternalStorage(String storageName, String data) {
        FileOutputStream fos = null;
        try {
            fos = mContext.openFileOutput(storageName, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
        } catch (Exception ex) {
            CommonUtils.logE(TAG, ex.getMessage());
        } finally {
            CommonUtils.closeQuietly(fos);
        }
    }

    /**
     * Serialises data with Gson into the named private file as UTF-8, replacing earlier content;
     * passing jsonType lets generic collections keep their element type.
     */
    public void writeToInternalStorage(String storageName, Object data, Type jsonType) {
        FileOutputStream fos = null;
        JsonWriter bw = null;
        try {
            fos = mContext.openFileOutput(storageName, Context.MODE_PRIVATE);
            bw = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            App.getGson().toJson(data, jsonType, bw);
        } catch (Exception ex) {
            CommonUtils.logE(TAG, ex.getMessage());
        } finally {
            // The writer is closed before the file stream so its buffered characters reach the
            // file first.
            CommonUtils.closeQuietly(bw);
            CommonUtils.closeQuietly(fos);
        }
    }

    /**
     * Joins the lines with no separator, so a file holding the lines ab and c reads back as abc.
     * Returns null when the file cannot be opened or read.
     */
    public String readStringFromInternalStorage(String storageName) {
        String result = null;
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            fis = mContext.openFileInput(storageName);
            reader = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException ex) {
            CommonUtils.logE(TAG, ex.getMessage());
        } finally {
            CommonUtils.closeQuietly(fis);
            CommonUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Same line-joining read for any stream; closing the reader also closes the stream passed in.
     */
    public static String readStringFromInputStream(InputStream stream) {
        String result = null;
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException ex) {
            CommonUtils.logE(TAG, ex.getMessage());
        } finally {
            CommonUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * The lock is on the String instance, so only callers passing the same object wait for each
     * other.
     */
    public void deleteFileSync(String path)
    {
        synchronized (path) {
            deleteFile(path);
        }
    }

    /**
     * The result of delete is ignored, so a missing file is skipped without notice.
     */
    public void deleteFile(String path) {
        File dir = mContext.getFilesDir();
        File file = new File(dir, path);
        file.delete();
    }

    /**
     * Matches a prefix against the bare names from fileList; for example, the prefix fares also
     * removes fares.json.
     */
    public void deleteFilesStartingWith(String pathStartsWith) {
        String[] paths = mContext.fileList();
        for (String path : paths) {
            if (path.startsWith(pathStartsWith))
                deleteFile(path);
        }
    }

    public boolean fileExists(String path) {
        File dir = mContext.getFilesDir();
        File file = new File(dir, path);
        return file.exists();
    }

    public String getCacheFilePath(String name) {
        return mContext.getCacheDir().getAbsolutePath() + File.separator + name;
    }

    public File getFile(String name) {
        return new File(mContext.getFilesDir(), name);
    }

    /**
     * Copies the stream in 1 KB chunks, creating missing parent directories and overwriting any
     * existing file. The input stream stays open for the caller; the output is closed in the inner
     * finally even when a read fails.
     */
    public static void writeToFile(String path, InputStream inputStream) {

        try {
            final File file = new File(path);
            File dir = file.getParentFile();
            if (!dir.exists())
                dir.mkdirs();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.flush();
            } finally {
                output.close();
            }
        } catch (FileNotFoundException e) {
            CommonUtils.logE(TAG, e.getMessage());
        } catch (Exception e1) {
            CommonUtils.logE(TAG, e1.getMessage());
        }
    }

    /**
     * PNG is lossless, so the quality value 85 has no effect; parent directories are created as
     * needed.
     */
    public static void writeBitmapToFile(String path, Bitmap bitmap) {

        FileOutputStream fos = null;
        try {

            File dir = new File(path).getParentFile();
            if (!dir.exists())
                dir.mkdirs();

            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
        } catch (Exception ex) {
            CommonUtils.logE(TAG, ex.getMessage());
        } finally {
            CommonUtils.closeQuietly(fos);
        }
    }

    /**
     * Empties dir but keeps dir itself. Each child directory is cleared first because File.delete
     * removes only empty directories. Does nothing when dir is not a directory.
     */
    public static void clearDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                if (file.isDirectory()) {
                    clearDirectory(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Replaces the fixed-name file in the files directory with these bytes. Errors are printed,
     * not rethrown.
     */
    public static void writeInsurancePdf(byte[] pdfPage)
    {
        try
        {
            tempPdfPath = App.getInstance().getBaseContext().
                    getFileStreamPath(PDF_NAME).getAbsolutePath();
            FileOutputStream outputStream = App.getInstance().getBaseContext().
                    openFileOutput(PDF_NAME, Context.MODE_WORLD_READABLE);
            outputStream.write(pdfPage);
            outputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * tempPdfPath is left unchanged by the delete.
     */
    public static void deleteInsurancePdf()
    {
        File temp = App.getInstance().getBaseContext().
                getFileStreamPath(PDF_NAME);
        temp.delete();
    }
}
