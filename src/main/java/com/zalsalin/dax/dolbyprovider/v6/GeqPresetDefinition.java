/*
 * Turns a preset into bytes with standard Java object serialization. Because the parent class is
 * Serializable, its name, id, gain limits and gains are written too. The constructors only hand
 * values to the parent.
 */
package com.zalsalin.dax.dolbyprovider.v6;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public class GeqPresetDefinition extends com.zalsalin.dax.dolbyprovider.v5.GeqPresetDefinition
{

    private static final long serialVersionUID = 1L;
    private static final String TAG = GeqPresetDefinition.class.getSimpleName();

    public GeqPresetDefinition()
    {
    }

    public GeqPresetDefinition(String name, Integer id, Integer maxGain, Integer minGain, List<Integer> gains)
    {
        super(name, id, maxGain, minGain, gains);
    }

    //////////////////////////////////////////////////////////////
    //  Serialize To Bytes
    //////////////////////////////////////////////////////////////
    public static byte[] serializeObject(GeqPresetDefinition geqPreset) throws IOException
    {
        Log.d(TAG, "serializeObject()");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // A null preset is written as a null reference rather than throwing.
        oos.writeObject(geqPreset);
        // Pushes data still buffered inside the object stream into the byte buffer; reading the
        // array earlier could miss the tail.
        oos.flush();
        byte[] objectBytes = bos.toByteArray();
        bos.close();
        oos.close();

        return objectBytes;
    }
}
