package com.bellevex.production.livooks

/**
 * Log tag shared across the package as TAG.
 */
const val TAG = "pepe"
