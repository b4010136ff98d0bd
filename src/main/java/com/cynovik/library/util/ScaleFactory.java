/*
 * Converts screen metrics into pixel sizes and scale factors, and resizes bitmaps and views to fit
 * the screen width. Density, width, height, status bar height and scale are read once from the
 * first Context given and cached in static fields, where zero means not yet read. The scale factor
 * is screen width over a fixed 320-pixel reference width. The bitmap helpers scale by that factor
 * or by screen width over bitmap width. The view helpers read only an image's bounds, then set
 * width to screen width and height in proportion.
 */
package com.cynovik.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynovik.library.Util;
import com.cynovik.library.image.ImageResizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ScaleFactory {

    private static final String TAG = "ScaleFactory";

    public static final int IPHONE_WIDTH = 320;

    public static final int IPHONE_HEIGHT = 416;

    /**
     * Zero marks the cached metric fields as unread; the synchronized getters fill them on first
     * call and then ignore the context.
     */
    private static int mHeight = 0;

    private static int mWidth = 0;

    private static float mDensity = 0;

    private static int mTitleHeight = 0;

    private static final int STATUS_BAR_HEIGHT_DIP = 25; // dip

    private static int mStatusBarHeight = 0;

    private static float mScale = 0;

    public static synchronized float getDensity(Context context) {
        if (mDensity == 0) {
            mDensity = context.getResources().getDisplayMetrics().density;
        }
        return mDensity;
    }

    public static synchronized int getHeight(Context context) {
        if (mHeight == 0) {
            mHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        return mHeight;
    }

    public static synchronized int getWidth(Context context) {
        if (mWidth == 0) {
            mWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        return mWidth;
    }

    public static synchronized int getStatusBarHeight(Context context) {
        if (mStatusBarHeight == 0) {
            // The fixed 25 dip is converted once, for example density 2.0 gives 50 px.
            mStatusBarHeight = (int) getPxFromDip(context, STATUS_BAR_HEIGHT_DIP);
        }
        return mStatusBarHeight;
    }

    public static synchronized float getPxFromDip(Context context, int dip) {
        return getDensity(context) * dip;
    }

    public static synchronized float getScale(Context context) {
        if (mScale == 0) {
            // For a screen 1080 px wide this is 1080 / 320 = 3.375.
            mScale = getWidth(context) / (float) IPHONE_WIDTH;
        }
        return mScale;
    }

    public static Bitmap decodeFile(File file) {
        if (file != null && file.isFile()) {
            // try-with-resources closes the stream whether decoding succeeds or throws; a failed
            // read or an invalid path returns null.
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(fileInputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static Bitmap decodeFile(String bitmapPath) {
        return decodeFile(new File(bitmapPath));
    }

    /**
     * @param isH2WWidth true map width to screen width, false map width to iphone width
     */
    public static Bitmap getScaledBitmap(Context context, int resId, boolean isH2WWidth) {
        Bitmap bitmap, nBitmap;

        float scale = 1;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (isH2WWidth) {
            // True stretches the bitmap to the screen width: a 540 px wide resource on a 1080 px
            // screen gets scale 2.
            scale = getWidth(context) / (float) bitmap.getWidth();
        } else {
            // False divides the reference scale by density: width 1080 and density 3 give 3.375 /
            // 3 = 1.125.
            scale = getScale(context) / getDensity(context);
        }
        nBitmap = getScaledBitmap(bitmap, scale);
        // createScaledBitmap may hand back the source itself when the size is unchanged
        if (nBitmap != bitmap) {
            bitmap.recycle();
        }
        return nBitmap;
    }

    public static Bitmap getScaledBitmap(Context context, File mapFile, boolean isH2WWidth) {
        Bitmap bitmap = null;
        bitmap = decodeFile(mapFile);
        if (bitmap != null) {
            Util.LOGI(TAG, String.valueOf(bitmap.getDensity()));
            // The file overload scales by the reference scale alone, with no division by density.
            Bitmap nBitmap = getScaledBitmap(context, bitmap, isH2WWidth);
            // The decoded original is recycled only when a different bitmap came back, so the
            // returned one is never freed.
            if (nBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = nBitmap;
        }
        return bitmap;
    }

    /**
     * @param isHWWidth argument for decide mapScale
     */
    public static Bitmap getScaledBitmap(Context context, Bitmap bitmap, boolean isHWWidth) {
        if (bitmap != null) {
            float scale = 1;
            if (isHWWidth) {
                scale = getWidth(context) / (float) bitmap.getWidth();
            } else {
                scale = getScale(context);
            }
            return getScaledBitmap(bitmap, scale);
        } else {
            return null;
        }
    }

    public static Bitmap getScaledBitmap(Bitmap bitmap, float pScale) {
        // Sizes are truncated by the int cast, so 100 px at scale 3.375 becomes 337. Passing false
        // turns off filtering.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * pScale),
                (int) (bitmap.getHeight() * pScale), false);
    }

    public static void fullscreenImageView(ImageView imageView, File bitmapFile) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled here; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ScaleFactory.getWidth(imageView.getContext()),
                    options.outHeight * ScaleFactory.getWidth(imageView.getContext()) / options.outWidth);
        } else {
            layoutParams.width = ScaleFactory.getWidth(imageView.getContext());
            // Multiplying before dividing keeps integer precision: an 800x600 image on a 1080 px
            // screen gets height 600 * 1080 / 800 = 810.
            layoutParams.height = options.outHeight * layoutParams.width / options.outWidth;
        }
        
        imageView.setLayoutParams(layoutParams);
        // Decoding is sampled toward the target size, so a large file is not loaded at full
        // resolution.
        Bitmap image = ImageResizer.decodeSampledBitmapFromFile(bitmapFile.getAbsolutePath(), layoutParams.width,
                layoutParams.height);
        imageView.setImageBitmap(image);
    }

    public static void fullscreenImageView(ImageView imageView, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(imageView.getResources(), resourceId, options);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ScaleFactory.getWidth(imageView.getContext()),
                    options.outHeight * ScaleFactory.getWidth(imageView.getContext()) / options.outWidth);
        } else {
            layoutParams.width = ScaleFactory.getWidth(imageView.getContext());
            layoutParams.height = options.outHeight * layoutParams.width / options.outWidth;
        }
        imageView.setLayoutParams(layoutParams);

        // Unlike the file version, the view loads the resource itself and only the layout size is
        // set here.
        imageView.setImageResource(resourceId);
    }

    public static void fullscreenView(View view, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(view.getResources(), drawableId, options);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ScaleFactory.getWidth(view.getContext()),
                    options.outHeight * ScaleFactory.getWidth(view.getContext()) / options.outWidth);
        } else {
            layoutParams.width = ScaleFactory.getWidth(view.getContext());
            layoutParams.height = options.outHeight * layoutParams.width / options.outWidth;
        }
        view.setLayoutParams(layoutParams);
        // The drawable is set as background, so the view's proportional size decides how it is
        // stretched.
        view.setBackgroundResource(drawableId);
    }
}
