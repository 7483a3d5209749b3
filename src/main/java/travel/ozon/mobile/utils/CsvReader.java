/*
 * Reads semicolon-separated text line by line and hands each line's fields to a subclass through
 * processLine. run reads until the end of the stream and splits each line with fastSplit into an
 * array of mColumnCount slots. It times reading, splitting and processing separately and logs the
 * three totals in seconds when input ends.
 */
package travel.ozon.mobile.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import static travel.ozon.mobile.utils.CommonUtils.logD;
import static travel.ozon.mobile.utils.CommonUtils.logE;

public abstract class CsvReader {
    private static final String TAG = "CsvReader";
    /**
     * Nanoseconds per second, used to turn the summed System.nanoTime differences into seconds for
     * the log.
     */
    private static final int NANO_IN_SEC = 1_000_000_000;

    private final InputStream mInput;
    private final int mColumnCount;

    public CsvReader(InputStream in, int columnCount) {
        mInput = in;
        mColumnCount = columnCount;
    }

    public void run() {

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mInput));
            long readTime = 0, splitTime = 0, processTime = 0;

            while (true) {
                long startReading = System.nanoTime();
                String line = reader.readLine();
                readTime += System.nanoTime() - startReading;
                if (line == null) {
                    // Closing the BufferedReader also closes mInput through the InputStreamReader.
                    reader.close();

                    logD(TAG, " read - " + (float) (readTime) / NANO_IN_SEC + "s");
                    logD(TAG, " spli - " + (float) (splitTime) / NANO_IN_SEC + "s");
                    logD(TAG, " proc - " + (float) (processTime) / NANO_IN_SEC + "s");
                    return;
                }
                long startSplit = System.nanoTime();
                String[] data = fastSplit(line, mColumnCount);
                splitTime += System.nanoTime() - startSplit;

                long startProcess = System.nanoTime();
                processLine(data);
                processTime += System.nanoTime() - startProcess;
            }
        } catch (IOException e) {
            logE(TAG, e.getMessage());
        }
    }

    protected abstract void processLine(String... data);

    /**
     * Splits on every ';' with no quoting or escaping. The array always has columnCount slots:
     * fewer fields leave trailing nulls, and more fields throw ArrayIndexOutOfBoundsException. For
     * example, "a;b;" with 3 columns cuts "a" at index 1 and "b" at index 3, which leaves prev at
     * 4. The tail then gives "", so the result is ["a","b",""].
     */
    public static String[] fastSplit(String line, int columnCount) {
        String[] result = new String[columnCount];
        int i = 0;
        int prev = 0;
        int next = 0;
        while ((next = line.indexOf(';', prev)) != -1) {
            result[i++] = line.substring(prev, next);
            prev = next + 1;
        }

        if (prev <= line.length()) {
            result[i++] = line.substring(prev);
        }
        return result;
    }
}
