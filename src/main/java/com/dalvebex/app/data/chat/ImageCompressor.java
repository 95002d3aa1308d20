/*
 * Turns a content URI into a downscaled Bitmap and then into WebP bytes, with decodeDownscaled
 * followed by toWebp. The class also holds static one-line wrappers over newer Android APIs, each
 * delegating straight to the platform call. The class is abstract and keeps no state, so every
 * member is a static helper with no required call order.
 */
package com.dalvebex.app.data.chat;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.media3.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

/**
 * Tiny image pipeline that takes a content URI and spits out bytes for a
 * chat attachment. We bound the wire size by:
 *
 *   1. Decoding from the URI at a reduced size so we never materialise
 *      a multi-megapixel bitmap into memory.
 *   2. Resizing down towards a caller-given long edge.
 *   3. Re-compressing as WebP at quality [WEBP_QUALITY].
 *
 * Also hosts small wrappers around newer platform APIs.
 */
public abstract class ImageCompressor {
    
    /** WebP quality on a 0–100 scale. */
    private static final int WEBP_QUALITY = 82;

    /**
     * Two renditions of a picked avatar: [large] and a small [thumb]. With no equals override,
     * comparison is by reference, and arrays are kept without copying.
     */
    public static final class AvatarImages {
        public final byte[] large;
        public final byte[] thumb;
        
        public AvatarImages(@NotNull byte[] large, @NotNull byte[] thumb) {
            this.large = large;
            this.thumb = thumb;
        }
    }
    
    /**
     * Decodes [uri] downscaled to 1600 px on the long edge and returns it as JPEG bytes at
     * quality 80. Throws [IOException] when the URI can't be read or decoded.
     */
    public static byte[] readImageBytes(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bitmap is compressed at JPEG quality 80, then recycled, and must not be touched
        // afterwards.
        Bitmap bitmap = decodeDownscaled(context.getContentResolver(), uri, 1600);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
        bitmap.recycle();
        // ByteArrayOutputStream keeps its bytes after close, so toByteArray still returns the full
        // image.
        return output.toByteArray();
    }
    
    /**
     * Builds the WebP avatar images from a picked image: a centre-cropped square at most 1080 px
     * and a thumbnail at most 160 px.
     */
    public static AvatarImages readAvatarImages(Context context, Uri uri) throws IOException {
        Bitmap bitmap = decodeDownscaled(context.getContentResolver(), uri, 3240);
        // Center-crop to a square
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Example: 4000x3000 gives side 3000 and offsets (500, 0); a 3000x3000 source needs no
        // crop.
        Bitmap square = Bitmap.createBitmap(
                bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // createBitmap may return the source itself when the crop covers it whole, so only a
        // distinct source is recycled here.
        if (square != bitmap) bitmap.recycle();
        // Math.min prevents upscaling: a 100-pixel square stays 100 for both full and thumb.
        Bitmap full = Bitmap.createScaledBitmap(square, Math.min(side, 1080), Math.min(side, 1080), true);
        Bitmap thumb = Bitmap.createScaledBitmap(square, Math.min(side, 160), Math.min(side, 160), true);
        // Both images are encoded before any bitmap is recycled, since recycled pixels can't be
        // read.
        AvatarImages images = new AvatarImages(toWebp(full), toWebp(thumb));
        // Scaling may hand back its source, so each distinct bitmap is recycled once.
        for (Bitmap b : new java.util.LinkedHashSet<>(java.util.Arrays.asList(square, full, thumb))) {
            b.recycle();
        }
        return images;
    }
    
    /**
     * Compress [bitmap] as WebP and return the resulting bytes.
     */
    @SuppressLint({"Deprecated", "UseKtx", "NewApi"})
    @NotNull
    public static byte[] toWebp(@NotNull Bitmap bitmap) throws IOException {
        // The stream lives only in memory. The try block closes it after its bytes are copied out.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // On API 30 and above the explicit lossy WebP format is used, while older devices fall
            // back to the older WEBP constant. Both paths use the shared quality value.
            bitmap.compress(Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP,
                    WEBP_QUALITY, stream);
            return stream.toByteArray();
        }
    }
    
    public static Icon createWithAdaptiveBitmapContentUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
    
