/*
 * Static helpers for an Android app: hashing and hex output, compact number, distance and date
 * text, runtime permission checks, immersive system UI and screen metrics, dialogs and animations,
 * and camera or gallery image capture. Dialog helpers find their theme and button labels through
 * the name-based resource lookups further down, so those resource names must exist in the app
 * package. Permission helpers pair up around one SharedPreferences file, where
 * firstTimeAskingPermission writes the flag that isFirstTimeAskingPermission later reads. Camera
 * capture runs in order: getMyFileImage creates the target file and URI, goPickImageFromCamera
 * hands that URI to a camera app, and rotateImageIfRequired can then straighten the decoded bitmap
 * from its EXIF tag.
 */
package com.belberex.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Has no fields and only static methods, so callers use it without creating an instance and calls
 * share no state apart from the SharedPreferences file used by the permission flag pair.
 */
public class AppUtils {
    public static String SHA1(String clearString) throws NoSuchAlgorithmException {


        // ISO-8859-1 turns each char into exactly one byte (chars above U+00FF become '?'), so
        // clearString.length() matches the byte count passed to update; the result is 40
        // lower-case hex chars from bytesToHex.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(clearString.getBytes(StandardCharsets.ISO_8859_1), 0, clearString.length());

        return bytesToHex(messageDigest.digest());
    }

