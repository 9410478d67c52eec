package ru.zendavex.data.attach;

/**
 * Image attachment ("image"): the picture URL and, for a photo uploaded from the app, its photo
 * id (0 when the message carried only a URL).
 */
public class ImageAttach extends AbstractAttach {
    private String url;
    private int uploadedPhotoId;

    public ImageAttach(String url) {
        super(ATTACH_TYPE_IMAGE_NAME);
        this.url = url;
    }

    public ImageAttach(String url, int uploadedPhotoId) {
        this(url);
        this.uploadedPhotoId = uploadedPhotoId;
    }

    public int getUploadedPhotoId() {
        return uploadedPhotoId;
    }

    @Override
    public String getMediaURL() {
        return url;
    }
}