    /**
     * Decode [uri], scaling it down towards [maxDim] on the long edge.
     * Throws [IOException] when the URI can't be read or decoded.
     */
    public static Bitmap decodeDownscaled(ContentResolver resolver, Uri uri, int maxDim) throws IOException {
        // On API 28 and above, ImageDecoder scales during decoding through the header listener.
        // Below that, the method makes two passes over the stream with BitmapFactory.
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri),
                    (decoder, info, source) -> onHeaderDecoded(maxDim, decoder, info, source));
        }
        // Read only the bounds first to pick a power-of-two sample size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream != null) {
                BitmapFactory.decodeStream(stream, null, bounds);
            }
        }
        // Doubles the sample size while halving once more would still leave the long edge at or
        // above maxDim. For example, a 4000x3000 image with maxDim 1024 stops at sampleSize 2 and
        // decodes near 2000x1500. A 2000-pixel edge stays at sampleSize 1, so this path can return
        // up to about twice maxDim.
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDim) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // The stream is opened again because the bounds pass has already consumed the first one.
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        // This is reached when the resolver yields no stream or BitmapFactory returns null.
        throw new IOException("Could not decode image");
    }
    
    /** Shrinks the decode target so its long edge fits [maxDim]; decodes into software memory. */
    public static final void onHeaderDecoded(int maxDim, ImageDecoder decoder, ImageDecoder.ImageInfo info,
            ImageDecoder.Source source) {
        // This path only shrinks: images already at or under maxDim keep their size. For example,
        // 4000x3000 with maxDim 1024 gives scale 0.256 and a target of 1024x768. The int casts
        // truncate, so the short edge can lose up to one pixel.
        int longEdge = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
        if (longEdge > maxDim) {
            float scale = (float) maxDim / longEdge;
            decoder.setTargetSize((int) (info.getSize().getWidth() * scale), (int) (info.getSize().getHeight() * scale));
        }
        // Software allocation keeps the pixels in ordinary memory instead of a hardware buffer.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
    
    public static CharSequence getStateDescription(AccessibilityNodeInfo info) {
        return info.getStateDescription();
    }
    
    /**
     * Maps the picker media type to a MIME filter. A combined image-and-video request returns
     * null, meaning no single MIME type.
     */
    public static String getVisualMimeType(ActivityResultContracts.PickVisualMedia.VisualMediaType type) {
        if (type instanceof ActivityResultContracts.PickVisualMedia.ImageOnly) {
            return "image/*";
        }
        if (type instanceof ActivityResultContracts.PickVisualMedia.VideoOnly) {
            return "video/*";
        }
        if (type instanceof ActivityResultContracts.PickVisualMedia.ImageAndVideo) {
            return null;
        }
        // Any subtype other than the three handled raises this exception instead of returning a
        // value.
        throw new NoWhenBranchMatchedException();
    }
    
    public static Insets getWaterfallInsets(DisplayCutout cutout) {
        return cutout.getWaterfallInsets();
    }
    
    /** True on API 33+, or on API 30+ with SDK extension level 2 or higher. */
    public static boolean isSystemPickerAvailable() {
        int sdk = Build.VERSION.SDK_INT;
        // The && short-circuits, so SdkExtensions is only queried on API 30 and above, where that
        // API exists. API 33 or above passes without checking the extension level.
        return sdk >= 33 || sdk >= 30 && SdkExtensions.getExtensionVersion(30) >= 2;
    }
    
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(decorFitsSystemWindows
                ? systemUiVisibility & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
    
    public static void setDecorFitsSystemWindowsOnWindow(Window window, boolean decorFitsSystemWindows) {
        // This variant only forwards to the Window call and leaves the decor view flags alone.
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
    
    public static void setImportantForContentCapture(View view) {
        view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_YES);
    }
    
    public static void setInitialSurroundingSubText(EditorInfo info, CharSequence sequence) {
        // The second argument is passed as 0, so the offset into the text is always 0.
        info.setInitialSurroundingSubText(sequence, 0);
    }
    
    public static void setPath(Outline outline, AndroidPath path) {
        if (!(path instanceof AndroidPath)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        outline.setPath(path.getInternalPath());
    }
    
    public static void setStateDescription(AccessibilityNodeInfo info, CharSequence sequence) {
        info.setStateDescription(sequence);
    }
    
    public static void setSurfaceFrameRate(Surface surface, float frameRate) {
        // 0 = default compatibility, 1 = fixed source rate.
        int compatibility = frameRate == 0.0F ? 0 : 1;
        // An IllegalStateException from the surface is logged and swallowed, so callers continue
        // without a frame-rate change.
        try {
            surface.setFrameRate(frameRate, compatibility);
        } catch (IllegalStateException e) {
            Log.e("VideoFrameReleaseHelper", "Failed to call Surface.setFrameRate", e);
        }
    }
}