    public static void hideSystemUI(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly while the other flags keep them
        // hidden, and the LAYOUT flags keep the content laid out as if the bars were absent, so it
        // does not jump when they appear; showSystemUI replaces these flags.
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY //swipe down show bars
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            // "%02x" formats a Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a"; every
            // byte gives exactly two chars and an empty array gives an empty string.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String compactNumber(long n) {
        // Negative values also take this branch and print unchanged. Each later branch passes the
        // unit whose magnitude n is in, so formatCompactNumber always sees a leading part from 1
        // to 999; Long.MAX_VALUE lands in the last branch as "9.2u".
        if( n < 1000) {
            return Long.toString(n);
        } else if( n < 1000000) {
            return formatCompactNumber(n, 1000, "k");
        } else if( n < 1000000000) {
            return formatCompactNumber(n, 1000000, "m");
        } else if( n < 1000000000000L) {
            return formatCompactNumber(n, 1000000000, "b");
        } else if( n < 1000000000000000L) {
            return formatCompactNumber(n, 1000000000000L, "t");
        } else if( n < 1000000000000000000L) {
            return formatCompactNumber(n, 1000000000000000L, "q");
        } else {
            return formatCompactNumber(n, 1000000000000000000L, "u");
        }
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime, String filename) {
        // Stores the flag under the permission name as key in the named private preferences file;
        // apply writes asynchronously, and isFirstTimeAskingPermission reads the same key back.
        SharedPreferences sharedPreference = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }


    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reads outWidth/outHeight, so options must come from a decode with inJustDecodeBounds
        // set. Only the shorter side is divided by its requested size: a 4000x3000 image with a
        // 1000x1000 request gives round(3000/1000) = 3, while 800x600 with the same request keeps
        // 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return inSampleSize;
    }

    public static boolean checkCamPermisionRationale(Activity activity) {
        // Before API 23 permissions are granted at install, so no rationale exists and false is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        else
            return false;
    }

    public static boolean checkCamPermissionDenied(Context context) {
        // On API levels below 23 this reports not denied, matching the install-time grant model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_DENIED)
                return true;
            else
                return false;
        else
            return false;
    }

    public static boolean checkHasCameraPermissions(Activity activity, boolean requestIfDenied, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A request, when asked for, is asynchronous: this still returns false and the outcome
            // arrives in the activity's onRequestPermissionsResult with requestCode.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (requestIfDenied)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
                return false;
            } else
                return true;
        } else
            return true;
    }

    public static boolean checkHasStorageWritePermissions(Activity activity, boolean requestIfDenied, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same flow as the camera check, for WRITE_EXTERNAL_STORAGE.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (requestIfDenied)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            } else
                return true;
        } else
            return true;
    }

    public static boolean checkIsPermissionGranted(Activity activity, String permission) {
        // Works for any permission string; below API 23 it reports granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        else
            return true;
    }

    public static boolean checkStoragePermisionRationale(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            return false;
    }

    public static boolean checkStorageWritePermissionDenied(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED)
                return true;
            else
                return false;
        else
            return false;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // For each child, delete() succeeds on files and empty directories; a non-empty directory
        // is emptied by the recursive call, which then deletes it at its own end. The delete
        // results are not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }

    public static String xorEncrypt(final String text, final String key) {
        final byte[] plainText = text.getBytes();
        final int len_plain = plainText.length;
        final byte[] valid_key = key.getBytes();
        // The key therefore needs at least two bytes: a one-byte key makes the modulus zero and
        // the % throws ArithmeticException, and an empty key fails on the array index.
        final int len_key = valid_key.length-1; // the last key byte is not used

        byte[] encryptedBytes = new byte[len_plain];

        int j = 0;

        //XOR cipher. Encryption: plaintext XOR key = ciphertext
        for(int i=0; i<len_plain; i++) {
            // j runs in step with i, so the key bytes repeat cyclically over the plaintext; text
            // and key use the platform default charset.
            encryptedBytes[i] = (byte) (plainText[i] ^ valid_key[j%len_key]);
            j++;
        }

        // Flag 0 is Base64.DEFAULT, which adds line breaks to long output; xorDecrypt decodes with
        // the same flag.
        return new String(android.util.Base64.encode(encryptedBytes, 0));
    }

    public static String xorDecrypt(final String ciphertext, final String key) {
        // Undoes xorEncrypt: Base64-decode, then XOR with the same repeating key bytes, since (p ^
        // k) ^ k == p; the key rule and charset must match those used when encrypting.
        final byte[] cipherBytes = Base64.decode(ciphertext, 0);
        int len_cipher = cipherBytes.length;
        final byte[] valid_key = key.getBytes();
        final int len_key = valid_key.length - 1; // the last key byte is not used

        byte[] decryptedBytes = new byte[len_cipher];

        int j = 0;

        //XOR decipher. Decryption: ciphertext XOR key = plaintext
        for(int i=0; i<len_cipher; i++) {
            decryptedBytes[i] = (byte) (cipherBytes[i] ^ valid_key[j%len_key]);
            j++;
        }

        return new String(decryptedBytes);
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission, String filename){
        SharedPreferences sharedPreference = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // Defaults to true, so a permission never recorded through firstTimeAskingPermission
        // counts as a first ask.
        return sharedPreference.getBoolean(permission, true);
    }

    @SuppressLint("DefaultLocale")
    public static String formatCompactNumber(long n, long iteration, String letter) {
        // d keeps one digit after the unit: 1500 with 1000 gives d = 15, so "1.5k"; 15300 gives d
        // = 153, integerPart 15, and since that is 10 or more the decimal is dropped, giving
        // "15k"; 2000 gives "2k" because the decimal is 0. Digits are truncated, never rounded.
        long d = n / (iteration / 10);
        long integerPart = d / 10;
        long numberAfterComma = d % 10;
        if(numberAfterComma != 0 && integerPart < 10) {
            return String.format("%d.%d%s", integerPart, numberAfterComma, letter);
        } else {
            return String.format("%d%s", integerPart, letter);
        }
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            // US-ASCII gives one byte per char (non-ASCII chars become '?'), so s.length() matches
            // the byte count.
            digest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bigInt = new BigInteger(1, messageDigest);
            // The width is digest length times two, so the 16-byte MD5 digest prints as 32 hex
            // chars with leading zeros kept, which BigInteger.toString(16) alone would drop.
            return String.format("%0" + (messageDigest.length << 1) + "x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static boolean isWide(int width, int height) {
        // Picks the nearer of 4:3 and 16:9: 1920x1080 gives 1.78 and counts as wide, 1024x768
        // gives 1.33 and does not; the switch point is about 1.56.
        float aspectRatio = (float)width / height;

        // closer to 16:9 than to 4:3
        boolean isWideRatio = (Math.abs(aspectRatio - (float)4/3) > Math.abs(aspectRatio - (float)16/9)) ? true : false;
        return (isWideRatio);
    }

    public static double getScreenInches(Context context) {
        double diagonalInches;
        try {

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // Converts each side to inches with its own dpi: 1080 px at 400 dpi is 2.7 in, 1920 px
            // at 400 dpi is 4.8 in, diagonal sqrt(7.29 + 23.04) ≈ 5.5 in. Any failure yields 0.0.
            double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
            double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
            diagonalInches = Math.sqrt(x + y);

        } catch (Throwable t) {
            diagonalInches = 0.0;
        }
        return diagonalInches;
    }

    public static Point getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the area under system bars, unlike getMetrics; hasNavBar relies
        // on that difference.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static void showAlertCustomButtons(Context ctx, String title, int dialogWidth, String message, String firstOption, String secondOption, DialogInterface.OnClickListener dialogClickListener1, DialogInterface.OnClickListener dialogClickListener2) {
        if(ctx != null) {
            try {
                // Looper.prepare throws when the thread already has a Looper, as the main thread
                // does; the empty catch lets such calls carry on to building the dialog.
                Looper.prepare();
            } catch (Exception e)
            {
            }

            // The theme id comes from a style named DialogTheme in the app package; the title is
            // skipped when null.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, getIDStyle("DialogTheme", ctx));

            if(title != null) {
                alertDialog.setTitle(title);
            }

            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(firstOption, dialogClickListener1);
            alertDialog.setNegativeButton(secondOption, dialogClickListener2);
            AlertDialog deviceAlert = alertDialog.create();
            deviceAlert.show();
            // The size is set after show because the dialog window is set up only then; width is
            // 80% of dialogWidth (1080 gives 864) and the current height is kept.
            deviceAlert.getWindow().setLayout((int)(dialogWidth * 0.80), deviceAlert.getWindow().getAttributes().height);
        }
    }

    public static void showOKAlert(Context ctx, String title, int dialogWidth, String message, DialogInterface.OnClickListener onClickListener){
        if(ctx != null) {
            try {
                Looper.prepare();
            } catch (Exception e)
            {
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, getIDStyle("DialogTheme", ctx));

            if(title != null) {
                alertDialog.setTitle(title);
            }

            alertDialog.setMessage(message);
            // Label comes from string resource STR_OK; a missing name yields id 0, and getString
            // then throws Resources.NotFoundException.
            alertDialog.setPositiveButton(ctx.getResources().getString(getIDString("STR_OK", ctx)), onClickListener);
            AlertDialog deviceAlert = alertDialog.create();
            deviceAlert.show();
            deviceAlert.getWindow().setLayout((int)(dialogWidth * 0.80), deviceAlert.getWindow().getAttributes().height);
        }
    }

    public static void showYesNoAlert(Context ctx, String title, int dialogWidth, String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnClickListener noClickListener) {
        if(ctx != null) {
            try {
                Looper.prepare();
            } catch (Exception e)
            {
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, getIDStyle("DialogTheme", ctx));

            if(title != null) {
                alertDialog.setTitle(title);
            }

            alertDialog.setMessage(message);
            // Positive and negative labels come from STR_YES and STR_NO, with the same Looper
            // handling and 80% width as the other dialog helpers.
            alertDialog.setPositiveButton(ctx.getResources().getString(getIDString("STR_YES", ctx)), yesClickListener);
            alertDialog.setNegativeButton(ctx.getResources().getString(getIDString("STR_NO", ctx)), noClickListener);
            AlertDialog deviceAlert = alertDialog.create();
            deviceAlert.show();
            deviceAlert.getWindow().setLayout((int)(dialogWidth * 0.80), deviceAlert.getWindow().getAttributes().height);
        }
    }

    public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        /**
         * use reflection to access the resource class
         */
        try {
            // Loads the generated R$styleable class of the running package by name; if that class
            // or the field is absent, or the field is not an int[], the caught failure leads to
            // the null return.
            Class<?> styleable = Class.forName(context.getPackageName() + ".R$styleable");
            for(Field field : styleable.getFields()) {
                if(field.getName().equals(name)) {
                    return (int[]) field.get(null); //returnam int array de resursa
                }
            }
        }
        catch (Throwable throwable) {

        }

        return null;
    }

    public static int getID(String name, Context context)
    {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers must
        // expect 0; the sibling getID* methods differ only in the type string.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: a model already starting with the manufacturer text is
        // returned alone, otherwise both are joined with a space.
        if (model.startsWith(manufacturer))
        {
            return model;
        }

        else
        {
            return manufacturer + " " + model;
        }

    }

    public static int getIDStyle(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getIDColor(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static String formatDate(Date date, Context context) {
        // Uses the locale from the resource configuration, so dates follow the app's configured
        // language.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, context.getResources().getConfiguration().locale);
        return dateFormat.format((date.getTime()));
    }

    public static String formatTime(Date date, Context context) {
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale);
        return timeFormat.format((date.getTime()));
    }

    public static String formatDateTime(Date date, Context context) {
        // Unlike formatDate and formatTime, this ignores context and uses the JVM default locale.
        DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return timeFormat.format((date.getTime()));
    }

    public static boolean isFireDevice() {
        // Both parts must match: an exact manufacturer string and a model name containing "KF".
        return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.contains("KF");
    }

    public static boolean isMetricSystem()  { //false = imperial(US, LR, MM)
        // Only the three country codes named in the comment count as imperial; any other value,
        // including an empty country, counts as metric.
        String country = Locale.getDefault().getCountry();
        return !"US".equals(country) && !"LR".equals(country) && !"MM".equals(country);
    }

    public static String getDistanceString(double distance) {
        // distance is in metres. Metric: 750.9 gives "750 m", 2340 gives "2.3 km", 12800 gives "12
        // km" because the cast happens before the integer division. Imperial: 100 m is 0.062 mi,
        // below 0.1, so "328.08 ft"; 5000 m gives "3.1 mi". Locale.US keeps the decimal point
        // fixed.
        if(isMetricSystem()) {
            //below 1km
            if (distance < 1000)
                return String.format(Locale.US, "%d m", (int) distance);

                //1-5km
            else if (distance < 5000)
                return String.format(Locale.US, "%.1f km", distance / 1000); //afiseaza km cu o zecimala

                //grater than 5km
            else
                return String.format(Locale.US, "%d km", (int) distance / 1000);
        }
        else {
            // Metres to miles; feet are then miles times 5280.
            double miles = distance * 0.000621371192;

            //below 0.1 miles
            if (miles < 0.1)
                return String.format(Locale.US, "%.2f ft", miles * 5280);

                //0.1-10 miles
            else if (miles < 10)
                return String.format(Locale.US, "%.1f mi", miles); //afiseaza mile cu o zecimala

                //grater than 10 miles
            else
                return String.format(Locale.US, "%d mi", (int) miles);
        }
    }

    public static String getDistanceStringWithVerbose(double distance) {
        // Same thresholds and arithmetic as getDistanceString, with longer unit words and "away"
        // added.
        if(isMetricSystem()) {
            //below 1km
            if (distance < 1000)
                return String.format(Locale.US, "%d meter away", (int) distance);

                //1-5km
            else if (distance < 5000)
                return String.format(Locale.US, "%.1f km away", distance / 1000); //afiseaza km cu o zecimala

                //greater than 5km
            else
                return String.format(Locale.US, "%d km away", (int) distance / 1000);
        }
        else {
            double miles = distance * 0.000621371192;

            //below 0.1 miles
            if (miles < 0.1)
                return String.format(Locale.US, "%.2f feet away", miles * 5280);

                //0.1-10 miles
            else if (miles < 10)
                return String.format(Locale.US, "%.1f miles away", miles); //afiseaza mile cu o zecimala

                //greater than 10 miles
            else
                return String.format(Locale.US, "%d miles away", (int) miles);
        }
    }

    public static int getIDString(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getIDAnim(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static int getIDLayout(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getIDDrawable(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getIDAnimator(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "animator", context.getPackageName());
    }

    public static int getIDRaw(String name, Context context)
    {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Animates only the layout width, from start to end pixels; requestLayout on each frame makes
     * the new width take effect. The listener is added without a null check.
     */
    public static void playValueAnimator(final View v, int start, int end, long duration, AnimatorListenerAdapter al) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.setDuration(duration);
        anim.addListener(al);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                v.getLayoutParams().width = (int)valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });

        anim.start();
    }

    public static void setLayoutParams(final ViewGroup.LayoutParams lp, final float width, final float height, final float topMargin, final float bottomMargin, final float startMargin, final float endMargin){
        // Only positive sizes are written, so 0 or negative values leave the current width or
        // height unchanged; MATCH_PARENT and WRAP_CONTENT cannot be set through here.
        if (width > 0) {
            lp.width = (int)width;
        }

        if (height > 0) {
            lp.height = (int)height;
        }

        // anything > -1 is a value explicitly defined to be set as a margin
        if (topMargin > -1 || bottomMargin > -1 || startMargin > -1 || endMargin > -1) {
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;

                if (topMargin > -1)
                    marginLayoutParams.topMargin  = (int)topMargin;

                if (bottomMargin > -1)
                    marginLayoutParams.bottomMargin  = (int)bottomMargin;

                if (startMargin > -1)
                    marginLayoutParams.setMarginStart((int)startMargin);

                if (endMargin > -1)
                    marginLayoutParams.setMarginEnd((int)endMargin);
            }
        }
    }

    public static void setTextProperties(TextView tv, Typeface typeface, float textSize) {
        tv.setTypeface(typeface);

        // The size is in raw pixels, not sp, so callers pass an already scaled value.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public static void playAnimatorFloat(ArrayList<View> targets,  ArrayList<String> properties, ArrayList<Float> startValues, ArrayList<Float> endValues, long duration, TimeInterpolator interpolator, AnimatorListenerAdapter al){
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);

        if (interpolator == null)
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        else
            animatorSet.setInterpolator(interpolator);

        if (al != null)
            animatorSet.addListener(al);

        ArrayList<Animator> animators = new ArrayList<>();

        // The four lists are read in parallel by index and targets sets the count, so every other
        // list needs at least as many items. Each property name is resolved by ObjectAnimator to a
        // setter on the view, such as "alpha" to setAlpha.
        for (int a = 0; a < targets.size(); a++) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targets.get(a), properties.get(a), new float[]{startValues.get(a), endValues.get(a)});
            animators.add(animator);
        }

        // The set's duration and interpolator override those of each child, so all properties move
        // together with the default accelerate-decelerate curve when none is given.
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    public static void playAnimatorFloat(View target, String property, float startValue, float endValue, long duration, TimeInterpolator interpolator, AnimatorListenerAdapter al){
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, new float[]{startValue, endValue});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);

        if (interpolator == null)
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        else
            animatorSet.setInterpolator(interpolator);

        if (al != null)
            animatorSet.addListener(al);

        // Single-target version of the list overload above, with the same duration, interpolator
        // and listener handling.
        animatorSet.playTogether(animator);
        animatorSet.start();
    }

    public static void showKeyboard(Context context){
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null)
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Context context, IBinder windowToken){
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // windowToken must belong to a window currently attached, usually taken from the
            // focused view.
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static MyFile getMyFileImage(Context context, boolean external, String prefix, String customSuffix) {
        try {
            // Default names are built from the current time with the default locale;
            // createTempFile adds random digits between prefix and suffix, and needs a prefix of
            // at least three chars or it throws.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String suffix = (customSuffix != null) ? customSuffix : ".jpg";
            File tempFileImage = null;

            if (external) {
                // Path to the public pictures folder
                String imageFileName = (prefix != null) ? prefix : "FIH_" + timeStamp;
                // The public Pictures folder needs storage permission on older devices; the
                // IOException that follows when it cannot be written is caught below and gives
                // null.
                tempFileImage = File.createTempFile(imageFileName, suffix, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            }
            else {
                String imageFileName = (prefix != null) ? prefix : ".JPG_" + timeStamp + "_";

                // Path to cache folder - not publicly accessible - cleared on uninstall
                tempFileImage = File.createTempFile(imageFileName,  /* prefix */
                        suffix,         /* suffix */
                        context.getCacheDir()      /* directory inside cache folder */);
            }

            MyFile myFile = new MyFile();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myFile.file = tempFileImage;
                // From API 24, file URIs passed to other apps fail, so a content URI is made
                // through a FileProvider whose authority must be the package name plus
                // ".provider"; older levels use a plain file URI.
                myFile.fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", tempFileImage);
            } else {
                myFile.file = tempFileImage;
                myFile.fileUri = Uri.fromFile(tempFileImage);
            }

            return myFile;
        }
        catch (Exception e) {
            // Any failure, such as a failed file creation or no matching FileProvider, yields
            // null, which goPickImageFromCamera reports as an error dialog.
            if (MyLog.LEVEL == Log.ERROR)
                e.printStackTrace();

            return null;
        }
    }

    public static boolean hasNavBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // A gap between real metrics and app metrics in either dimension is taken as a navigation
        // bar; other decorations causing a gap also make this true.
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    public static boolean hasNavBarRawHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        int realHeight = 0;

        try {
            // getRawHeight is called by reflection; if the call fails realHeight stays 0 and the
            // method returns false.
            realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        } catch (Exception e) {
        }

        return (realHeight - display.getHeight()) > 0;
    }

    public static int getStatusBarHeight(Activity activity) {
        // The status bar height is returned only when hasNavBarRawHeight is false; otherwise 0.
        if (!hasNavBarRawHeight(activity)) {
            int res = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (res > 0)
                return activity.getResources().getDimensionPixelSize(res);
            else
                return 0;
        }

        return 0;
    }

    public static int getNavigationBarHeight(Activity activity, float scale) {
        if (hasNavBar(activity)) {
            // The platform's navigation_bar_height dimension is used when present; otherwise 48 dp
            // scaled by density, so scale 2.0 gives 96 px.
            int res = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

            if (res > 0)
                return activity.getResources().getDimensionPixelSize(res);
            else
                return (int) (48 * scale);
        }

        return 0;
    }

    public static void showSystemUI(Activity activity) {
        //Show the system bars
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

        // ... and make the status and navigation bars translucent
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static boolean shouldShowPermissionRequest(Activity activity, String permission) {
        // Below API 23 there is nothing to explain, so false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return activity.shouldShowRequestPermissionRationale(permission);
        else
            return false;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Unlike the check helpers, this requests unconditionally and on every API level.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void openAppSettings(Activity activity, Fragment fragment, int requestCode) {
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's details screen in system settings.
        myAppSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));

        if (fragment == null)
            activity.startActivityForResult(myAppSettings, requestCode);
        else
            fragment.startActivityForResult(myAppSettings, requestCode);
    }

    public static void goPickImageFromCamera(Activity activity, MyFile myFile, int requestCode, Fragment fragment, int dialogWidth) {
        // A null myFile, as getMyFileImage returns on failure, shows an error dialog from
        // STR_ERROR and STR_PRIVACYERROR_CAMERA instead of starting the camera.
        if (myFile == null) {
            String title = activity.getResources().getString(getIDString("STR_ERROR", activity));
            String message = activity.getResources().getString(getIDString("STR_PRIVACYERROR_CAMERA", activity));
            showOKAlert(activity, title, dialogWidth, message, null);
        }
        else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            // EXTRA_OUTPUT makes the camera app write the full image to the URI from
            // getMyFileImage; the other extras only act in camera apps that read those keys.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, myFile.fileUri);
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    try {
                        if (fragment != null)
                            fragment.startActivityForResult(takePictureIntent, requestCode);
                        else
                            activity.startActivityForResult(takePictureIntent, requestCode);
                    }
                    catch (SecurityException e) {
                        // the camera may not be usable by this app
                        e.printStackTrace();

                        // The same error dialog is shown when launching the camera throws
                        // SecurityException.
                        String title = activity.getResources().getString(getIDString("STR_ERROR", activity));
                        String message = activity.getResources().getString(getIDString("STR_PRIVACYERROR_CAMERA", activity));
                        showOKAlert(activity, title, dialogWidth, message, null);
                    }
                }
            }
    }

    public static void goPickImageFromLibrary(Activity activity, int requestCode, Fragment fragment) {
        if (activity != null) {
            Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pictureActionIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            pictureActionIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            // The chooser lets the user pick the gallery app; the result goes to the fragment when
            // one is given.
            if (fragment != null)
                fragment.startActivityForResult(Intent.createChooser(pictureActionIntent, ""), requestCode);
            else
                activity.startActivityForResult(Intent.createChooser(pictureActionIntent, ""), requestCode);
        }
    }

    public static Bitmap rotateImageIfRequired(ContentResolver resolver, Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei;

        // The stream is closed before any rotation starts; requireNonNull throws
        // NullPointerException when the resolver returns no stream.
        try (InputStream in = resolver.openInputStream(selectedImage)) {
            ei = new ExifInterface(Objects.requireNonNull(in));
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotation tags rotate the bitmap, using Glide's TransformationUtils;
        // normal, flipped and transposed orientations return the input unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return TransformationUtils.rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return TransformationUtils.rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return TransformationUtils.rotateImage(img, 270);
            default:
                return img;
        }
    }

    public static int exifToDegrees(int exifOrientation) {
        // Same mapping as rotateImageIfRequired, returned as degrees; every other tag gives 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }
}
