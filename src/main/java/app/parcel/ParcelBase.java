/*
 * Abstract base that holds three name-keyed reflection caches for its subclasses, which decide
 * which field ids exist, write them, make a writer for a child and patch a size.
 */
package app.parcel;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the field-by-field parcel writers: the shared reflection caches and the field steps.
 */
public abstract class ParcelBase {
    public final ArrayMap<String, Method> methodMap;
    public final ArrayMap<String, Method> setterMap;
    public final ArrayMap<String, Class> classMap;

    /**
     * The maps are kept as given, so writers built on the same maps share one cache.
     */
    public ParcelBase(ArrayMap<String, Method> methodMap, ArrayMap<String, Method> setterMap, ArrayMap<String, Class> classMap) {
        this.methodMap = methodMap;
        this.setterMap = setterMap;
        this.classMap = classMap;
    }

    public abstract boolean hasField(int id);

    public abstract void writeField(int id);

    public abstract ParcelBase copyForChild();

    public abstract void patchSize();
}
