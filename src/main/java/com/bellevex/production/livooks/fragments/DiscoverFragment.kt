package com.bellevex.production.livooks.fragments

import androidx.fragment.app.Fragment

/**
 * The Discover tab's screen. It has no content of its own yet.
 */
class DiscoverFragment : Fragment()
