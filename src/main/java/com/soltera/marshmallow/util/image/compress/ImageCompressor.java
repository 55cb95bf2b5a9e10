/*
 * Shrinks an image file to fit within maxWidth by maxHeight and writes it into a destination
 * directory. compressToFile first reads only the bounds and picks a power-of-two inSampleSize. It
 * then decodes, scales exactly to fit, and encodes with the chosen format and quality. The setters
 * return the object itself and build does nothing more, so settings can change between calls.
 */
package com.soltera.marshmallow.util.image.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：按最大宽高等比缩小后，以给定格式和质量写入目标目录下的文件
 */
public class ImageCompressor {
    private float maxWidth = 720f;
    private float maxHeight = 960f;
    private int quality = 80;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private String destinationDirectoryPath;
    private String fileName;

    public ImageCompressor(Context context) {
        // By default the output goes to a compress subfolder of the app cache directory.
        destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "compress";
    }

    public ImageCompressor setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public ImageCompressor setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public ImageCompressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    public ImageCompressor setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageCompressor setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
        return this;
    }

    public ImageCompressor build() {
        return this;
    }

    /**
     * 压缩图片文件，返回压缩后的文件；图片无法读取或写入失败时返回原文件
     */
    public File compressToFile(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        // A bounds-only decode allocates no pixels; non-positive sizes mean the file could not be
        // read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return imageFile;
        }
        // 先按2的幂采样，再精确缩放到最大宽高以内
        int sampleSize = 1;
        // Doubling stops once either side would fall below its maximum, so the sampled image is
        // never smaller than the limit. For example, 4000x3000 with limits 720x960: a sample size
        // of 2 gives 2000x1500, while 4 would give a height of 750, below 960, so sampleSize stays
        // 2.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (bitmap == null) {
            return imageFile;
        }
        // Continuing that example, min(720/2000, 960/1500) is 0.36, which gives 720x540. An image
        // already inside the limits keeps a scale of 1 and is never enlarged.
        float scale = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // max(1, ...) keeps a very thin image from rounding to a zero dimension.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // The sampled bitmap is freed as soon as the scaled copy exists.
            bitmap.recycle();
            bitmap = scaled;
        }

        File dir = new File(destinationDirectoryPath);
        // If the directory cannot be created, opening the stream throws FileNotFoundException,
        // which is an IOException, and the original file is returned.
        dir.mkdirs();
        // Without setFileName the output reuses the source's name, so repeated calls for the same
        // source overwrite one output file.
        File result = new File(dir, fileName != null ? fileName : imageFile.getName());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(result);
            bitmap.compress(compressFormat, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return imageFile;
        } finally {
            // Recycled in every outcome, including the early return from the catch block.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
