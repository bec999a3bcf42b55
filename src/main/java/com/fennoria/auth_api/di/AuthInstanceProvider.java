package com.fennoria.auth_api.di;

import com.fennoria.auth_api.FlavorConstants;

// Implemented by the Application: hands out the FlavorConstants of the build.
//
// A Java interface, so Kotlin callers may write both flavorConstants and getFlavorConstants().

public interface AuthInstanceProvider {
    FlavorConstants getFlavorConstants();
}
