/*
 * Writes and scans length-prefixed fields in a Parcel, where each field starts with an int size
 * and an int id. writeField first patches the size of the previous field, then records where the
 * new header starts and writes a placeholder size and the id. patchSize later seeks back and
 * writes the byte length. hasField walks headers from position toward endPosition. copyForChild
 * makes a writer for a nested region with an indented prefix and the same method and class maps.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public class ParcelWriter extends ParcelBase {
    public final int startPosition;
    public final int endPosition;
    public final Parcel parcel;
    public final SparseIntArray positions = new SparseIntArray();
    public int currentId = -1;
    public int position = 0;
    public int nextId = -1;
    public final String prefix;

    public ParcelWriter(Parcel parcel) {
        // Region runs from the current data position to the parcel's data size, with an empty
        // prefix and new maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Class>());
    }

    // Skips forward field by field until the id is found or a larger id is reached
    @Override
    public boolean hasField(int id) {
        while (position < endPosition) {
            if (nextId == id) {
                return true;
            } else if (String.valueOf(nextId).compareTo(String.valueOf(id)) > 0) {
                return false;
            }

            // Reads the header at position; the size covers both header ints, so adding it jumps
            // to the next header.
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            nextId = parcel.readInt();
            position += size;
        }

        // At the end of the region, the answer depends only on the last header read.
        return nextId == id;
    }

    @Override
    public void writeField(int id) {
        patchSize();

        currentId = id;
        // A repeated id overwrites its earlier recorded position.
        positions.put(id, parcel.dataPosition());
        // Placeholder size, filled in by patchSize once the field's content is written.
        parcel.writeInt(0);
        parcel.writeInt(id);
    }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String prefix, ArrayMap<String, Method> methodMap, ArrayMap<String, Method> setterMap, ArrayMap<String, Class> classMap) {
        super(methodMap, setterMap, classMap);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public ParcelBase copyForChild() {
        // The child starts at the current data position; its end is the parent's end if the parent
        // has not scanned yet, otherwise the parent's scan position.
        return new ParcelWriter(parcel,
                parcel.dataPosition(),
                position == startPosition ? endPosition : position,
                prefix + "  ", methodMap, setterMap, classMap);
    }

    @Override
    public void patchSize() {
        // currentId is -1 until the first writeField, so the first call patches nothing.
        if (currentId >= 0) {
            int startLoc = positions.get(currentId);
            int endLoc = parcel.dataPosition();
            parcel.setDataPosition(startLoc);
            // Length includes the two header ints: a header at 100 and a data end at 124 give 24.
            parcel.writeInt(endLoc - startLoc);
            // Returns to the end so writing continues after the field.
            parcel.setDataPosition(endLoc);
        }
    }
}
