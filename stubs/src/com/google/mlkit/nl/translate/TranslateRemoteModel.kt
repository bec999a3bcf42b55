// Stand-in for the ML Kit Translation library, which is not served here: only the members this program calls.
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel

class TranslateRemoteModel(val language: String) : RemoteModel
