/*
 * Drives the profile picture flow: the user takes a photo with the camera or picks one from the
 * gallery, the image is copied to a temporary file and passed to a crop activity, and the cropped
 * result goes to ProfilePictureVerifyActivity. onActivityResult chains these steps by request
 * code, so each result starts the next activity. Only a confirmed verify result is handed back to
 * the caller, through setResult and finish. All pictures are fixed-name .png files in a SEF_APP
 * folder under the public Pictures directory, so each run overwrites the files of the previous
 * one.
 */
package ch.fenrezo.sef.profile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.util.SefLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Activity, that shows two buttons, one for selecting a photo from the gallery
 *  and one for capturing a photo with the camera.
 *
 */
public class ProfilePictureActivity extends SEFActivity   {


	private static final String TAG = "ProfilePictureActivity";
	/**
	 * Boolean intent extra; when it is true, setText swaps in the registration title and the
	 * no-photo text.
	 */
	public static final String PARAM_NAME_FROM_REGISTRATION = "registration"; 

	
	// activity request codes
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 100;
	private static final int REQUEST_CODE_SELECT_PHOTO = 200;
	private static final int REQUEST_CODE_CROPPED_PHOTO = 300;
	/**
	 * Each request code selects one branch of onActivityResult, so the four values must stay
	 * distinct.
	 */
	private static final int REQUEST_CODE_PICTURE_VERIFY = 400;
	
	// file names for pictures
	private static final String FILENAME_PHOTO_ORIG = "photo_orig";
	private static final String FILENAME_PHOTO_CROPPED = "photo_cropped";
	private static final String FILENAME_PHOTO_PROFILE = "photo_profile";
	private static final String FILENAME_PHOTO_TMP = "photo_tmp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_picture);
	
		setDisplayHomeAsUpEnabled(true);
		
