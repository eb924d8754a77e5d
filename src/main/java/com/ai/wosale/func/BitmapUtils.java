/*
 * Reads an image's bounds, derives an integer sample size from the target long side, and decodes
 * the reduced bitmap. It re-encodes the bitmap as JPEG at quality 80, writes those bytes to the
 * destination file and returns the same bytes as Base64.
 */
package com.ai.wosale.func;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wade.mobile.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {
    /**
     * 压缩图片，写入目标文件并返回其Base64字符串
     * 
     * @param srcFile 源图片路径
     * @param destPath 目标文件路径
     * @param zoom 较长边的目标大小
     * @return 压缩后图片的Base64字符串，读图或写文件失败时为null
     */
    public static String compressBitmap(String srcFile, String destPath, int zoom) {

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 只读边,不读内容
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile, newOpts);
        // 图片实际大小
        float actualWidth = newOpts.outWidth;
        float actualHeight = newOpts.outHeight;
        float destWidth;

        // 根据实际宽高和自定义大小计算出目标宽
        // 实际宽 > 实际高，则以指定大小作为目标宽
        if (actualWidth > actualHeight) {
            destWidth = zoom;
        } else {
            // For portrait or square images, the width is scaled so the height becomes zoom.
            // Example: 1000x2000 with zoom 500 gives destWidth 250 and inSampleSize 4.
            destWidth = zoom / actualHeight * actualWidth;
        }

        // 计算出真实的压缩比例
        newOpts.inSampleSize = (int) (actualWidth / destWidth);

        newOpts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcFile, newOpts);
        // A null bitmap means the file could not be decoded, and nothing is written.
        if (bitmap == null) {
            return null;
        }

        FileOutputStream fos = null;
        String result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compression happens before the destination is opened; if opening fails, result stays
        // null.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        try {
            fos = new FileOutputStream(new File(destPath));
            byte[] b = baos.toByteArray();
            fos.write(b);
            fos.flush();
            // Base64 is computed only after the write and flush succeed, so any I/O failure
            // returns null.
            result = Base64.encode(b);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Recycling in finally releases the pixel memory on every path once decoding has
            // succeeded.
            bitmap.recycle();
        }
        return result;
    }
}
