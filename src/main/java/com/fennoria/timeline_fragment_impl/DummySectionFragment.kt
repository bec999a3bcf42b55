package com.fennoria.timeline_fragment_impl

import androidx.fragment.app.Fragment

/**
 * The empty page shown for a tab whose pane type is invalid.
 */
class DummySectionFragment : Fragment()
