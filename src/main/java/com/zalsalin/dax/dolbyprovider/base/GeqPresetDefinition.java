/*
 * Holds one graphic-equalizer preset (a name, an id, maximum and minimum gain and a list of gains)
 * and turns it into bytes with standard Java serialization. The full constructor copies the
 * caller's gains into its own list. getGains, however, returns that internal list itself, so edits
 * made through it change the preset. Every field is a String, Integer or ArrayList, which is what
 * lets serializeObject write the whole object.
 */
package com.zalsalin.dax.dolbyprovider.base;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GeqPresetDefinition implements Serializable {
    /**
     * Bytes written under a different value fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = GeqPresetDefinition.class.getSimpleName();

    private String name = "";
    private Integer id = null;
    private Integer maxGain = null;
    private Integer minGain = null;
    private final ArrayList<Integer> gains = new ArrayList<>();

    public GeqPresetDefinition() {}

    public GeqPresetDefinition(String name,
                               Integer id,
                               Integer maxGain,
                               Integer minGain,
                               List<Integer> gains) {

        this.name = name;
        this.id = id;
        this.maxGain = maxGain;
        this.minGain = minGain;
        // A null list leaves gains empty, so getGains never returns null.
        if (gains != null) {
            this.gains.addAll(gains);
        }
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public Integer getMaxGain() { return maxGain; }
    public Integer getMinGain() { return minGain; }
    public List<Integer> getGains() { return gains; }

    @Override
    public String toString() {
        return "GeqPreset{" +
                "name='" + getName() + '\'' +
                ", id=" + getId() +
                ", maxGain=" + getMaxGain() +
                ", minGain=" + getMinGain() +
                ", gains=" + getGains() +
                '}';
    }

    public static byte[] serializeObject(GeqPresetDefinition obj) throws IOException {
        Log.d(TAG, "serializeObject()");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut     = new ObjectOutputStream(byteOut);
        objOut.writeObject(obj);
        // Flushing first pushes buffered block data into byteOut; without it the array can miss
        // the tail of the object.
        objOut.flush();
        byte[] returnValue = byteOut.toByteArray();
        byteOut.close();
        objOut.close();
        return returnValue;
    }
}