		setText();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		switch (requestCode) {
		case REQUEST_CODE_CAPTURE_IMAGE:
			if ( resultCode == RESULT_OK ) {
				// onClickTakePicture told the camera to write to this same fixed URI, so
				// rebuilding it here finds the captured file; data is not read.
				Uri picUri = getOutputMediaFileUri(FILENAME_PHOTO_ORIG);
				Log.i(TAG, picUri.getPath());

				//check for pictures taken with the camera to adjust the orientation
				checkPictureRotation(picUri);
				
				// true makes cropPicture copy from the plain file path instead of resolving a
				// content URI.
				cropPicture(picUri, true);
			}			
			break;
			
		case REQUEST_CODE_PICTURE_VERIFY:
			if ( resultCode == RESULT_OK ) {
				// Forwards the verify activity's intent, which carries the PNG bytes under the
				// data extra, to the caller unchanged.
				setResult(RESULT_OK, data);
				finish();
			}
			
			break;

		case REQUEST_CODE_SELECT_PHOTO:
			Log.i(TAG, "Starting cropping intent");
			// A cancelled pick returns no intent, so nothing happens; the picked URI is a content
			// URI, which cropPicture resolves to a path.
			if ( data != null )
				cropPicture(data.getData(), false);
			
			break;
		
			
		case REQUEST_CODE_CROPPED_PHOTO:
			if ( resultCode == RESULT_OK ) {
				// The crop activity wrote to the fixed cropped file, so verifyActivity reads the
				// picture from there rather than from data.
				verifyActivity();
			}
			break;
	
		default:
			break;
		}		
	}

	public void onClickTakePicture(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera store the full picture in photo_orig.png instead of
		// returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri(FILENAME_PHOTO_ORIG));
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
	}

	public void onClickGallery(View v) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_PHOTO);		
	}

	/**
	 * Nothing in this class writes photo_profile.png; this only gives other code its location.
	 */
	public static Uri getProfilePictureUri() {
		return getOutputMediaFileUri(FILENAME_PHOTO_PROFILE);
	}

	private static Uri getOutputMediaFileUri(String filename){		
	    // create the save directory
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SEF_APP");

	    // Creates the folder on first use so that whoever receives the URI can create the file;
	    // the file itself is not created here.
	    if (!mediaStorageDir.exists()){
	        mediaStorageDir.mkdirs();
	    }

	    // create a media file with predefined name
	    File mediaFile = new File(mediaStorageDir, filename + ".png");
	    
	    return Uri.fromFile(mediaFile);
	}

	/**
	 * Queries the content resolver for the DATA column of the URI and returns the value from the
	 * first row, or null when the query returns no cursor.
	 */
	public String getFilePathFromURI(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		
		String result = null;
		
		Cursor cursor = getContentResolver().query(uri, proj, null, null,
		                null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		
		    result = cursor.getString(column_index);
		    cursor.close();
		}

		return result;
	}
	
	/**
	 * Create the temporary file to which the picture will be copied
	 * @return
	 */
	private File createTmpFile() {
		
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SEF_APP");

	    if (!mediaStorageDir.exists()){
	        mediaStorageDir.mkdirs();
	    }

		//first delete existing tmp photo
		File file = new File(mediaStorageDir, FILENAME_PHOTO_TMP + ".png");
		// Removes any previous temp photo so the new copy replaces it.
		if ( file.exists() ) {
			file.delete();
		}
		
		file = new File(mediaStorageDir, FILENAME_PHOTO_TMP + ".png");
		
		return file;
	}

	/**
	 * Deletes an old photo before cropping, so it can be replaced by the new one.
	 * 
	 * @param fileName the name of the old photo, before the extension
	 */
	private void deleteOldPhoto(String fileName) {
		File file;

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SEF_APP");

	    if ( mediaStorageDir.exists() ) {
			file = new File(mediaStorageDir, fileName + ".png");
			
			if ( file.exists() ) {
				file.delete();
			}
	    }
	}

	/**
	 * Start the cropping intent
	 * @param fileUri the uri of the image file to crop
	 * @param newPhoto true if the picture was just created with the camera,
	 * false if an existing picture was selected
	 */
	private void cropPicture(Uri fileUri, boolean newPhoto) {
		//copy file to temp file
		File file;
		
		// Both branches copy into photo_tmp.png, so the crop activity never works on the source;
		// if the copy fails, the source path itself is used instead.
		if ( newPhoto ) {
			try {
				file = createTmpFile();
				
				copyFile(new File(fileUri.getPath()), file);

			} catch (IOException e) {
				Log.e(TAG, "Error copying file: " + e.getMessage());
				file = new File(fileUri.getPath());
			} 	
		} else {
			try {
				file = createTmpFile();
				
				String path = getFilePathFromURI(fileUri);
				if (path == null) {
					// Turning a null path into an IOException sends it to the same fallback as a
					// failed copy.
					throw new FileNotFoundException("No file path for " + fileUri);
				}
				File origFile = new File(path);
				
				copyFile(origFile, file);				
			} catch (IOException e) {
				Log.e(TAG, "Error copying file: " + e.getMessage());
				file = new File(fileUri.getPath());
			} 				
		}

		deleteOldPhoto(ProfilePictureActivity.FILENAME_PHOTO_CROPPED);

		
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		
		// indicate image type and Uri
		cropIntent.setType("image/*"); 
		
		Log.i(TAG, "File uri is: " + Uri.fromFile(file).toString());		
		
		 // Continues only when at least one installed activity answers the crop action; with an
		 // empty list no activity starts and no result arrives.
		 List<ResolveInfo> list = getPackageManager().queryIntentActivities( cropIntent, 0 );
		
		if (!list.isEmpty()) {
			cropIntent.setData(Uri.fromFile(file));
	
			// Asks for a crop box two units wide and three high, a portrait shape.
			cropIntent.putExtra("aspectX", 2);
			cropIntent.putExtra("aspectY", 3);
			cropIntent.putExtra("return-data", false);
			
			// Together with return-data false, this points the crop output at photo_cropped.png,
			// the file that verifyActivity later reads.
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, ProfilePictureActivity.getOutputMediaFileUri(FILENAME_PHOTO_CROPPED));
			
			Intent i = new Intent(cropIntent);
			ResolveInfo res = null;
			
			// With several handlers, the first one whose package name contains "android" is
			// chosen; if none matches, res stays null and the check below uses the first entry.
			if (list.size() > 1) {
	            for (ResolveInfo info : list) { // look for android's app
	                if (info.activityInfo.packageName.contains("android")) {
	                    res = info;
	                    break;
	                }
	            }
			} else {
	            res = list.get(0);
			}
	
			if ( res == null )
				res = list.get(0);
					
			// An explicit component skips the system chooser.
			i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			
			startActivityForResult(i, REQUEST_CODE_CROPPED_PHOTO);			
		}		
	}

	/**
	 * Copy a file to another file
	 * @param src source file
	 * @param dst destination file
	 * @throws IOException
	 */
	private void copyFile(File src, File dst) throws IOException {
	    try (FileInputStream inStream = new FileInputStream(src);
	            FileOutputStream outStream = new FileOutputStream(dst)) {
	        FileChannel inChannel = inStream.getChannel();
	        FileChannel outChannel = outStream.getChannel();
	        // Copies the whole source in a single transferTo call starting at position 0, and
	        // try-with-resources closes both streams even on failure.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	}

	/**
	 * Start the picture verify activity
	 */
	private void verifyActivity() {
		Intent intent = new Intent(this, ProfilePictureVerifyActivity.class);
		intent.setData(getOutputMediaFileUri(FILENAME_PHOTO_CROPPED));
		
		startActivityForResult(intent, REQUEST_CODE_PICTURE_VERIFY);
	}
	
	/**
	 * Rotates the picture according to its EXIF orientation
	 * @param photoUri the uri of the picture file
	 */
	private void checkPictureRotation (Uri photoUri) {
		try {
			ExifInterface exif;
			File pictureFile = new File(photoUri.getPath());
			
			exif = new ExifInterface (pictureFile.getPath());
			// A missing orientation tag reads as ORIENTATION_NORMAL, which leaves rotate at 0 and
			// the file untouched.
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			int rotate = 0;
			// Only the three pure rotations are handled; mirrored orientations also leave rotate
			// at 0.
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;				
				
			}
			if ( rotate > 0 ) {
				Matrix mat = new Matrix();
				mat.postRotate(rotate);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The picture is decoded at half width and height. For example, a 4000x3000 photo
				// becomes 2000x1500, is rotated by 90 to 1500x2000, and then overwrites the
				// original file as JPEG at quality 100.
				options.inSampleSize = 2;
				FileInputStream in = new FileInputStream(pictureFile);
				Bitmap bmp = BitmapFactory.decodeStream (in, null, options);
				in.close();
				Bitmap bm = Bitmap.createBitmap (bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, false);
				FileOutputStream out = new FileOutputStream(photoUri.getPath());
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			}
		} catch (Exception e){
			// Any failure, including a missing file, is only logged, and the caller then crops the
			// unrotated picture.
			SefLog.error(TAG, "Error rotating image");
		}
	}
	
	private void setText() {
		Intent intent = getIntent();
		if ( intent != null ) {
			// Without the extra, or when it is false, the layout's default text and title stay.
			boolean fromRegistration = intent.getBooleanExtra(PARAM_NAME_FROM_REGISTRATION, false);
			
			if ( fromRegistration ) {
				setText(R.id.profilepicture_text, getString(R.string.no_photo));
				setTitle(R.string.registration);
			}
		}
	}
}
