/*
 * Lazily created singleton for network hooks. It holds a URLConnection set by the caller and can
 * open it, and intercept returns the given stream unchanged.
 */
package travel.ozon.mobile.utils;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

public class StethoHelper {
    private static volatile StethoHelper instance;

    private StethoHelper() {
    }

    public static StethoHelper getInstance() {
        // Double-checked locking with a volatile field, so at most one instance is created even
        // under concurrent first calls.
        StethoHelper sInstance = instance;
        if (sInstance == null) {
            synchronized (StethoHelper.class) {
                sInstance = instance;
                if (sInstance == null) {
                    instance = sInstance = new StethoHelper();
                }
            }
        }
        return sInstance;
    }

   public void init(Application application){

   }

    public void createWebManager(URI uri) {

    }

    private URLConnection connection = null;

    public void setConnection(URLConnection connection) {
        this.connection = connection;
    }

    public void createRequestEntity(byte[] data) {

    }

    public void connect(){
        try {
            // Nothing happens when no connection was set. An IOException is printed and swallowed,
            // so callers cannot tell a failed connect from a successful one.
            if(connection!=null)
           connection.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public InputStream intercept(InputStream inputStream) {


        return inputStream;
    }

    public void handleError(IOException e){

    }
}
