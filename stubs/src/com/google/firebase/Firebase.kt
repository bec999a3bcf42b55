// Stand-in for the Firebase KTX library, which is not served here: only the members this program calls.
package com.google.firebase

/**
 * Receiver of the Firebase KTX extension properties (e.g. remoteConfig).
 */
object Firebase
