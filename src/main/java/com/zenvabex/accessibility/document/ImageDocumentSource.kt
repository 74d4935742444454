/*
 * Decodes an image from a content URI into a page frame of one or more bitmap tiles, opening the
 * URI three times: once for the pixel size, once for the EXIF orientation and once for the pixels.
 * The decode is subsampled by ImageDecodePolicy against maxPixels, turned upright by an
 * orientation matrix, then split into the tiles that policy returns. Each step hands its bitmap to
 * the next, and every step recycles the bitmaps it no longer passes on, on failure too. Any
 * Exception along the way comes back as an InvalidImage failure rather than a throw.
 */
package com.zenvabex.accessibility.document

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.IOException

internal class ImageDocumentSource(
	private val resolver: ContentResolver,
	private val maxPixels: Int = DEFAULT_MAX_PIXELS,
	private val policy: ImageDecodePolicy = ImageDecodePolicy(),
) : DocumentPageSource {
	init {
		// A non-positive limit fails construction with IllegalArgumentException, not a failed
		// Result.
		require(maxPixels > 0) { "maxPixels must be positive" }
	}

	override fun openImage(uri: Uri): Result<DocumentPageFrame> = open(uri)

	/**
	 * The string form is parsed here, so a non-content URI is only rejected by the scheme check
	 * inside open.
	 */
	fun open(input: DocumentInput.Image): Result<DocumentPageFrame> = open(Uri.parse(input.uri))

	fun open(uri: Uri): Result<DocumentPageFrame> = try {
		// Only Exception is caught below, so an Error such as OutOfMemoryError still propagates to
		// the caller.
		require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "Only content URIs are accepted" }
		val imageBounds = decodeBounds(uri)
		val rotation = readRotation(uri)
		Result.success(decodeRotatedTiles(uri, imageBounds, rotation))
	} catch (_: Exception) {
		Result.failure(ImageDocumentReadException(DocumentReadError.InvalidImage))
	}

	private fun decodeBounds(uri: Uri): ImageBounds {
		val options = BitmapFactory.Options().apply {
			inJustDecodeBounds = true
		}
		val stream = resolver.openInputStream(uri) ?: throw IOException("Content URI cannot be opened")
		// Bounds-only decoding returns no bitmap; the size lands in the options.
		stream.use { inputStream ->
			BitmapFactory.decodeStream(inputStream, null, options)
		}
		// A stream that is not a decodable image leaves these sizes non-positive, which is turned
		// into an error here.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw IOException("Image bounds are invalid")
		}
		return ImageBounds(
			width = options.outWidth,
			height = options.outHeight,
		)
	}

	private fun readRotation(uri: Uri): Int {
		return try {
			// A missing stream or unreadable EXIF data counts as upright, so orientation never
			// fails the open.
			val stream = resolver.openInputStream(uri) ?: return ExifInterface.ORIENTATION_NORMAL
			stream.use { inputStream ->
				ExifInterface(inputStream).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL,
				)
			}
		} catch (_: IOException) {
			ExifInterface.ORIENTATION_NORMAL
		}
	}

	private fun decodeRotatedTiles(
		uri: Uri,
		imageBounds: ImageBounds,
		rotation: Int,
	): DocumentPageFrame {
		val sourceBitmap = decodeBitmap(uri, imageBounds)
		var rotated = sourceBitmap
		try {
			rotated = rotate(sourceBitmap, rotation)
			// The source bitmap is recycled only when rotation produced a new bitmap; an upright
			// image passes the same bitmap on.
			if (rotated !== sourceBitmap && !sourceBitmap.isRecycled) {
				sourceBitmap.recycle()
			}
			return toFrame(rotated)
		} catch (throwable: Throwable) {
			// toFrame may already have recycled this bitmap before throwing, hence the checks
			// before each recycle.
			if (!rotated.isRecycled) {
				rotated.recycle()
			}
			if (rotated !== sourceBitmap && !sourceBitmap.isRecycled) {
				sourceBitmap.recycle()
			}
			throw throwable
		}
	}

	private fun decodeBitmap(uri: Uri, imageBounds: ImageBounds): Bitmap {
		val options = BitmapFactory.Options().apply {
			// The sample size comes from the policy for the full image bounds and maxPixels.
			inSampleSize = ImageDecodePolicy.sampleSize(
				width = imageBounds.width,
				height = imageBounds.height,
				maxPixels = maxPixels,
			)
			inPreferredConfig = Bitmap.Config.ARGB_8888
		}
		val bitmap = resolver.openInputStream(uri)?.use { inputStream ->
			BitmapFactory.decodeStream(inputStream, null, options)
		}
		return bitmap ?: throw IOException("Content URI cannot be decoded")
	}

	private fun rotate(bitmap: Bitmap, rotation: Int): Bitmap {
		// Orientations with no matrix, including NORMAL and unknown values, return the bitmap
		// unchanged.
		val matrix = rotationMatrix(rotation) ?: return bitmap
		return Bitmap.createBitmap(
			bitmap,
			0,
			0,
			bitmap.width,
			bitmap.height,
			matrix,
			true,
		)
	}

	private fun toFrame(bitmap: Bitmap): DocumentPageFrame {
		val tiles = policy.tiles(bitmap.width, bitmap.height)
		// A single tile keeps the whole bitmap as its pixels, so it is not recycled here.
		if (tiles.size == 1) {
			return DocumentPageFrame(
				width = bitmap.width,
				height = bitmap.height,
				tiles = listOf(DocumentImageTile(tiles.single(), bitmap)),
			)
		}
		val created = mutableListOf<DocumentImageTile>()
		try {
			tiles.forEach { tile ->
				created += DocumentImageTile(
					bounds = tile,
					bitmap = Bitmap.createBitmap(
						bitmap,
						tile.left,
						tile.top,
						tile.right - tile.left,
						tile.bottom - tile.top,
					),
				)
			}
			return DocumentPageFrame(bitmap.width, bitmap.height, created)
		} catch (throwable: Throwable) {
			created.forEach { tile ->
				if (!tile.bitmap.isRecycled) {
					tile.bitmap.recycle()
				}
			}
			throw throwable
		} finally {
			// Each tile holds its own copy by this point, so the full bitmap is recycled on
			// success and on failure.
			if (!bitmap.isRecycled) bitmap.recycle()
		}
	}

	private fun rotationMatrix(rotation: Int): Matrix? = when (rotation) {
		ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { setRotate(90f) }
		ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { setRotate(180f) }
		// -90 degrees gives the same result as a 270-degree turn.
		ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { setRotate(-90f) }
		ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
			Matrix().apply { setScale(-1f, 1f) }
		ExifInterface.ORIENTATION_FLIP_VERTICAL ->
			Matrix().apply { setScale(1f, -1f) }
		ExifInterface.ORIENTATION_TRANSPOSE ->
			Matrix().apply { setRotate(90f); postScale(-1f, 1f) }
		ExifInterface.ORIENTATION_TRANSVERSE ->
			Matrix().apply { setRotate(-90f); postScale(-1f, 1f) }
		else -> null
	}

	private data class ImageBounds(
		val width: Int,
		val height: Int,
	)

	private companion object {
		/**
		 * That is four million pixels, for example 2000 by 2000.
		 */
		const val DEFAULT_MAX_PIXELS = 4_000_000
	}
}
