/*
 * Recycles Resettable objects, creating mMaxSize of them up front. newObject hands out a free
 * object, or makes a new one when none is left. free resets an object and keeps it for reuse while
 * the free list has room. mObjects tracks every object handed out and not yet freed.
 */
package travel.ozon.mobile.utils;

import java.util.ArrayList;
import java.util.List;

public class Pool<T extends Resettable> {
    public static final String TAG = "Pool";

    private final PoolObjectFactory<T> mFactory;
    private final int mMaxSize;
    private final List<T> mFreeObjects;

    private final ArrayList<T> mObjects;

    public Pool(PoolObjectFactory<T> factory, int maxSize) {
        mFactory = factory;
        mMaxSize = maxSize;
        mFreeObjects = new ArrayList<>(mMaxSize);
        mObjects = new ArrayList<>(mMaxSize);
        for (int i = 0; i < mMaxSize; i++) {
            mFreeObjects.add(mFactory.createObject());
        }
    }

    public T newObject() {
        T object;
        if (mFreeObjects.size() == 0) {
            object = mFactory.createObject();
        } else {
            // Taking from the end of the list avoids shifting the remaining elements.
            object = mFreeObjects.remove(mFreeObjects.size() - 1);
        }
        mObjects.add(object);
        return object;
    }

    public void free(T object) {
        // Past mMaxSize free objects, extras are dropped without reset. With maxSize 2, taking
        // three objects and freeing all three refills the free list with two and discards the
        // third.
        if (mFreeObjects.size() < mMaxSize) {
            object.reset();
            mFreeObjects.add(object);
        }
        mObjects.remove(object);
    }

    public ArrayList<T> getObjects() {
        // Returns the live tracking list itself, so a caller's changes to it affect what the pool
        // considers handed out.
        return mObjects;
    }

    public interface PoolObjectFactory<T> {
        T createObject();
    }
}
