package ch.fenrezo.sef.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Activity, that shows the cropped picture with one button to use it
 *  and one button to choose a new one.
 *
 */
public class ProfilePictureVerifyActivity extends SEFActivity  {

	private static final int MAX_PICTURE_SIZE = 160;
	public static final String INTENT_DATA = "data";
	
	private Uri croppedPhotoUri;
	private Bitmap picture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_picture_verify);
		
		croppedPhotoUri = getIntent().getData();
		Bitmap bmp;
		
		try {
			// On IOException, picture stays null, the image view stays empty and only New can be
			// used.
			bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedPhotoUri);

			ImageView imageView = (ImageView) findViewById(R.id.imageViewPicture);
			
			picture = resizeBitmap(bmp);
			
			imageView.setImageBitmap(picture);				
		} catch (IOException e) {
			findViewById(R.id.buttonUse).setEnabled(false);
		}
	}
	
	public void onClickUse(View v) {
		transformPicture();
	}

	public void onClickNew(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Rescale the bitmap if one side is bigger than MAX_PICTURE_SIZE
	 * @param bmp the bitmap to resize
	 * @return the resized bitmap if necessary
	 */
	private Bitmap resizeBitmap(Bitmap bmp) {
		// The longer side becomes 160 and the other is scaled with integer division. For example,
		// 600x900 gives 106x160 (600*160/900 = 106). A square image larger than 160 becomes
		// 160x160.
		if ( bmp.getWidth() > MAX_PICTURE_SIZE || bmp.getHeight() > MAX_PICTURE_SIZE ) {
			int width = MAX_PICTURE_SIZE;
			int height = MAX_PICTURE_SIZE;
			
			if ( bmp.getWidth() > bmp.getHeight() ) {
				height = bmp.getHeight() * MAX_PICTURE_SIZE / bmp.getWidth();
			} else {
				width = bmp.getWidth() * MAX_PICTURE_SIZE / bmp.getHeight();
			}
			bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		}
		return bmp;
	}

	/**
	 * Compresses the picture to PNG in the background and returns it as result
	 */
	private void transformPicture() {
		// The buttons stay disabled while compressing, so neither can be pressed again before the
		// result is set.
		setLoadingIndicator(true);
		enableButtons(false);
		new AsyncTask <Void, Void, byte []> () {

			@Override
			protected byte[] doInBackground(Void... params) {
		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		        return stream.toByteArray();
			}
			
			@Override
			protected void onPostExecute(byte[] param) {
				
				Intent data = new Intent();
				// The PNG bytes go under the same key as INTENT_DATA.
				data.putExtra("data", param);
				setResult(RESULT_OK, data);
				finish();
			}
			
		}.execute();		
	}

	private void enableButtons(boolean enable) {
		findViewById(R.id.buttonNew).setEnabled(enable);
		findViewById(R.id.buttonUse).setEnabled(enable);
	}
	
}
