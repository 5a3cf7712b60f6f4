/*
 * Subclasses FileProvider without changes, so it behaves exactly like FileProvider.
 */
package com.bellevex.production.livooks.provider

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
