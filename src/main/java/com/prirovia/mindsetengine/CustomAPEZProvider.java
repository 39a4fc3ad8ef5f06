package com.prirovia.mindsetengine;

import com.google.android.vending.expansion.zipfile.APEZProvider;

/**
 * The engine's expansion-file provider. Its authority is the one SplashActivity stores in
 * Globals.APEZProviderAuthority.
 */
public class CustomAPEZProvider extends APEZProvider
{
    @Override
    public String getAuthority()
    {
        return Globals.APEZProviderAuthority;
    }
}
