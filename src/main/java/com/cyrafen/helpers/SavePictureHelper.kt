/*
 * Writes a bitmap as a lossless PNG and returns a Uri for it. On API 29 and later, images not
 * meant for sharing go into MediaStore under Pictures/bucketName. Every other case writes a file,
 * either to the cache directory for sharing or to the public Pictures folder. That file is scanned
 * through SingleMediaScanner, and a FileProvider Uri is returned with the package name plus
 * ".provider" as the authority. The result is null only when the MediaStore insert fails.
 */
package com.cyrafen.helpers

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

object SavePictureHelper {
    fun saveImage(context: Context, name: String, bucketName: String, bmp: Bitmap, forShare: Boolean): Uri? {

        var uri: Uri? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && forShare.not()) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$bucketName/")
                // IS_PENDING 1 hides the entry from other apps until the bytes are written, and it
                // is reset to 0 afterwards.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }

            val collection =
                MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                )

            uri = context.contentResolver.insert(collection, contentValues)

            uri?.let {context.contentResolver.openOutputStream(it)?.use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                context.contentResolver.update(it, contentValues, null, null)
            }

        } else {

            val imagesDir = if (forShare) {
                File(context.cacheDir.absolutePath)
            } else {
                File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString(), "/$bucketName")
            }

            // Share files go to cacheDir, which already exists, so a missing folder is created
            // only for the public folder.
            if (!forShare && !imagesDir.exists()){
                imagesDir.mkdirs()
            }

            // Writing to a file with the same name overwrites the existing file.
            val file = File(imagesDir, "$name.png")

            FileOutputStream(file).use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }

            SingleMediaScanner(context, file)

            uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)

        }
        return uri
    }
}
