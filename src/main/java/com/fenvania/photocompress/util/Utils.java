/*
 * Keeps one working copy of a chosen photo in the app's working directory, and provides file,
 * preference and EXIF helpers around it, all tied to one Activity. createTempFile fills the fixed
 * temp name with either a byte copy of the original or an upright re-encoded version. Afterwards a
 * hidden marker file can flag the copy as changed, the copy can be renamed, or it can be deleted,
 * which also clears the marker. Every path is built from getWorkingDirectory, which prefers
 * external storage and falls back to a private app directory. addEXIFData copies selected camera,
 * time and GPS tags from a source file onto a written destination.
 */
package com.fenvania.photocompress.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.fenvania.photocompress.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils
{
    /**
     * Supplies the Context for toasts, resources, preferences, the content resolver and
     * broadcasts, so a Utils must not outlive its Activity.
     */
    Activity parentActivity;
    public static final boolean DEBUG = false; 
    /**
     * The existence of this file in the working directory is the "changed" flag; no content is
     * ever written to it.
     */
    public final String tempFileChangeIndicatorFileName = ".__changed__";
    
    public Utils(Activity activity) {
        parentActivity = activity;
    }
    
    /**
     * The name is fixed, so there is at most one working copy, and createTempFile reuses an
     * existing file instead of overwriting it.
     */
    public String getTempFileName() {
        return getWorkingDirectory() + File.separator + "_IMG_000000_000000.jpg";
    }
    
    /**
     * The scan broadcast is sent even when no file existed, and the changed marker is cleared
     * either way, so the next copy starts unflagged.
     */
    public void deleteTempFile() {
        File f = new File(getTempFileName()); 
        if(f.exists()) {
            f.delete();
        }
        resetTempFileChange();
        // update gallery
        updateGallery(Uri.fromFile(f));
    }
    
    /**
     * newFileName is a bare name resolved inside the working directory; nothing happens when there
     * is no temp file, and the changed marker is left as it is.
     */
    public void renameTempFile(String newFileName) {
        File f = new File(getTempFileName());
        if(f.exists()) {
            f.renameTo(new File(getWorkingDirectory() + File.separator + newFileName));
        }
    }
    
    /**
     * Returns the temp file's Uri, or null when the Uri is null or copying fails; if the temp file
     * already exists it is returned untouched and originalFile is not read at all.
     */
    public Uri createTempFile(Uri originalFile) {
        Uri tempFile = null;
        if(originalFile == null) {
            Toast t = Toast.makeText(parentActivity, "Not a valid file", Toast.LENGTH_SHORT);
            t.show();
            return null;
        }
        File f = new File(getTempFileName());
        if(!f.exists()) {
            try {
                
                String ofile = getPathFromUri(originalFile);
                int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                
                // A missing IFD0 directory (null dir), a missing orientation tag or unreadable
                // metadata all land in the catch, so orientation stays NORMAL and the file is
                // copied byte for byte.
                try {
                    Metadata md = ImageMetadataReader.readMetadata(new File(ofile));
                    Directory dir = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    exifOrientation = dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    
                } catch(Exception e) {
                    ;//ignore exif error
                }
                
                // The ExifInterface orientation constants carry the EXIF tag values 1 to 8; only
                // the normal case keeps the original bytes, encoding and metadata without
                // recompressing.
                if(exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    InputStream in = new FileInputStream(ofile);
                    OutputStream out = new FileOutputStream(f);
                    byte[] buffer = new byte[1000];
                    int bytesRead;
                    try {
                        // read returns -1 at end of stream, which ends the loop; a zero-length
                        // read writes nothing.
                        while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0) {
                          out.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    
                    tempFile = Uri.fromFile(f);
                } else {
                    // Any other orientation decodes the whole image into memory, so very large
                    // photos cost width × height × 4 bytes of heap at the default bitmap config.
                    Matrix mat = new Matrix();
                    Bitmap bmp = BitmapFactory.decodeFile(ofile);
                    Bitmap rotBmp = bmp;
                    
                    int imgHeight = bmp.getHeight();
                    int imgWidth = bmp.getWidth();
                    
                    // post* calls apply in call order, so for TRANSPOSE and TRANSVERSE the
                    // rotation happens first and the mirror second. createBitmap then sizes the
                    // output to the transformed bounds: a 4000×3000 bitmap rotated 90° comes out
                    // 3000×4000.
                    switch(exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mat.postRotate(180f);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                        
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        mat.postRotate(90f);
                        mat.postScale(-1, 1);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                    
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mat.postRotate(90f);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                        
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        mat.postRotate(90f);
                        mat.postScale(1, -1);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                        
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        mat.postRotate(270f);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                    
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        mat.postScale(-1, 1);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                        
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        mat.postScale(1, -1);
                        rotBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mat, true);
                        break;
                        
                    // Unknown values leave rotBmp as the decoded bitmap, which is still re-encoded
                    // below.
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                    }
                    
                    
                    
                    // Quality 100 keeps recompression loss low, but Bitmap.compress writes pixels
                    // only, so the new file has no EXIF and its orientation tag no longer applies.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    rotBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    OutputStream out = new FileOutputStream(f);
                    try {
                        bos.writeTo(out);
                        bos.flush();
                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                    
                    tempFile = Uri.fromFile(f);
                }
                
            } catch(Exception e) {
                // A partly written copy must not be reused as the temp file on the next call.
                f.delete();
            }
        }  else {
            // An existing temp file is reused as is, even if it came from a different original.
            tempFile = Uri.fromFile(f);
        }
        
        // The gallery is told only about a temp file that was actually produced.
        if(tempFile != null)
            updateGallery(tempFile);
        return tempFile;
    }
    
    /**
     * Returns null when the directory is missing and mkdirs fails. The external branch sits at the
     * storage root under the app_work_dir name. getDir creates and returns a private internal
     * directory instead.
     */
    public File getWorkingDirectory() {
        File mediaStorageDir = null;
        
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(), 
                parentActivity.getResources().getString(R.string.app_work_dir));
        } else {
            // use internal storage 
            mediaStorageDir = parentActivity.getDir(parentActivity.getResources().getString(R.string.app_work_dir), 
                Context.MODE_PRIVATE);
        }
        
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("PhotoCompress", "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }
    
    /**
     * An unset preference counts as true, so the user is asked by default.
     */
    public boolean askReplaceOriginal() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        return prefs.getBoolean("ask_replace_original_img", true);
    }
    
    /**
     * An unset preference counts as true, so metadata is kept by default.
     */
    public boolean keepMetadata() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        return prefs.getBoolean("keep_metadata", true);
    }
    
    public String getPathFromUri(Uri uri) {
        String selectedImagePath;
        if(uri == null)
            return "";
        
        try {
            if(uri.toString().startsWith("content://")) {
                String[] projMatrix = {MediaStore.Images.Media.DATA};
                Cursor c = parentActivity.getContentResolver().query(uri, projMatrix, null, null, null);
                try {
                    c.moveToFirst();
                    int col = c.getColumnIndex(projMatrix[0]);
                    selectedImagePath = c.getString(col);
                } finally {
                    c.close();
                }
            } else {
                selectedImagePath = uri.getPath();
            }
        } catch(Exception e) {
            selectedImagePath = "";
        }
         
        return selectedImagePath;
    }
    
    /**
     * Returns everything before the last separator: "/sdcard/Pictures/a.jpg" gives
     * "/sdcard/Pictures". A path with no separator makes lastIndexOf return -1, and substring then
     * throws.
     */
    public String getParentDirPath(String filePath) {
        return filePath.substring(0, filePath.lastIndexOf(File.separator));
    }
    
    /**
     * Appends 18 characters (8 date digits, an underscore and 9 time digits down to milliseconds)
     * in the default locale and time zone; a null prefix adds nothing.
     */
    public String getDateTimeStamp(String prefix) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        if(prefix != null)
            timeStamp = prefix + timeStamp;
        return timeStamp;
    }
    
    /**
     * The type comes from the extension alone, not the file content: "dir/photo.jpg" gives "jpg",
     * then "image/jpeg". An extension the map does not know returns null.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null) {
            return null;
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension);
        return type;
    }
    
    /**
     * Asks the media scanner to rescan this Uri, so MediaStore picks up a file that was added or
     * removed.
     */
    public void updateGallery(Uri u) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(u);
        parentActivity.sendBroadcast(mediaScanIntent);
    }
    
    /**
     * Creating the marker again is harmless. An IOException is swallowed, so the flag can stay
     * unset without any signal to the caller.
     */
    public void tempFileChanged() {
        File cf = new File(getWorkingDirectory() + File.separator + tempFileChangeIndicatorFileName);
        try {
            if(!cf.exists())
                cf.createNewFile();
        } catch (IOException e) {
        }
    }
    
    public void resetTempFileChange() {
        File cf = new File(getWorkingDirectory() + File.separator + tempFileChangeIndicatorFileName);
        if(cf.exists()) {
            cf.delete();
        }
    }
    
    /**
     * True only while the marker exists, which lasts from tempFileChanged until
     * resetTempFileChange or deleteTempFile.
     */
    public boolean isTempFileChanged() {
        File cf = new File(getWorkingDirectory() + File.separator + tempFileChangeIndicatorFileName);
        return cf.exists();
    }
    
    /**
     * The extension is always replaced by ".jpg", and "_1", "_2"… are tried until a free name
     * turns up. For example, IMG_5.png gives IMG_5.jpg, and if that exists, IMG_5_1.jpg. Nothing
     * is created, so the name is free only at check time. A name without a dot makes lastIndexOf
     * return -1, and substring throws.
     */
    public File getUnusedFilename(Uri source) {
        File of = new File(getPathFromUri(source));
        String ofn = of.getName();
        String ext = ".jpg";
        ofn = ofn.substring(0, ofn.lastIndexOf(".")); // remove original extension
        File nf = new File(getWorkingDirectory() + File.separator + ofn + ext);
        int i = 1;
        while(nf.exists()) {
            nf = new File(getWorkingDirectory() + File.separator + ofn + "_" + i + ext);
            i++;
        }
        return nf;
    }
    
    
    /**
     * Copies tags as the string forms produced by metadata-extractor and leaves ExifInterface to
     * parse them. Directories that are absent are skipped. Returns false on any exception, and in
     * that case the destination is not rewritten, because saveAttributes is the last step.
     */
    public boolean addEXIFData(String source, String destination) {
        boolean success = true;
        File f = new File(source);
        try {
            Metadata md = ImageMetadataReader.readMetadata(f);
            ExifInterface ei = new ExifInterface(destination);
                
            
            // The SubIFD holds the capture times and exposure settings.
            Directory dir = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if(dir != null) {
                String s = dir.getString(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED);
                if( s != null)
                    ei.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, s);

                s = dir.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_FNUMBER);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_F_NUMBER, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_SUBSECOND_TIME_DIGITIZED);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_WHITE_BALANCE);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_WHITE_BALANCE, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_FLASH);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_FLASH, s);
                
                s = dir.getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_ISO, s); 
            }
            
            // The IFD0 directory contributes make, model and modification time; orientation is not
            // among the copied tags.
            dir = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if(dir != null) {
                String s = dir.getString(ExifIFD0Directory.TAG_MAKE);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_MAKE, s);
                
                s = dir.getString(ExifIFD0Directory.TAG_MODEL);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_MODEL, s);
                
                s = dir.getString(ExifIFD0Directory.TAG_DATETIME);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_DATETIME, s);    
            }
            
            dir = md.getFirstDirectoryOfType(GpsDirectory.class);
            if(dir != null) {
                String s = dir.getString(GpsDirectory.TAG_ALTITUDE);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, s);
                s = dir.getString(GpsDirectory.TAG_ALTITUDE_REF);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, s);
                
                s = dir.getString(GpsDirectory.TAG_DATE_STAMP);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, s);
                
                // getString joins the three degree/minute/second rationals with spaces, while
                // ExifInterface expects them comma-separated: "48/1 51/1 2940/100" becomes
                // "48/1,51/1,2940/100".
                s = dir.getString(GpsDirectory.TAG_LATITUDE);
                if(s != null) {
                    s = s.replace(" ", ",");
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, s);
                }
                s = dir.getString(GpsDirectory.TAG_LATITUDE_REF);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, s);
                
                s = dir.getString(GpsDirectory.TAG_LONGITUDE);
                if(s != null) {
                    s = s.replace(" ", ",");
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, s);
                }
                s = dir.getString(GpsDirectory.TAG_LONGITUDE_REF);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, s);
                
                s = dir.getString(GpsDirectory.TAG_TIME_STAMP);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, s);
                
                s = dir.getString(GpsDirectory.TAG_PROCESSING_METHOD);
                if(s != null)
                    ei.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, s);
                
            }
            
            // The destination file is rewritten here, and this is the only point where it changes.
            ei.saveAttributes();
            
        } catch(Exception e) {
           // The error is only printed to stdout, not logged; callers see just the false result.
           System.out.print(e.getMessage());
           success = false;
        }
        return success;
    }
   
}
