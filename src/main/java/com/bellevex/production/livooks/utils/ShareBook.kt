/*
 * Shares a snapshot of a view as a PNG image along with a text title. share renders the view
 * through getBitmapFromView and writes the PNG to a fixed file in the external cache. It then
 * turns that file into a content URI through FileProvider and opens a chooser for ACTION_SEND.
 */
package com.bellevex.production.livooks.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

class ShareBook {
    fun share(context: Context, view: View, title: String) {
        val bitmap = getBitmapFromView(view)
        // Because the name is fixed, each call overwrites the image from the previous share.
        val file = File(context.getExternalCacheDir(), "imagen.png")
        val fOut = FileOutputStream(file)
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fOut)
        fOut.flush()
        fOut.close()
        file.setReadable(true, false)
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, title)
        // The authority is the package name plus ".provider". getUriForFile throws if no provider
        // with that authority covers the external cache directory.
        val imageUrl = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".provider",
                file)
        intent.putExtra(Intent.EXTRA_STREAM, imageUrl);
        intent.type = "image/png"
        // Lets the receiving app read the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The chooser needs a new task when context is not an Activity.
        ContextCompat.startActivity(context, (Intent.createChooser(intent, "Compartir libro").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), Bundle())
    }

    /**
     * Draws the view, as it is laid out now, into a bitmap of its size.
     */
    fun getBitmapFromView(view: View): Bitmap {
        // createBitmap throws when the width or height is zero, as it is for a view that has not
        // been laid out yet.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

}
