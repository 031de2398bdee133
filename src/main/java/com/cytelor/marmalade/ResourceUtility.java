package com.cytelor.marmalade;

// Looks up a resource of the app's own package by type and name, as "drawable", "ic_launcher".
public class ResourceUtility
{
    public static int getResId(String type, String name)
    {
        LoaderActivity activity = LoaderAPI.getActivity();
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
