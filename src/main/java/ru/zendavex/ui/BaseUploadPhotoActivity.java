/*
 * Captures or picks a photo, normalises its size and re-encodes it as a JPEG in the external
 * cache, then uploads it to an album on a background task. openCamera and openGallery first check
 * runtime permissions and record the wanted action in afterPermissionAction, so
 * onRequestPermissionsResult can resume it after a grant. onActivityResult handles both request
 * codes: the source image ends up in mPhotoFile, resizeImage decodes it into the shared bitmap
 * field, and the re-encoded copy replaces mPhotoFile before the upload task reads it. Subclasses
 * react through the empty onPhotoUploadStarted, onPhotoUploadFinished and onPhotoUploadFailed
 * hooks.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.appsflyer.AppsFlyerLib;
import com.chance.dating.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.DateParser;
import ru.zendavex.utill.LPAsyncTask;

abstract class BaseUploadPhotoActivity extends BaseActivity {

    public static final String TAG = "BaseActivity";
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;
    /**
     * Decoded image shared between resizeImage, which fills it, and onActivityResult, which resets
     * it to null before each result and then compresses it.
     */
    Bitmap bitmap;
    /**
     * Kept after start; the task's onPostExecute clears albumToUpload and deletes the uploaded
     * file.
     */
    protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;
    /**
     * Target album for the upload in progress, copied from preSelectedAlbumToUpload when a result
     * arrives and set to null on failure or completion.
     */
    protected Album albumToUpload;
    protected Album preSelectedAlbumToUpload;
    protected User user;
    /**
     * Name of the camera output file, saved in the instance state so the file can be found again
     * if the activity is recreated while the camera app is open.
     */
    protected String filename;
    /**
     * Remaining retries when decoding runs out of memory; reset to 3 for each result.
     */
    private int count = 3;
    protected File mPhotoFile;
    /**
     * CAMERA_PICTURE or GALLERY_PICTURE once a picker has been asked for, 0 before that; tells
     * onRequestPermissionsResult what to resume.
     */
    private int afterPermissionAction = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pre-selected album and the file name survive recreation; the bitmap and the
        // album being uploaded do not.
        outState.putSerializable("preSelectedAlbumToUpload", preSelectedAlbumToUpload);
        outState.putString("filename", filename);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            Album savedAlbum = (Album) savedInstanceState.getSerializable("preSelectedAlbumToUpload");
            if(savedAlbum != null) {
                preSelectedAlbumToUpload = savedAlbum;
            }
            String savedFileName = savedInstanceState.getString("filename");
            if(savedFileName != null) {
                filename = savedFileName;
            }
            // Uses the same cache subdirectory as openCamera, so the rebuilt mPhotoFile points
            // where the camera was told to write.
            File file = new File(getExternalCacheDir(), Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
            if (!file.exists()) {
                file.mkdirs();
            }
            // With no saved name, a date-based name is used, so mPhotoFile is never left null
            // after a restore.
            if(filename == null) {
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            }
            mPhotoFile = new File(file, filename);
        }
    }

    protected void openGallery() {
        // Set before the check so that, if a permission request is made, the result handler knows
        // to reopen the gallery.
        afterPermissionAction = GALLERY_PICTURE;

        boolean allowed = checkGalleryPermission();
        // The request is pending, so onRequestPermissionsResult calls this method again once it is
        // granted.
        if(!allowed) {
            return;
        }

        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, LPApplication.getInstance().getString(R.string.str_select_photo)),
                GALLERY_PICTURE);
    }

    protected void openCamera() {
        afterPermissionAction = CAMERA_PICTURE;

        boolean allowed = checkCameraPermission();
        if(!allowed) {
            return;
        }

        Intent intCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = new File(getExternalCacheDir(), Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
        if (!file.exists()) {
            file.mkdirs();
        }

        // A fresh name for each capture, from the hash of the current time in milliseconds, keeps
        // earlier captures from being overwritten.
        filename = LPApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";
        mPhotoFile = new File(file, filename);
        // The camera app cannot write to a plain file path in this cache, so it gets a content URI
        // from the app's FileProvider.
        Uri contentUri = FileProvider.getUriForFile(LPApplication.getInstance(), "com.chance.dating.provider", mPhotoFile);
        // On API 21 and below the URI goes in ClipData as well, so the read and write grant flags
        // reach the camera app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intCamera.setClipData(ClipData.newRawUri("", contentUri));
            intCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intCamera.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        try {
            startActivityForResult(intCamera, CAMERA_PICTURE);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves all state unchanged, including the pre-selected album.
        if (resultCode != RESULT_OK) {
            Log.e(TAG, "onActivityResult, bad resultCode " + resultCode);
            return;
        }
        albumToUpload = preSelectedAlbumToUpload;

        bitmap = null;
        System.gc();
        // Gives resizeImage a full budget of three out-of-memory retries for this image.
        count = 3;
        String filePath = "";
        String failReason = "";
        switch (requestCode) {
            case CAMERA_PICTURE:
                // The camera has already written to mPhotoFile, so it is decoded straight from
                // there.
                bitmap = resizeImage();
                break;

            case GALLERY_PICTURE:
                Uri selectedImage = data.getData();
                File file = new File(getExternalCacheDir(), Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
                if (!file.exists()) {
                    file.mkdirs();
                }

                // The gallery image is first copied into the cache under a date-based name, so
                // resizeImage and the EXIF reader can work on a local file.
                filePath = file.getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
                // With an Arabic locale the date string goes through arabicToDecimal before it
                // becomes the file name.
                if ("ar".equals(getResources().getConfiguration().locale.getLanguage())) {
                    String date = DateParser.dateToString(new Date(), DateParser.DF_FILE);
                    date = LPApplication.arabicToDecimal(date);
                    filePath = file.getAbsolutePath() + "/" + date + ".jpg";
                }

                try {
                    InputStream imageStream = null;

                    // A URI without the content scheme is treated as a path and given the file
                    // scheme before it is opened.
                    if(selectedImage.toString().contains("content://")) {
                        imageStream = getContentResolver().openInputStream(Uri.parse("" + selectedImage)); // "content://........"
                    } else {
                        imageStream = getContentResolver().openInputStream(Uri.parse("file://" + selectedImage));
                    }

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(filePath);

                        byte[] buffer = new byte[1024];
                        int len;

                        // Copies the stream in 1024-byte chunks until read returns -1.
                        while ((len = imageStream.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        // The nested finally closes the output even if closing the input throws.
                        try {
                            if (imageStream != null) {
                                imageStream.close();
                            }
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }

                    mPhotoFile = new File(filePath);
                    bitmap = resizeImage();
                } catch (Exception e) {
                    // Delete the file we created
                    File delFile = new File(filePath);
                    // A partial copy is removed; bitmap stays null, so the final else branch
                    // reports failReason.
                    delFile.delete();
                    e.printStackTrace();
                    Log.d("TEST", "FileOutputStream exp - " + e.toString());
                    failReason = "FileOutputStream exp - " + e.toString();
                }

                break;

            default:
                Log.e(TAG, "onActivityResult, requestCode " + requestCode);
                return;
        }

        // Only a decoded image with a non-zero width and height is uploaded; anything else goes to
        // the failure branch.
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Re-encodes at quality 100 into memory before anything is written to disk.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

            File file = new File(getExternalCacheDir(), Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.deep_link_scheme) + "/");
            if (!file.exists()) {
                file.mkdirs();
            }
            // filePath is reused here as a bare file name inside the cache directory, not as the
            // full path built for the gallery copy.
            filePath = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
            if ("ar".equals(getResources().getConfiguration().locale.getLanguage())) {
                String date = DateParser.dateToString(new Date(), DateParser.DF_FILE);
                date = LPApplication.arabicToDecimal(date);
                filePath = date + ".jpg";
            }

            try {
                FileOutputStream fileOutputStream;
                File outFile = new File(file,filePath);
                outFile.createNewFile();

                fileOutputStream = new FileOutputStream(outFile);

                try {
                    byteArrayOutputStream.writeTo(fileOutputStream);
                    byteArrayOutputStream.flush();
                    fileOutputStream.flush();
                    byteArrayOutputStream.close();
                } finally {
                    fileOutputStream.close();
                }

                // Carry the source orientation over to the re-encoded file
                int orientationTag = ExifInterface.ORIENTATION_NORMAL;
                // The orientation must be read from the source file before mPhotoFile is
                // reassigned to the new file; the JPEG written from the Bitmap carries no EXIF
                // orientation of its own.
                try {
                    if (mPhotoFile != null) {
                        ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                        orientationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                } catch (IOException e) {
                    Log.e("TEST", e.getLocalizedMessage());
                }

                mPhotoFile = outFile;

                try {
                    ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationTag));
                    exif.saveAttributes();
                } catch (IOException e) {
                    Log.e("TEST", e.getLocalizedMessage());
                }

            } catch (IOException e) {
                e.printStackTrace();
                File file2 = new File(file, filePath);
                file2.delete();
                LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
                albumToUpload = null;
                onPhotoUploadFailed("Preupload " + e.toString());
                return;
            }
            currentUploadingTask = new LPAsyncTask<Void, Void, Photo>(BaseUploadPhotoActivity.this) {
                // Takes the album at construction, so the task still has it if albumToUpload is
                // later set to null.
                Album curAlbum = albumToUpload;

                @Override
                protected void onPreExecute() {
                    // Set before super.onPreExecute runs, so that call sees the value.
                    this.showDialog = false;
                    super.onPreExecute();
                }

                @Override
                protected Photo doInBackground(Void... params) {
                    // A missing album or file gives a bad-data toast on the UI thread and a null
                    // result, which onPostExecute still passes to onPhotoUploadFinished.
                    if (curAlbum == null || mPhotoFile == null) {
                        if (BaseUploadPhotoActivity.this != null) {
                            BaseUploadPhotoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(BaseUploadPhotoActivity.this, R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return null;
                    }

                    // Blocking call made on the background thread; it reads mPhotoFile, the
                    // re-encoded file, at the moment it runs.
                    final LPResponse result = LPApplication.getInstance().getAccountService().addPhotoUserAlbum(curAlbum, mPhotoFile, "");
                    if (result.ok) {
                        LPApplication.sendFireBaseEvent("photo_server_success", null);
                    } else {
                        // Clearing the album here also leaves the default photo name below without
                        // a number.
                        albumToUpload = null;

                        Bundle eventParams = new Bundle();
                        eventParams.putString("code", String.valueOf(result.errno));
                        eventParams.putString("reason", String.valueOf(result.reason));
                        LPApplication.sendFireBaseEvent("photo_server_error", eventParams);
                    }

                    // A success response without an "id" is treated like a failure and returns
                    // null.
                    if (result.ok && result.jsResponse.has("id")) {
                        Photo newPhoto = new Photo();
                        newPhoto.id = result.jsResponse.optInt("id");
                        newPhoto.intim = result.jsResponse.optInt("intim");
                        // The default name is the photo string, the numero sign and the album's
                        // photo count before the new photo is added; an album holding 2 photos
                        // gives "…№2".
                        newPhoto.name = result.jsResponse.optString("name", BaseUploadPhotoActivity.this.getResources().getString(R.string.str_photo) + " \u2116" + (albumToUpload != null ? albumToUpload.photos.size() : ""));
                        newPhoto.state = 1;
                        newPhoto.setUrl(result.jsResponse.optString("url"));

                        if (albumToUpload != null) {
                            // The new photo is added to the album's list on the background thread,
                            // before onPostExecute runs.
                            albumToUpload.photos.add(newPhoto);
                        }
                        return newPhoto;
                    }

                    if (result != null) {
                        BaseUploadPhotoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                                // errno 11 shows the bad-data message, -1 shows nothing, and any
                                // other code shows the server's error text.
                                if (result.errno == 11) {
                                    Toast.makeText(BaseUploadPhotoActivity.this, R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                                } else if(result.errno != -1) {
                                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Photo result) {
                    super.onPostExecute(result);
                    try {
                        albumToUpload = null;
                        onPhotoUploadFinished(result);
                        mPhotoFile.delete();
                        mPhotoFile = null;

                        AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), "addphoto", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Subclasses are told the upload has started before the task is queued.
            onPhotoUploadStarted();
            currentUploadingTask.executeInThreadPool();
        } else {
            // Reached when decoding produced no usable bitmap; failReason holds the copy error for
            // the gallery, or is empty.
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            albumToUpload = null;
            mPhotoFile = null;
            onPhotoUploadFailed(failReason);
        }
    }


    /**
     * Decodes mPhotoFile into the bitmap field: first only the bounds, then either a power-of-two
     * subsampled decode for images at least 1280x720, or a full decode scaled up for smaller ones.
     * The result comes back through the bitmap field, so a recursive retry after an out-of-memory
     * error sets the value that the outer call returns.
     */
    private Bitmap resizeImage() {
        try {
            System.gc();
            if (mPhotoFile == null) {
                throw new FileNotFoundException("file not found");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            FileInputStream stream = new FileInputStream(mPhotoFile);
            try {
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }

            System.gc();

            // Both sides must reach the threshold; an image of 1920x600 takes the other branch
            // because its height is under 720.
            if (options.outWidth >= 1280 && options.outHeight >= 720) {

                // Largest power-of-two subsampling that keeps the image at least 1280x720
                int fc = 1;
                BitmapFactory.Options optionsResize = new BitmapFactory.Options();
                // Doubles fc while halving again still leaves at least 1280x720; 4000x3000 gives
                // fc 2 (2000x1500), and a further halving would give width 1000.
                if (options.outWidth / fc / 2 >= 1280 && options.outHeight / fc / 2 >= 720) {
                    while ((options.outWidth / fc / 2 >= 1280 && options.outHeight / fc / 2 >= 720)) {
                        fc = fc * 2;
                    }
                }
                optionsResize.inSampleSize = fc;
                System.gc();
                bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), optionsResize);
            } else {
                // Doubles both sides while the width is at most 1280; 800x600 becomes 1600x1200,
                // and 640x480 goes through 1280x960 to 2560x1920. A width over 1280 is scaled to
                // its own size.
                while (options.outWidth > 0 && options.outWidth <= 1280) {
                    options.outWidth *= 2;
                    options.outHeight *= 2;
                }

                Bitmap myBitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                bitmap = Bitmap.createScaledBitmap(myBitmap, options.outWidth, options.outHeight, true);
            }
        } catch (OutOfMemoryError e) {
            // Retries while count stays positive after the check, at most three times from the
            // reset value, before giving up with a toast.
            if (count-- > 0) {
                System.gc();
                resizeImage();
            } else {
                LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
                e.printStackTrace();
            }
        } catch (Exception e) {
            LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Empty hook called just before the upload task is queued.
     */
    public void onPhotoUploadStarted() {

    }

    /**
     * Empty hook called from onPostExecute with the new Photo, or with null when the upload
     * produced none.
     */
    public void onPhotoUploadFinished(Photo photo) {

    }

    /**
     * Receives a failure reason text, despite the parameter name.
     */
    public void onPhotoUploadFailed(String filePath) {

    }

    public boolean checkCameraPermission() {
        // Request code 3 marks camera permission requests in onRequestPermissionsResult.
        return checkSelfPermission(Manifest.permission.CAMERA, 3);
    }

    public boolean checkGalleryPermission() {
        // Request code 4 marks storage permission requests in onRequestPermissionsResult.
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4);
    }

    public boolean checkPermissions() {
        boolean allowed = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4);
        // Because of short-circuiting, the camera permission is neither checked nor requested
        // until storage is granted.
        allowed = allowed && checkSelfPermission(Manifest.permission.CAMERA, 3);

        return allowed;
    }

    /**
     * Returns true when the permission is already granted; otherwise it starts a request with the
     * given code and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        boolean allowed = true;
        if (ContextCompat.checkSelfPermission(LPApplication.getInstance(),
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
            requestPermissions(
                    new String[]{permission},
                    requestCode);
        }
        return allowed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults) + " afterPermissionAction:" + afterPermissionAction);
        // Only the first grant result is checked, and a denial does nothing, so the user has to
        // start the action again.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Log.v("TEST", "STORAGE:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    + " CAMERA:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.CAMERA)
                    + " AUDIO:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.RECORD_AUDIO)
            );

            switch (requestCode) {
                case 3:
                    // Resumes the camera; with no camera action pending, checkPermissions asks for
                    // whatever is still missing.
                    if(afterPermissionAction == CAMERA_PICTURE) {
                        openCamera();
                    } else {
                        checkPermissions();
                    }

                    break;
                case 4:
                    if(afterPermissionAction == GALLERY_PICTURE) {
                        openGallery();
                    } else if(afterPermissionAction == CAMERA_PICTURE) {
                        openCamera();
                    } else {
                        checkPermissions();
                    }

                    break;

            }

        }
    }
}
