/*
 * Lets a subclass add a photo from the camera or the gallery to an album, asking for runtime
 * permissions first. The caller sets preSelectedAlbumToUpload and calls openCamera or openGallery.
 * If a permission is missing, afterPermissionAction records the pending action, and
 * onRequestPermissionsResult resumes it once the permission is granted. onActivityResult decodes
 * the picture and resizes it through resizeImage. uploadImage then re-encodes it as a JPEG in an
 * app cache folder, keeps its EXIF orientation and sends it on a background task. The fields
 * mPhotoFile, filename and albumToUpload carry this state between the steps, and the overridable
 * onPhotoUpload* hooks report progress.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.chance.dating.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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

abstract class BaseUploadPhotoFragment extends BaseFragment {
    /**
     * Budget of retries for resizeImage after an OutOfMemoryError. It is only ever decremented, so
     * this fragment instance gets three retries in total.
     */
    private int count = 3;
    /**
     * Holds CAMERA_PICTURE or GALLERY_PICTURE while a permission request is pending, so
     * onRequestPermissionsResult knows which action to restart. The initial 0 means no photo
     * action is pending.
     */
    private int afterPermissionAction = 0;

    /**
     * Set by onPhotoUploadStarted and cleared by the finished and failed hooks. Subclasses that
     * override those hooks should call super to keep this flag right.
     */
    public boolean inUploadingState;

    /**
     * Request codes for startActivityForResult. They are also the values stored in
     * afterPermissionAction.
     */
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;
    /**
     * Passed to checkPermissions when a grant arrives with no photo action pending; it decides
     * whether RECORD_AUDIO is also requested.
     */
    public boolean withAudiostorage = false;
    
    /**
     * Album chosen by the subclass before the picker opens. It is saved across recreation and
     * copied into albumToUpload when a result arrives.
     */
    protected Album preSelectedAlbumToUpload;
    protected User user;
    /**
     * Current image file. It is first the camera output or the gallery copy, then the re-encoded
     * JPEG that is uploaded and deleted in onPostExecute.
     */
    protected File mPhotoFile;
    protected String filename;
    /**
     * Target album of the upload now in progress; it is reset to null once the upload fails or
     * finishes.
     */
    protected Album albumToUpload;
    Bitmap bitmap;
    /**
     * Dereferenced in getBitmapFromUri, so it must be set before a gallery result is handled.
     */
    protected FragmentActivity context;
    /**
     * Background task built by uploadImage for the latest upload.
     */
    protected LPAsyncTask<Void, Void, Object> currentUploadingTask;

    /**
     * Hooks a subclass can override to refresh its UI. The base versions only maintain
     * inUploadingState.
     */
    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        inUploadingState = false;
    }

    public void onPhotoUploadStarted() {
        inUploadingState = true;
    }

    public void onPhotoUploadFailed() {
        inUploadingState = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may run long enough for this fragment to be recreated. Saving the album
        // and the file name lets onActivityCreated rebuild the path that the camera writes to.
        outState.putSerializable("preSelectedAlbumToUpload", preSelectedAlbumToUpload);
        outState.putString("filename", filename);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores state only on recreation. Each saved value replaces the field only when it is
        // non-null.
        if (savedInstanceState != null) {
            Album preSelectedAlbumToUpload1 = (Album) savedInstanceState.getSerializable("preSelectedAlbumToUpload");
            if (preSelectedAlbumToUpload1 != null) {
                preSelectedAlbumToUpload = preSelectedAlbumToUpload1;
            }
            String filename1 = savedInstanceState.getString("filename");
            if (filename1 != null) {
                filename = filename1;
            }

            // Same cache folder as openCamera, so mPhotoFile points at the file the camera was
            // told to write.
            File tempDir = new File(LPApplication.getInstance().getExternalCacheDir(),
                    Environment.DIRECTORY_PICTURES + "/" + LPApplication.getInstance().getResources().getString(R.string.deep_link_scheme) + "/");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // Fallback name when none was saved. It is a date string with no ".jpg" suffix, unlike
            // the names built in openCamera.
            if (filename == null) {
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            }
            mPhotoFile = new File(tempDir, filename);
        }
    }

    /**
     * Вызваем галлерею
     */
    protected void openGallery() {
        // The pending action is recorded before the permission check. If the check triggers a
        // request, the grant callback calls openGallery again.
        this.afterPermissionAction = GALLERY_PICTURE;
        this.withAudiostorage = false;
        if (!checkGalleryPermission()) {
            return;
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, LPApplication.getInstance().getString(R.string.str_select_photo)), GALLERY_PICTURE);
    }

    /**
     * вызываем камеру
     */
    protected void openCamera() {
        // Records the camera as the pending action. If CAMERA is missing, the grant callback calls
        // this method again.
        this.afterPermissionAction = CAMERA_PICTURE;
        this.withAudiostorage = false;
        if (!checkCameraPermission()) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Folder under the external cache dir, then Pictures, then the deep_link_scheme string. It
        // is created on demand because the camera needs an existing target.
        File tempDir = new File(LPApplication.getInstance().getExternalCacheDir(),
                Environment.DIRECTORY_PICTURES + "/" + LPApplication.getInstance().getResources().getString(R.string.deep_link_scheme) + "/");

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // A fresh name for each capture: the md5 of the current time in milliseconds plus ".jpg".
        // It is kept in the filename field so it survives recreation.
        filename = LPApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";
        mPhotoFile = new File(tempDir, filename);

        // The camera app gets a content URI from this FileProvider authority rather than a raw
        // file path. The authority must match the provider declared in the manifest.
        final Uri uri = FileProvider.getUriForFile(LPApplication.getInstance(), "com.chance.dating.provider", mPhotoFile);

        // On API 21 and lower, grant flags cover only URIs in the Intent's data or ClipData. The
        // output URI is therefore put in ClipData, with write access, so the camera may write to
        // it.
        if (Build.VERSION.SDK_INT <= 21) {
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Launching can throw, for example when no app handles ACTION_IMAGE_CAPTURE. The error is
        // logged to Crashlytics and shown to the user in a toast.
        try {
            startActivityForResult(intent, CAMERA_PICTURE);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Получение ответов от Меню, или же от другого, что мы там вызвали
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, or a null Intent for a gallery request, falls into the else branch. The
        // camera request needs no Intent, since the camera writes to mPhotoFile rather than
        // returning data.
        if (resultCode == Activity.RESULT_OK && (data != null || requestCode == CAMERA_PICTURE)) {
            // Fixes the target album for this result. The upload task later copies it into its own
            // field.
            albumToUpload = preSelectedAlbumToUpload;

            System.gc();
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case CAMERA_PICTURE:
                        // The camera has already written the full image to mPhotoFile, so it is
                        // decoded from there.
                        uploadImage(resizeImage());
                        break;

                    case GALLERY_PICTURE:
                        // The picked content is copied to a local file first, because resizeImage
                        // reads only mPhotoFile.
                        uploadImage(getBitmapFromUri(data.getData()));
                        break;

                    default:
                        Log.e("BaseFragment", "onActivityResult, requestCode " + requestCode);
                }
            }
        } else {
            Log.e("BaseFragment", "onActivityResult, bad resultCode " + resultCode);
        }
    }

    /**
     * Copies the content at uri into a new cache file named with the current date, points
     * mPhotoFile at it and returns resizeImage's result. It returns null on any failure, and
     * uploadImage reports that null as a failed add.
     */
    protected Bitmap getBitmapFromUri(final Uri uri) {
        File tempDir = new File(LPApplication.getInstance().getExternalCacheDir(),
                Environment.DIRECTORY_PICTURES + "/" + LPApplication.getInstance().getResources().getString(R.string.deep_link_scheme) + "/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        String uploadFileName = tempDir.getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(Uri.parse(uri.toString()));
            Log.v("TEST", "uploadFileName:" + uploadFileName);
            fileOutputStream = new FileOutputStream(uploadFileName);
            byte[] buffer = new byte[1024];
            int size;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((size = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, size);
            }
            inputStream.close();
            fileOutputStream.close();
            // mPhotoFile must be set before resizeImage runs, since resizeImage takes no argument.
            mPhotoFile = new File(uploadFileName);
            return resizeImage();
        } catch (Exception e) {
            // On failure both streams are closed and the partial copy is deleted, so no broken
            // file is left in the cache folder.
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
            new File(uploadFileName).delete();
            e.printStackTrace();
        }
        return null;
    }

    protected void uploadImage(final Bitmap bitmap) {
        // A null or zero-sized bitmap means decoding failed. The state is cleared and the failure
        // hook runs without starting a task.
        if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
            // Сообщаем пользователю о том, что фотографии не удалось загрузить
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            albumToUpload = null;
            mPhotoFile = null;

            onPhotoUploadFailed();
            return;
        }
        Log.v("TEST", "bitmap.getWidth():" + bitmap.getWidth() + " bitmap.getHeight() :" + bitmap.getHeight());
        // JPEG at quality 100, held in memory first and then written to the new file.
        // Bitmap.compress writes no EXIF, so the orientation is copied over by hand below.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        File tempDir = new File(LPApplication.getInstance().getExternalCacheDir(),
                Environment.DIRECTORY_PICTURES + "/" + LPApplication.getInstance().getResources().getString(R.string.deep_link_scheme) + "/");

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        String filename;
        // For Arabic, the date string is passed through LPApplication.arabicToDecimal before it is
        // used as a file name. This local filename shadows the field, so the saved camera name is
        // not changed.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        if ("ar".equals(currentLanguage)) {
            filename = LPApplication.arabicToDecimal(DateParser.dateToString(new Date(), DateParser.DF_FILE)) + ".jpg";
        } else {
            filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        }
        File file;
        FileOutputStream fos = null;
        try {
            file = new File(tempDir, filename);
            file.createNewFile();
            fos = new FileOutputStream(file);
            bos.writeTo(fos);
            bos.flush();
            fos.flush();
            bos.close();
            fos.close();

            // Carry the EXIF orientation of the source file over to the re-encoded copy
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                // Orientation is read from the source file before that file is deleted. If the
                // read fails, ORIENTATION_NORMAL is used.
                if (mPhotoFile != null) {
                    final ExifInterface ei2 = new ExifInterface(mPhotoFile.getAbsolutePath());
                    orientation = ei2.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
            } catch (IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }

            // The source file is deleted, so only the re-encoded JPEG stays in the cache.
            if (mPhotoFile != null) {
                mPhotoFile.delete();
            }
            // From here on mPhotoFile is the file that doInBackground uploads.
            mPhotoFile = file;
            // Failing to write the tag is only logged; the upload still goes ahead.
            try {
                final ExifInterface ei2 = new ExifInterface(mPhotoFile.getAbsolutePath());
                ei2.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                ei2.saveAttributes();
            } catch (IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(fos);
            new File(tempDir, filename).delete();

            //Сообщаем пользователю о том, что фотографии не удалось загрузить
            LPApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            albumToUpload = null;

            onPhotoUploadFailed();
            return;
        }

        // Runs the network call off the UI thread. onPostExecute delivers the outcome through the
        // hooks.
        this.currentUploadingTask = new LPAsyncTask<Void, Void, Object>(getActivity()) {
            // Captured when the task is built, so the upload target is fixed even if albumToUpload
            // changes while the task runs.
            final Album curAlbum = albumToUpload;

            @Override
            protected void onPreExecute() {
                // No progress dialog for this task. The flag is cleared before the superclass hook
                // runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Photo doInBackground(Void... v) {
                LPResponse result;
                Log.v("TEST", "curAlbum:" + curAlbum + " mPhotoFile:" + mPhotoFile);
                // The request is sent only when both an album and a file exist. Otherwise the
                // bad-data toast is shown.
                if (curAlbum != null && mPhotoFile != null) {
                    Log.v("TEST", "mainAlbum:" + curAlbum.isMain + " curAlbum:" + curAlbum);
                    result = LPApplication.getInstance().getAccountService().addPhotoUserAlbum(curAlbum, mPhotoFile, "");
                    if (result.ok) {
                        if (result.jsResponse.has("id")) {
                            Photo photo = new Photo();
                            photo.id = result.jsResponse.optInt("id");
                            photo.intim = result.jsResponse.optInt("intim");
                            // Name from the response, or a localized "photo" word plus a number.
                            // The number is the album size before the add, so an album holding 4
                            // photos gives "… №4".
                            photo.name = result.jsResponse.optString("name", LPApplication.getInstance().getResources().getString(R.string.str_photo) +
                                    " №" +
                                    ((albumToUpload != null) ? albumToUpload.photos.size() : ""));
                            // New photos get state 1. The photo is appended to the album's own
                            // list so the caller sees it without reloading.
                            photo.state = 1;
                            photo.setUrl(result.jsResponse.optString("url"));
                            if (albumToUpload != null) {
                                albumToUpload.photos.add(photo);
                            }
                            return photo;
                        }
                    } else {
                        // A failed response clears the album. A response that is ok but has no
                        // "id" keeps it, and both cases fall through to the error toast.
                        albumToUpload = null;
                    }
                    final LPResponse resultFinal = result;
                    // Toasts cannot be shown from this worker thread, so they are posted to
                    // UserHomeActivity's UI thread when that activity exists.
                    if (resultFinal != null && UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("TEST", "result:" + resultFinal.errno + " " + resultFinal.strServerResponse);
                                // errno 11 shows the bad-data message. errno -1 shows nothing, and
                                // any other code shows the server's strErr text.
                                if (resultFinal.errno == 11) {
                                    Toast.makeText(UserHomeActivity.getInstance(), R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                                } else if (resultFinal.errno != -1) {
                                    LPApplication.getInstance().showToast(resultFinal.strErr.toString(), Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                } else {
                    // No album or no file: the user is told the photo data was bad, and the task
                    // returns null.
                    if (UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserHomeActivity.getInstance(), R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object photo) {
                // A non-null result is the uploaded Photo; null means any kind of failure.
                super.onPostExecute(photo);
                try {
                    // The album is cleared before the hooks run, so a new upload started from a
                    // hook begins with no stale target.
                    albumToUpload = null;
                    if (photo != null) {
                        onPhotoUploadFinished((Photo) photo);
                    } else {
                        onPhotoUploadFailed();
                    }
                    // The uploaded JPEG is deleted and the reference dropped. Exceptions in this
                    // block are caught, and the addphoto event is logged to AppsFlyer only when no
                    // earlier line in the block threw.
                    mPhotoFile.delete();
                    mPhotoFile = null;
                    AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), "addphoto", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        onPhotoUploadStarted();
        this.currentUploadingTask.executeInThreadPool();
    }

    /**
     * Decodes mPhotoFile at a normalized size. Large images are subsampled in powers of two, and
     * small ones are upscaled by doubling until the width passes 1280. It returns null on failure
     * after showing a toast.
     */
    private Bitmap resizeImage() {
        try {
            System.gc();
            if (mPhotoFile == null) {
                throw new FileNotFoundException("file not found");
            }
            Bitmap originalBitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: it fills outWidth and outHeight without allocating pixels, and
            // the returned bitmap is null.
            options.inJustDecodeBounds = true;

            FileInputStream boundsStream = new FileInputStream(mPhotoFile);
            try {
                originalBitmap = BitmapFactory.decodeStream(boundsStream, null, options);
            } finally {
                closeQuietly(boundsStream);
            }
            System.gc();
            // For a 4000x3000 photo, scale 1 gives 2000x1500, which is still at least 1280x720, so
            // the scale doubles to 2. At scale 2 the next halving gives 1000, below 1280, so the
            // loop stops and inSampleSize 2 decodes about 2000x1500.
            if ((options.outWidth >= 1280) && (options.outHeight >= 720)) {
                BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                int scale = 1;
                // Doubles scale only while halving again would keep both sides at or above
                // 1280x720. The decoded image therefore never drops below that size when the
                // source was larger.
                while (options.outWidth / scale / 2 >= 1280 && options.outHeight / scale / 2 >= 720) {
                    scale *= 2;
                }
                scaleOptions.inSampleSize = scale;
                System.gc();
                originalBitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), scaleOptions);
            } else {
                // Images narrower than 1280 or shorter than 720 go here. An 800x600 image doubles
                // once to 1600x1200. A 2000x600 image does not enter the loop and is rescaled to
                // its own size. A width of 0 skips the loop.
                int mul = 2;
                while (options.outWidth > 0 && options.outWidth <= 1280) {
                    options.outWidth *= mul;
                    options.outHeight *= mul;
                }
                originalBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath()), options.outWidth, options.outHeight, true);
            }

            return originalBitmap;
        } catch (OutOfMemoryError e) {
            // Out of memory: the garbage collector is hinted and the whole decode is retried while
            // the retry budget lasts. After that the user sees the cannot-save toast and null is
            // returned.
            if (this.count-- > 0) {
                System.gc();
                return resizeImage();
            } else {
                LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            }
            e.printStackTrace();
        } catch (Exception e) {
            LPApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used on error paths, where a close failure must not hide the original exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    // -------->>>>>>> PERMISSIONS <<<--------
    public boolean checkCameraPermission() {
        // Request code 3 is for CAMERA; onRequestPermissionsResult routes on these codes.
        return checkSelfPermission(Manifest.permission.CAMERA, 3);
    }

    public boolean checkGalleryPermission() {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4);
    }

    /**
     * The && chain stops at the first missing permission, so only one is requested per call. With
     * withAudio true and nothing granted, storage (4) is asked first. Each grant with no photo
     * action pending calls this method again, which then asks for the camera (3) and then audio
     * (2).
     */
    public boolean checkPermissions(boolean withAudio) {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4) &&
                checkSelfPermission(Manifest.permission.CAMERA, 3) &&
                (!withAudio || (withAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2)));
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts an asynchronous
     * request under requestCode and returns false, and the caller must stop and wait for
     * onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(LPApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
            result = false;
            requestPermissions(new String[]{permission}, requestCode);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults) + " afterPermissionAction:" + this.afterPermissionAction);
        //If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST", "STORAGE:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE) +
                    " CAMERA:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.CAMERA) + " AUDIO:" + ContextCompat.checkSelfPermission(LPApplication.getInstance(), Manifest.permission.RECORD_AUDIO));
            // Code 2 (audio) has no case, so an audio grant starts nothing here.
            switch (requestCode) {
                case 3: {
                    if (this.afterPermissionAction == BaseUploadPhotoFragment.CAMERA_PICTURE) {
                        openCamera();
                    } else {
                        // No camera action is pending, so the chain continues with the next
                        // missing permission.
                        checkPermissions(this.withAudiostorage);
                    }
                    return;
                }
                // A storage grant resumes the gallery. It also resumes the camera when the camera
                // flow is the pending action.
                case 4: {
                    if (this.afterPermissionAction == BaseUploadPhotoFragment.GALLERY_PICTURE) {
                        openGallery();
                    } else if (this.afterPermissionAction == BaseUploadPhotoFragment.CAMERA_PICTURE) {
                        openCamera();
                    } else {
                        checkPermissions(this.withAudiostorage);
                    }
                    return;
                }
            }
        }
    }
}
