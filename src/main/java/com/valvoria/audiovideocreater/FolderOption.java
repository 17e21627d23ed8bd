/*
 * Pairs a drawable resource id for a menu icon with the Type that the entry opens.
 */
package com.valvoria.audiovideocreater;

public class FolderOption {
    private int icon ;
    private Type type;

    public FolderOption(int icon, Type type)
    {
        this.icon = icon;
        this.type = type;
    }

    public int getIcon()
    {
        return icon;
    }

    public Type getType()
    {
        return type;
    }
}
