// Stand-in for the Twitter Kit sign-in library, which is not served here: only the members this
// program calls. The kit's login button: a plain button; the screen that holds it sets what a
// click does.
package com.twitter.sdk.android.core.identity

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class TwitterLoginButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs)
