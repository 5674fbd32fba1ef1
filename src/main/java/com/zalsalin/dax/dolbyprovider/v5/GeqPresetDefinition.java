/*
 * Holds one graphic-equalizer preset as a serializable value: a name, an id, optional upper and
 * lower gain limits, and an ordered list of per-band gains. The full constructor fills every field
 * at once. The no-argument one leaves the name empty, the numbers null and the list empty.
 */
package com.zalsalin.dax.dolbyprovider.v5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GeqPresetDefinition implements Serializable
{

    private static final long serialVersionUID = 1L;
    private static final String TAG = GeqPresetDefinition.class.getSimpleName();

    private String name = "";
    private Integer id = null;
    private Integer maxGain = null;
    private Integer minGain = null;
    /**
     * The list object itself never changes; the constructor copies the caller's elements into it
     * instead of keeping their list.
     */
    private final ArrayList<Integer> gains = new ArrayList<>();

    public GeqPresetDefinition()
    {
    }

    public GeqPresetDefinition(String name, Integer id, Integer maxGain, Integer minGain, List<Integer> gains)
    {
        this.name = name;
        this.id = id;
        this.maxGain = maxGain;
        this.minGain = minGain;
        // A null list is accepted and just leaves the preset with no bands.
        if (gains != null)
        {
            this.gains.addAll(gains);
        }
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Integer getMaxGain()
    {
        return maxGain;
    }

    public Integer getMinGain()
    {
        return minGain;
    }

    /**
     * Returns the internal list itself, so edits made through it change this preset.
     */
    public List<Integer> getGains()
    {
        return gains;
    }

    @Override
    public String toString()
    {
        return "GeqPreset{" +
                "name='" + getName() + '\'' +
                ", id=" + getId() +
                ", maxGain=" + getMaxGain() +
                ", minGain=" + getMinGain() +
                ", gains=" + getGains() +
                '}';
    }
}
