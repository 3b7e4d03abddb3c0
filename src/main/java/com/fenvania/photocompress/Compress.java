/*
 * Recompresses either one photo or a batch of shared photos as JPEG at a quality the user picks.
 * onCreate picks the mode from the launching intent: a list of uris, or a single temp file. It
 * restores the last used quality, and for batches of up to ten files it asks Resize for target
 * dimensions, which arrive in onActivityResult. compress hands the work to CompressAsync, which
 * runs compressPhoto for each file off the UI thread and collects the outputs in compressedFiles.
 * onPostExecute may then post a notification or share the results, and always finishes; quick mode
 * skips the screen and compresses synchronously from onStart.
 */
package com.fenvania.photocompress;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.fenvania.photocompress.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class Compress extends ActionBarActivity{
	
	/**
	 * Intent extra keys shared with the activities this one starts or is restarted by; the
	 * receiving side must use the same strings.
	 */
	final public String EXTRA_ABNORMAL_SHUTDOWN="abnormal-shutdown"; 
	final public String EXTRA_QUALITY="quality";
	final public String EXTRA_MULTIPLE_PHOTO="multiple-photo";
	final public String EXTRA_SPINNER_SELITEM="spinner-selected-item";
	final public String EXTRA_LAST_GOOD_WxH="good-width-height";
	final public String EXTRA_COMPRESS_SHARE="compress-share";
	final public String EXTRA_COMPRESSED_LIST="compressed-list";
	final public String EXTRA_ORIGINAL_LIST="original-list";
	final public String EXTRA_RESIZE_UNIT="resize-unit";
	final public String EXTRA_MAINTAIN_ASPECT_RATIO="aspect-ratio";
	final public String EXTRA_NEW_WIDTH="new-width";
	final public String EXTRA_NEW_HEIGHT="new-height";
	final public String EXTRA_TELL_DATA_ONLY="tell-only-data";
	final public String EXTRA_QUICK="extra-quick";
	

	Spinner qualitySpinner;
	SeekBar qualitySeekBar;
	TextView qualityText;
	/**
	 * Uri of the single-photo temp file; stays null in multiple mode.
	 */
	Uri tempFile=null;
	/**
	 * Filled from EXTRA_STREAM in multiple mode; entries skipped or failing to compress are set to
	 * null rather than removed, so indexes stay aligned with the loop.
	 */
	ArrayList<Uri> originalFiles=null;
	/**
	 * Uris of the files written in multiple mode, in processing order; reused from the intent
	 * after an abnormal shutdown so new outputs append to the restored ones.
	 */
	ArrayList<Uri> compressedFiles=null;
	ProgressDialog progressDialog;
	/**
	 * Default kept when the intent carries no EXTRA_LAST_GOOD_WxH.
	 */
	int goodWxH=1310720;
	/**
	 * When true, onPostExecute opens the share chooser after compressing.
	 */
	boolean share=false;


	/**
	 * Runs the compression off the UI thread; the quality arrives as a decimal string in
	 * params[0].
	 */
	private class CompressAsync extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... params) {
			//params[0]==quality

			//Looper needs to be prepared for toast in a thread
			if(Looper.myLooper()==null)
				Looper.prepare();

			String msg=null;
			int quality=Integer.parseInt(params[0]);
			if(multipleFiles){
				MimeTypeMap singleton=MimeTypeMap.getSingleton();

				for(int i=0;i<originalFiles.size();++i){
					// msg is set only for the last file, so only that compressPhoto call receives
					// the completion text.
					if(i==originalFiles.size()-1)
						msg="Compressed. Output directory: "+util.getWorkingDirectory();
					
					publishProgress("Compressing file "+(i+1)+" of "+originalFiles.size());

					String oldFilePath=util.getPathFromUri(originalFiles.get(i));

					// Uris that cannot be resolved to a path are skipped, and like a failed file
					// leave a null in originalFiles.
					if(oldFilePath==null || oldFilePath.length()==0){
						originalFiles.set(i, null);
						continue;
					}
					
					String filename=MimeTypeMap.getFileExtensionFromUrl(oldFilePath);
					
					//checking file type
					if(filename==null){
						originalFiles.set(i, null);
						continue;
					}
					String mime=singleton.getMimeTypeFromExtension(filename);
					// An unknown extension gives a null mime and the file is still tried; only a
					// known non-image type is skipped.
					if(mime!=null && !mime.startsWith("image/")){	//ignore other file types as they may cause problems
						originalFiles.set(i, null);
						continue;
					}
					
					// The output gets a fresh name, so originals are never overwritten in multiple
					// mode.
					File newFile=util.getUnusedFilename(originalFiles.get(i));
					String newFilePath=newFile.getAbsolutePath();

					if(compressPhoto(oldFilePath, newFilePath, Bitmap.CompressFormat.JPEG, quality, msg,null)){

						if(util.keepMetadata())
							util.addEXIFData(oldFilePath, newFilePath);

						compressedFiles.add(Uri.fromFile(newFile));
					}
					else{
						// AfterMultipleCompress receives this list, so a null marks an original
						// with no compressed counterpart.
						originalFiles.set(i, null);	//If failed to compress then do not send it with
					}

					// Runs even when compression failed, so the gallery is told about the path
					// either way.
					util.updateGallery(Uri.fromFile(newFile));
				}

			}
			else{	//single file
				// Input and output are the same path: the temp file is overwritten in place.
				compressPhoto(util.getTempFileName(),util.getTempFileName(),Bitmap.CompressFormat.JPEG,quality,"Compressed, check preview",null);
				util.tempFileChanged();
				util.updateGallery(tempFile);

			}
			return null;
		}

		@Override
		public void onProgressUpdate(String... progress){
			progressDialog.setMessage(progress[0]);
		}

		@Override
		public void onPostExecute(String result){

			// The dialog may be null if ProgressDialog.show threw and a toast was used instead.
			if(progressDialog!=null)
				progressDialog.dismiss();

			try{
				Thread.sleep(500);
				// The notification is offered only for batches, and only when the setting asks for
				// it.
				if(multipleFiles && util.askReplaceOriginal()){
					showReplaceNotification();
				}
				
				if(share==true)
					shareImages();
			}catch(Exception e){
			}

			try{
				Looper.myLooper().quit();
			}catch(Exception e){
				
			}
			
			// The activity always closes after a run, whether or not sharing or the notification
			// succeeded.
			finish();

		}
		
		/**
		 * Posts a tappable notification that opens AfterMultipleCompress with both uri lists, so
		 * the user can decide what to do with the originals.
		 */
		public void showReplaceNotification(){
			NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(Compress.this).setSmallIcon(R.drawable.notification)
					.setContentTitle("Photo Compress")
					.setContentText("Compressed "+compressedFiles.size()+" files. What to do next?");
					
					
			Intent i=new Intent(Compress.this,AfterMultipleCompress.class);
			i.putParcelableArrayListExtra(EXTRA_COMPRESSED_LIST, compressedFiles);
			i.putParcelableArrayListExtra(EXTRA_ORIGINAL_LIST, originalFiles);
			
			// FLAG_CANCEL_CURRENT with fixed request code 99 replaces any earlier pending intent,
			// so a tap always carries the latest lists.
			PendingIntent pi=PendingIntent.getActivity(Compress.this, 99, i, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pi);
			mBuilder.setAutoCancel(true);
			
			NotificationManager notifyMgr=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Fixed id 0 means a newer run replaces the previous notification instead of stacking.
			notifyMgr.notify(0,mBuilder.build());
			
		}
	}
	Utils util=null;
	
	/**
	 * Set from EXTRA_ABNORMAL_SHUTDOWN; makes onCreate restore state and start compressing without
	 * user input.
	 */
	boolean abnormalShutdown=false;

	public void updateProgress(String text){
		if(progressDialog!=null)
			progressDialog.setMessage(text);
	}
	
	/**
	 * Button handler, also called with null from onCreate. It saves the slider value as the next
	 * "Last Used" quality, then starts the async run with the text shown in qualityText.
	 */
	public void compress(View v){


		
		//storing last used quality
		SharedPreferences settings=getSharedPreferences("photo_compress_use",0);
		SharedPreferences.Editor editor=settings.edit();

		editor.putInt("quality", qualitySeekBar.getProgress());

		editor.commit();


		// After an abnormal shutdown the restored list is kept, so earlier outputs are still
		// shared or reported.
		if(abnormalShutdown==false && multipleFiles)
			compressedFiles=new ArrayList<Uri>();

		//do the compression thing!
		try{
			// Indeterminate and not cancelable; if showing fails, a toast stands in and
			// progressDialog stays null.
			progressDialog=ProgressDialog.show(Compress.this, "PhotoCompress", "Working...", true,false);
		}catch(Exception e){
			Toast.makeText(this, "Working...",Toast.LENGTH_LONG).show();
		}

		CompressAsync compAsync=new CompressAsync();
		// qualityText mirrors the slider through its change listener, so this is the same number
		// just saved.
		compAsync.execute(qualityText.getText().toString());
	}
	
	/**
	 * Runs on the UI thread and blocks it until the temp file is rewritten, then reports RESULT_OK
	 * to the caller, or leaves RESULT_CANCELED when the temp file could not be compressed.
	 */
	public void quickCompress(){
		int quality=Integer.parseInt(qualityText.getText().toString());
		boolean compressed=compressPhoto(util.getTempFileName(), util.getTempFileName(), Bitmap.CompressFormat.JPEG, quality, "Compressed, check preview",null);
		util.tempFileChanged();
		util.updateGallery(tempFile);
		
		if(compressed)
			setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Sets the flag first so onPostExecute of the run started by compress sees it.
	 */
	public void compressAndShare(View v){
		share=true;
		compress(v);
	}
	
	/**
	 * Sends every uri in compressedFiles in one ACTION_SEND_MULTIPLE intent; if no app can take
	 * it, the exception becomes a short toast.
	 */
	public void shareImages(){
		try{
			Intent shareIntent=new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, compressedFiles);
			shareIntent.setType("image/*");
			startActivity(shareIntent);
		}catch(Exception e){
			Toast toast=Toast.makeText(Compress.this, "Couldn't share.", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Picks a decode downsampling factor from the bounds in options. Example: a 4000x3000 image
	 * with a 1000x1000 target gives heightRatio 3 and widthRatio 4, and the smaller, 3, is
	 * returned, so neither side drops below the target. A factor of 1 is returned when the image
	 * already fits.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight){
		final int height=options.outHeight;
		final int width=options.outWidth;

		int inSampleSize=1;

		if(height>reqHeight || width>reqWidth){
			int heightRatio=Math.round((float)height/reqHeight);
			int widthRatio=Math.round((float)width/reqWidth);

			inSampleSize=heightRatio<widthRatio?heightRatio:widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * True only when onCreate received ACTION_SEND_MULTIPLE; it switches both the async loop and
	 * the resize step.
	 */
	boolean multipleFiles=false;
	
	boolean resizeImages=false;
	/**
	 * Resize.UNIT_PIXEL or Resize.UNIT_PERCENT, as used by getNewDimension; in percent mode
	 * newWidth and newHeight hold percentages.
	 */
	byte resizeUnit;
	boolean maintainAspectRatio;
	int newHeight;
	int newWidth;
	
	/**
	 * Decodes input, applies its EXIF orientation, optionally resizes, and writes JPEG bytes to
	 * output. It returns false when the file is missing, cannot be decoded or written, or another
	 * exception escapes; otherwise it returns true.
	 */
	public boolean compressPhoto(String input,String output,Bitmap.CompressFormat outputType,int quality,String msg,Dimension newDimension){

		try{
			Bitmap originalImage=null;
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			// A 32 KB scratch buffer handed to the decoder.
			bfOptions.inTempStorage = new byte[32 * 1024];
	
			FileInputStream fs=null;
			try{
				fs=new FileInputStream(input);
			}catch(FileNotFoundException e){
				return false;
			}

			try{
				if(fs!=null)
					originalImage=BitmapFactory.decodeFileDescriptor(fs.getFD(),null,bfOptions);
		
				if(originalImage==null)
					return false;

				// Works on a separate bitmap from here on; both bitmaps are recycled at the end.
				originalImage=Bitmap.createBitmap(originalImage);

				//Orientation
				int orientation=ExifInterface.ORIENTATION_NORMAL;
				// Any failure here, including an image with no EXIF IFD0 directory, leaves
				// orientation at 1, so the image is written unrotated.
				try{
					Metadata metadata=ImageMetadataReader.readMetadata(new File(input));
					ExifIFD0Directory directory=metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
					orientation=directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				}catch(Exception e){
				}	//use it and continue
				
				Matrix matrix=new Matrix();
				Bitmap rotatedMap;
				int height=originalImage.getHeight(),width=originalImage.getWidth();
				
				switch(orientation){
				
				case ExifInterface.ORIENTATION_NORMAL:	//top, left
				default:
					rotatedMap=originalImage;
					break;
					
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:	//top, right: flip horizontal
					matrix.postScale(-1,  1);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:	//bottom, right: rotate 180 deg
					matrix.postRotate(180);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;
					
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:	//bottom left: flip vertical
					matrix.postScale(1, -1);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;

				// postScale after postRotate means the flip is applied to the already rotated
				// image.
				case ExifInterface.ORIENTATION_TRANSPOSE:	//left top rotate 90 deg + flip horizontal
					matrix.postRotate(90);
					matrix.postScale(-1, 1);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;
			
				case ExifInterface.ORIENTATION_ROTATE_90:	//right top rotate 90
					matrix.postRotate(90);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;
				
				case ExifInterface.ORIENTATION_TRANSVERSE:	//right, bottom left rotate 90 deg + flip vertical
					matrix.postRotate(90);
					matrix.postScale(1, -1);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:	//left bottom rotate 270 deg
					matrix.postRotate(270);
					rotatedMap=Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
					break;
				}
				
				
				// Resizing applies only in multiple mode, and only after Resize returned
				// RESULT_OK.
				if(multipleFiles && resizeImages){
					// reduce dimension here
					Dimension oldDimen=new Dimension();
					oldDimen.height=rotatedMap.getHeight();
					oldDimen.width=rotatedMap.getWidth();
					Dimension newDimen=getNewDimension(oldDimen);
					
					rotatedMap=Bitmap.createScaledBitmap(rotatedMap, newDimen.width, newDimen.height, true);
				}
				
				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				OutputStream out=null;

				// The JPEG is encoded in memory first and the output file is opened only on
				// success, so an in-place overwrite of the temp file leaves the original untouched
				// if encoding fails.
				if(rotatedMap.compress(outputType,quality,bos)){
					out=new FileOutputStream(output);
					try{
						bos.writeTo(out);
						out.flush();
					}finally{
						out.close();
					}
				}

				if(bos!=null)
					bos.flush();

				// When no transform ran, rotatedMap is the same object as originalImage.
				originalImage.recycle();
				rotatedMap.recycle();

			}catch(IOException e){
				return false;
			}
			finally{
				if(fs!=null){
					try{
						fs.close();
					}catch(IOException e){}
				}
			}

			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public void openAbout(MenuItem item){
		Intent intent=new Intent(this,About.class);
		startActivity(intent);
	}
	
	public void openSettings(MenuItem item){
		Intent intent=new Intent(this,SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Up/home closes the activity; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.compress,menu);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compress);
		
		//Action bar thing
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		Intent intent=getIntent();
		util=new Utils(this);

		String action=intent.getAction();
		
		//Multiple photo sharing
		if(action!=null && action.equals(Intent.ACTION_SEND_MULTIPLE)){		
			// Any other action is treated as a single photo whose uri is the intent data.
			originalFiles=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			multipleFiles=true;
			
			// Nothing to compress, so the activity closes before the layout widgets are wired.
			if(originalFiles==null){		//No files received
				finish();
				return;
			}
			
			findViewById(R.id.button2).setVisibility(View.VISIBLE);
			
			// Resize is offered only for batches of ten or fewer; larger batches keep their size.
			// Result code 1 is matched in onActivityResult.
			if(originalFiles.size()<=10){
				Intent i=new Intent(this,Resize.class);
				i.putExtra(EXTRA_TELL_DATA_ONLY, true);
				startActivityForResult(i, 1);
			}
			else
				resizeImages=false;
		}
		else{//single photo sharing
			tempFile=intent.getData();
		}
		qualitySpinner=(Spinner)findViewById(R.id.spnQuality);
		qualitySeekBar=(SeekBar)findViewById(R.id.skbQuality);
		qualityText=(TextView)findViewById(R.id.tvQuality);

		ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this, R.array.compression_quality, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySpinner.setAdapter(adapter);

		SharedPreferences settings=getSharedPreferences("photo_compress_use",0);
		// The slider defaults to 80 when no quality has been saved yet.
		qualitySeekBar.setProgress(settings.getInt("quality",80));
		qualityText.setText(String.valueOf(qualitySeekBar.getProgress()));
		qualitySpinner.setSelection(3,true);
		
		//If some app closed abruptly then start where they left
		abnormalShutdown=intent.getBooleanExtra(EXTRA_ABNORMAL_SHUTDOWN,false);
		// Restart path: the quality, share flag and finished outputs are taken from the intent
		// instead of the user.
		if(abnormalShutdown){
			goodWxH=intent.getIntExtra(EXTRA_LAST_GOOD_WxH,1310720);
			share=intent.getBooleanExtra(EXTRA_COMPRESS_SHARE,false);
			
			//restoring previous values
			qualitySpinner.setSelection(intent.getIntExtra(EXTRA_SPINNER_SELITEM, 3));
			qualitySeekBar.setProgress(intent.getIntExtra(EXTRA_QUALITY, 75));
			// The slider's listener is not set yet, so compress() would read the old text.
			qualityText.setText(String.valueOf(qualitySeekBar.getProgress()));
			
			compressedFiles=intent.getParcelableArrayListExtra(EXTRA_COMPRESSED_LIST);			
		}

		// The spinner and slider listeners feed each other: a spinner choice sets a preset slider
		// value, and a slider change moves the spinner to one of its first three positions.
		qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedItem=(String)qualitySpinner.getItemAtPosition(position);
				if(selectedItem.startsWith("High"))
					qualitySeekBar.setProgress(80);
				else if(selectedItem.startsWith("Medium"))
					qualitySeekBar.setProgress(60);
				else if(selectedItem.startsWith("Low"))
					qualitySeekBar.setProgress(35);
				else if(selectedItem.startsWith("Last Used")){
					SharedPreferences settings=getSharedPreferences("photo_compress_use",0);
					qualitySeekBar.setProgress(settings.getInt("quality",80));
					qualitySpinner.setSelection(3,true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				qualitySeekBar.setProgress(80);				
			}

		});

		// Also keeps qualityText equal to the progress, which is what compress reads.
		qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekbar, int progress,boolean fromUser){
				qualityText.setText(String.valueOf(progress));
				// Bands: 0–40 selects position 0, 41–70 position 1, and above 70 position 2.
				if(progress<=40)
					qualitySpinner.setSelection(0,true);
				else if(progress<=70)
					qualitySpinner.setSelection(1,true);
				else
					qualitySpinner.setSelection(2,true);
			}

			public void onStartTrackingTouch(SeekBar s){}
			public void onStopTrackingTouch(SeekBar s){}

		});
		
		// Runs last so the listeners are attached before the automatic restart begins.
		if(abnormalShutdown){
			if(share==true)
				compressAndShare(null);
			else
				compress(null);
		}
	}

	
	
	public void onStart(){
		super.onStart();
		// Quick mode compresses and finishes without waiting for any button.
		boolean quick=getIntent().getBooleanExtra(EXTRA_QUICK, false);
		if(quick){
			quickCompress();
		}
	}
	
	public void onPause(){
		super.onPause();
	}
	
	
	public void onResume(){
		super.onResume();
	}
	
	
	/**
	 * Dismisses a dialog still showing if the activity is destroyed mid-run.
	 */
	public void onDestroy(){
		super.onDestroy();
		
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}
	
	
	//Result of Resize, which is started when multiple files are received
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The Resize result; any outcome other than RESULT_OK turns resizing off.
		if(requestCode==1){	//resize
			if(resultCode==RESULT_OK){
				resizeImages=true;
				// Defaults when Resize omits an extra: pixel unit, aspect ratio kept, 800x600.
				resizeUnit=data.getByteExtra(EXTRA_RESIZE_UNIT, Resize.UNIT_PIXEL);
				maintainAspectRatio=data.getBooleanExtra(EXTRA_MAINTAIN_ASPECT_RATIO, true);
				newHeight=data.getIntExtra(EXTRA_NEW_HEIGHT, 600);
				newWidth=data.getIntExtra(EXTRA_NEW_WIDTH, 800);
			}
			else
				resizeImages=false;		//Just in case
		}
	}
	
	//computes the scaled dimension from the chosen resize unit; unknown units give 0x0
	protected synchronized Dimension getNewDimension(Dimension oldDimen){
		Dimension newDimen=new Dimension();
		
		if(maintainAspectRatio){
			switch(resizeUnit){
			case Resize.UNIT_PIXEL:	// pixels: new width and proportional height
				// Example: a 4000x3000 image with newWidth 800 gives ratio 1.333 and height 600.
				float ratio=(float)oldDimen.width/oldDimen.height;
				newDimen.width=newWidth;
				newDimen.height=(int)(newWidth/ratio);
				break;
				
			case Resize.UNIT_PERCENT:	// percent: % reduce in both width and height
				// Example: newWidth 50 turns 4000x3000 into 2000x1500; newHeight is ignored here.
				newDimen.width=(int)(oldDimen.width/100.0*newWidth);		//newWidth is actually percentage
				newDimen.height=(int)(oldDimen.height/100.0*newWidth);
				break;
			}
		}
		else{	// independent of each other
			// Without aspect ratio, pixel mode uses the requested size as is, and percent mode
			// scales each side by its own percentage.
			switch(resizeUnit){
			case Resize.UNIT_PIXEL:
				newDimen.width=newWidth;
				newDimen.height=newHeight;
				break;
				
			case Resize.UNIT_PERCENT:
				newDimen.width=(int)(oldDimen.width/100.0*newWidth);
				newDimen.height=(int)(oldDimen.height/100.0*newHeight);
				break;
			}
		}
		
		return newDimen;
	}
}
