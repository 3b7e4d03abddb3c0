/*
 * Lets the user choose a new width and height, in pixels or percent, for the image whose URI
 * arrives as the intent's data. It scales that image and writes a quality-100 JPEG to
 * util.getTempFileName(). With the tell-only extra it skips the image and hands the chosen numbers
 * back to the caller in a result intent. onCreate reads only the image bounds into options, wires
 * listeners that keep the two fields linked through aspectRatio, and restores the last values from
 * the "photo_compress_use" preferences. resize() runs resizePhoto off the UI thread through
 * ResizeAsync. An OutOfMemoryError relaunches this activity carrying the entered values.
 */
package com.fenvania.photocompress;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvania.photocompress.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Resize extends ActionBarActivity {
	
	/**
	 * Stored in resizeUnit and returned as a byte by next(); the saved preference instead keeps a
	 * boolean that is true when the pixel radio is checked.
	 */
	public static final byte UNIT_PIXEL				= 0;
	public static final byte UNIT_PERCENT				= 1;
	
	/**
	 * These keys are shared by intent extras and preference entries. EXTRA_RESIZE_UNIT holds a
	 * boolean in preferences, a radio button id in the relaunch intent and a byte in the result
	 * intent.
	 */
	public final String EXTRA_ABNORMAL_SHUTDOWN		= "abnormal-shutdown";
	public final String EXTRA_RESIZE_UNIT			= "resize-unit";
	public final String EXTRA_MAINTAIN_ASPECT_RATIO = "aspect-ratio";
	public final String EXTRA_NEW_WIDTH				= "new-width";
	public final String EXTRA_NEW_HEIGHT			= "new-height";
	public final String EXTRA_TELL_DATA_ONLY		= "tell-only-data";
	public final String EXTRA_QUICK					= "extra-quick";
	
	/**
	 * Mirrors the checked radio button and is updated only by the radio group listener.
	 */
	byte  		resizeUnit 				= UNIT_PERCENT;
	boolean 	maintainAspectRatio 	= true;
	boolean		tellBoundsOnly			= false;
	/**
	 * Width divided by height of the source image, e.g. 3000x2000 gives 1.5; in tell-only mode it
	 * stays 1.0, so pixel linking copies width into height.
	 */
	float 		aspectRatio  			= 1.0f;

	RadioGroup 	rgResizeUnit;
	RadioButton radPercentage, radPixel;
	EditText 	edtWidth, edtHeight;
	CheckBox 	cbMaintainAspectRatio;
	TextView 	tvAspectRatio;
	Spinner 	spnSizePreset;
	Button 		btnResize, btnDontResize, btnNext;
	Utils 		util;
	
	Uri tempFile;
	/**
	 * Filled only with bounds (outWidth/outHeight); stays null in tell-only mode, where no
	 * percent-to-pixel conversion happens.
	 */
	BitmapFactory.Options options;
	Bitmap bmp;	
	/**
	 * Value a field held when it last gained focus; the focus listeners put it back when a field
	 * is left blank or zero.
	 */
	String tempVal = "100";
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resize);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		util = new Utils(this);	
		tvAspectRatio = (TextView)findViewById(R.id.tvAspectRatio);
		Intent responsibleIntent = getIntent();
		
		rgResizeUnit 			= (RadioGroup)findViewById(R.id.rgResizeUnit);
		radPixel 				= (RadioButton)findViewById(R.id.radPixel);
		radPercentage 			= (RadioButton)findViewById(R.id.radPercentage);
		edtWidth 				= (EditText)findViewById(R.id.edtWidth);//width and height edittexts
		edtHeight 				= (EditText)findViewById(R.id.edtHeight);
		cbMaintainAspectRatio 	= (CheckBox)findViewById(R.id.cbMaintainAspectRatio);
		spnSizePreset 			= (Spinner)findViewById(R.id.spnSizePreset);
		
		btnResize 				= (Button)findViewById(R.id.btnResize);
		btnDontResize 			= (Button)findViewById(R.id.btnDontResize);
		btnNext 				= (Button)findViewById(R.id.btnNext);
			
		// Tell-only mode shows Next and Don't Resize instead of Resize and hides the source
		// dimensions, since no image is read.
		if(responsibleIntent.getBooleanExtra(EXTRA_TELL_DATA_ONLY, false)) {
			//only collect the new size and hand it back to the caller
			btnNext.setVisibility(View.VISIBLE);
			btnDontResize.setVisibility(View.VISIBLE);
			btnResize.setVisibility(View.GONE);
			tvAspectRatio.setVisibility(View.GONE);
			findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
			tellBoundsOnly = true;
		} else {
			btnNext.setVisibility(View.GONE);
			btnDontResize.setVisibility(View.GONE);
			tvAspectRatio.setVisibility(View.VISIBLE);
			findViewById(R.id.textView4).setVisibility(View.VISIBLE);
			btnResize.setVisibility(View.VISIBLE);
		}
		
		tempFile = responsibleIntent.getData();
		
		// Without a URI there is nothing to resize unless the caller only wants the numbers back.
		if(tempFile == null && !tellBoundsOnly){	//did we get an empty intent
			finish();
		}
		
		//fill size presets
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.size_presets,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSizePreset.setAdapter(adapter);
		
		if(!tellBoundsOnly){	//read image bounds to get the aspect ratio
			options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile fills outWidth/outHeight without allocating
			// pixels, so bmp comes back null here.
			options.inJustDecodeBounds = true;//make it true so that the BitmapFactory doesn't allocate the memory
			bmp = BitmapFactory.decodeFile(util.getPathFromUri(tempFile),options);
			if(options.outWidth > 0 && options.outHeight > 0) {
				//image ok
			} else {
				//image corrupt??
				finish();
			}
			// Used by getAspectHeight/getAspectWidth whenever the unit is pixels and the ratio box
			// is checked.
			aspectRatio  = (float)options.outWidth / options.outHeight;
		} else {//skip these checks
			aspectRatio = 1.0f;
		}
		
		// listeners start
		//checkbox check
		cbMaintainAspectRatio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Moving focus to width and then to height runs both focus listeners, which restore
			// tempVal into a blank or zero field before the width is read below.
			public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
				maintainAspectRatio = isChecked;
				edtWidth.requestFocus();
				edtHeight.requestFocus();
				if(isChecked) {
					switch (resizeUnit) {
					case UNIT_PIXEL:
						// Pixels follow the image ratio, e.g. width 900 on a 1.5 ratio gives
						// height 600; percentages stay equal, so width 40 gives height 40.
						edtHeight.setText(String.valueOf(getAspectHeight(edtWidth.getText().toString())));
						break;
					case UNIT_PERCENT:
						edtHeight.setText(edtWidth.getText().toString());
						break;
					}
				}
			}
		});
		
		//radiobutton change
		rgResizeUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				edtWidth.requestFocus();
				edtHeight.requestFocus();
				// Changing the unit makes any preset values meaningless, so the spinner goes back
				// to its first entry.
				spnSizePreset.setSelection(0);
				
				switch(checkedId){
					case R.id.radPercentage:
						resizeUnit = UNIT_PERCENT;
						if(maintainAspectRatio) {
							edtHeight.setText(edtWidth.getText().toString());
						}
					break;
					case R.id.radPixel:
						resizeUnit = UNIT_PIXEL;
						if(maintainAspectRatio) {
							edtHeight.setText(String.valueOf(getAspectHeight(edtWidth.getText().toString())));
						}
					break;
				}
			}
		});
		
		//spinner select
		spnSizePreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Matches entries by text prefix. Choosing a preset may change the radio group, whose
			// listener runs first and recomputes height. The preset's own setText calls then
			// overwrite both fields.
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
	            String item = (String) spnSizePreset.getItemAtPosition(pos);
	            //To change resize unit to pixels for any preset choosen but not if its custom
	            if(!item.startsWith("Custom")){
	            	rgResizeUnit.check(R.id.radPixel);
	            }
	            
	            // Only Half and One Fourth use percent; the other presets set fixed pixel pairs
	            // that ignore aspectRatio.
	            if(item.startsWith("Half")){
	            	rgResizeUnit.check(R.id.radPercentage);
	            	edtWidth.setText("50");
					edtHeight.setText("50");
	            } else if(item.startsWith("One Fourth")){
	            	rgResizeUnit.check(R.id.radPercentage);
	            	edtWidth.setText("25");
					edtHeight.setText("25");
	            } else if(item.startsWith("128x128")){
					edtWidth.setText("128");
					edtHeight.setText("128");
	            } else if(item.startsWith("256x256")){
					edtWidth.setText("256");
					edtHeight.setText("256");
	            } else if(item.startsWith("320x240")){
					edtWidth.setText("320");
					edtHeight.setText("240");
	            } else if(item.startsWith("640x480")){
					edtWidth.setText("640");
					edtHeight.setText("480");
	            } else if(item.startsWith("720x540")){
					edtWidth.setText("720");
					edtHeight.setText("540");
	            } else if(item.startsWith("768x576")){
					edtWidth.setText("768");
					edtHeight.setText("576");
	            } else if(item.startsWith("800x600")){
					edtWidth.setText("800");
					edtHeight.setText("600");
	            } else if(item.startsWith("1024x768")){
					edtWidth.setText("1024");
					edtHeight.setText("768");
	            } else if(item.startsWith("1280x800")){
					edtWidth.setText("1280");
					edtHeight.setText("800");
	            } else if(item.startsWith("1280x1024")){
					edtWidth.setText("1280");
					edtHeight.setText("1024");
	            } else if(item.startsWith("1600x1200")){
					edtWidth.setText("1600");
					edtHeight.setText("1200");
	            } else if(item.startsWith("1920x1200")){
					edtWidth.setText("1920");
					edtHeight.setText("1200");
	            }
			}
			
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		edtWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Runs on both gain and loss of focus. Example: width holds "640" and gains focus, so
			// tempVal becomes "640"; the user clears it and taps height, so width loses focus and
			// gets "640" back before height gains focus and overwrites tempVal.
			public void onFocusChange(View v, boolean hasFocus) {
				String value = edtWidth.getText().toString();
				spnSizePreset.setSelection(0); //[Preset]
				if(value == null || value.equals("") || Integer.valueOf(value) == 0 ) {
					edtWidth.setText(tempVal);//undo any blank saving
				}
				if(hasFocus) {
					tempVal = edtWidth.getText().toString();
				}
			}
		});
		
		// Same rule as the width listener; tempVal is shared, so it always belongs to whichever
		// field last gained focus.
		edtHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				String value = edtHeight.getText().toString();
				spnSizePreset.setSelection(0);//[Preset]
				if(value == null || value.equals("") || Integer.valueOf(value) == 0 ) {
					edtHeight.setText(tempVal);//undo any blank saving
				}
				if(hasFocus) {
					tempVal = edtHeight.getText().toString();
				}
			}
		});
		
		// Defaults give 75 percent on both sides with the ratio kept when nothing was saved yet;
		// checking the radios here also fires the unit listener.
		SharedPreferences sp = getSharedPreferences("photo_compress_use", 0);//retrive last time options //0-mode private
		radPercentage.setChecked(!sp.getBoolean(EXTRA_RESIZE_UNIT, false));
		radPixel.setChecked(sp.getBoolean(EXTRA_RESIZE_UNIT, false));
		cbMaintainAspectRatio.setChecked(sp.getBoolean(EXTRA_MAINTAIN_ASPECT_RATIO, true));
		edtHeight.setText(sp.getString(EXTRA_NEW_HEIGHT, "75"));
		edtWidth.setText(sp.getString(EXTRA_NEW_WIDTH, "75"));
		
		
		// Set only by the OutOfMemoryError handler in resizePhoto; the values carried in that
		// intent override the ones just loaded from preferences.
		boolean abnormalShutdown = getIntent().getBooleanExtra(EXTRA_ABNORMAL_SHUTDOWN, false);
		if(abnormalShutdown) {
			//restore remembered settings
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	}
		        });
			
			AlertDialog dialog = builder.create();
			dialog.setTitle("Alert");
			dialog.setMessage("Try smaller values. Previous values were too large.");
			dialog.show();
			
			// Here the extra holds a radio button id, so it can be passed straight to check().
			this.rgResizeUnit.check(getIntent().getIntExtra(EXTRA_RESIZE_UNIT, R.id.radPercentage));
			this.cbMaintainAspectRatio.setChecked(getIntent().getBooleanExtra(EXTRA_MAINTAIN_ASPECT_RATIO, true));
			this.edtWidth.setText(getIntent().getStringExtra(EXTRA_NEW_WIDTH));
			this.edtHeight.setText(getIntent().getStringExtra(EXTRA_NEW_HEIGHT));
		}
		// Starting with focus on width makes resize() and next() treat width as the edited field
		// and derive height from it.
		edtWidth.requestFocus();
		// listeners end
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The up arrow in the action bar simply closes the screen without a result.
	    switch(item.getItemId()){
		    case android.R.id.home:
		    	finish();
		    	break;
		    default:
		    	super.onOptionsItemSelected(item);
		    	break;
	    }
	    return true;
	}
	
	/**
	 * Truncates toward zero: height "600" on a 1.5 ratio gives 900.
	 */
	public int getAspectWidth(String newHeight) { //given the height get aspct width
		float value = (Float.valueOf(newHeight)*aspectRatio);
		return (int)value;
	}
	
	/**
	 * Truncates toward zero: width "900" on a 1.5 ratio gives 600, and width "1" gives 0, which
	 * the callers reject as too small.
	 */
	public int getAspectHeight(String newWidth) {//given the width get aspct height
		float value = (Float.valueOf(newWidth)/aspectRatio);
		return (int)value;
	}
	
	/**
	 * The focused field is taken as the one the user just edited. The other field is recomputed
	 * from it, and moving focus runs the blank/zero restore. Percentages become pixels from the
	 * stored bounds, e.g. 50 percent of 4000x3000 gives 2000x1500.
	 */
	public void resize(View v){
		if(edtHeight.hasFocus()) {
			edtWidth.requestFocus();
			String height = edtHeight.getText().toString();
			if(maintainAspectRatio) {
				switch (resizeUnit) {
				case UNIT_PIXEL:
					edtWidth.setText(String.valueOf(getAspectWidth(height)));
					break;
				case UNIT_PERCENT:
					edtWidth.setText(height);
					break;
				}
			}
		} else if(edtWidth.hasFocus()) {
			edtHeight.requestFocus();
			String width = edtWidth.getText().toString();
			if(maintainAspectRatio) {
				switch (resizeUnit) {
				case UNIT_PIXEL:
					edtHeight.setText(String.valueOf(getAspectHeight(width)));
					break;
				case UNIT_PERCENT:
					edtHeight.setText(width);
					break;
				}
			}
		}
		int tempWidth = Integer.valueOf(edtWidth.getText().toString());
		int tempHeight = Integer.valueOf(edtHeight.getText().toString());
		
		if(resizeUnit == UNIT_PERCENT){
			//convert percentages to pixels
			tempWidth = (int)(float)( options.outWidth  * (tempWidth/100.0) );
			tempHeight = (int)(float)( options.outHeight * (tempHeight/100.0) );
		}
		
		// Preferences are saved before the background work starts, so the entered values are kept
		// even when resizing then fails.
		if(tempWidth > 0 && tempHeight > 0) {
			SharedPreferences sp = getSharedPreferences("photo_compress_use", 0);
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean(EXTRA_RESIZE_UNIT, radPixel.isChecked());
			spe.putBoolean(EXTRA_MAINTAIN_ASPECT_RATIO, cbMaintainAspectRatio.isChecked());
			spe.putString(EXTRA_NEW_HEIGHT, edtHeight.getText().toString());
			spe.putString(EXTRA_NEW_WIDTH, edtWidth.getText().toString());
			spe.commit();
			
			// Dismissed by ResizeAsync.onPostExecute, or by onDestroy if the activity goes away
			// first.
			progressDialog = ProgressDialog.show(this, "PhotoCompress", "Working...");
			ResizeAsync resizeTask = new ResizeAsync();
			resizeTask.execute(tempWidth,tempHeight);
		} else {
			Toast mToast = Toast.makeText(this, "Size too small", Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	
	/**
	 * Driven from onStart when the quick extra is set. Width is always the source value, and
	 * resizePhoto runs on the calling thread. RESULT_OK is set only when resizePhoto succeeds.
	 */
	public void quickResize() {
		if(maintainAspectRatio){
			String width = edtWidth.getText().toString();
			switch (resizeUnit) {
			case UNIT_PIXEL:
				edtHeight.setText(String.valueOf(getAspectHeight(width)));
				break;
			case UNIT_PERCENT:
				edtHeight.setText(width);
				break;
			}
		}
		
		int tempWidth = Integer.valueOf(edtWidth.getText().toString());
		int tempHeight = Integer.valueOf(edtHeight.getText().toString());
		if(resizeUnit == UNIT_PERCENT){
			//convert percentages to pixels
			tempWidth = (int)(float)( options.outWidth  * (tempWidth/100.0) );
			tempHeight = (int)(float)( options.outHeight * (tempHeight/100.0) );
		}
		
		if(tempWidth <= 0 || tempHeight <= 0) {
			Toast mToast = Toast.makeText(this, "Size too small", Toast.LENGTH_SHORT);
			mToast.show();
			finish();
			return;
		}
		if(resizePhoto(tempWidth, tempHeight))
			setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * RESULT_CANCELED tells the caller that no size was chosen.
	 */
	public void dontResize(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Used in tell-only mode. It applies the same field linking as resize() but does no percent
	 * conversion, since no image bounds were read, and returns the numbers in the unit the user
	 * picked.
	 */
	public void next(View v) {
		Intent result = new Intent();
		
		if(edtHeight.hasFocus()) {
			edtWidth.requestFocus();
			String height = edtHeight.getText().toString();
			if(maintainAspectRatio) {
				switch (resizeUnit) {
				case UNIT_PIXEL:
					edtWidth.setText(String.valueOf(getAspectWidth(height)));
					break;
				case UNIT_PERCENT:
					edtWidth.setText(height);
					break;
				}
			}
		} else if(edtWidth.hasFocus()) {
			edtHeight.requestFocus();
			String width = edtWidth.getText().toString();
			if(maintainAspectRatio) {
				switch (resizeUnit) {
				case UNIT_PIXEL:
					edtHeight.setText(String.valueOf(getAspectHeight(width)));
					break;
				case UNIT_PERCENT:
					edtHeight.setText(width);
					break;
				}
			}
		}
		
		int tempWidth = Integer.valueOf(edtWidth.getText().toString());
		int tempHeight = Integer.valueOf(edtHeight.getText().toString());
		
		if(tempWidth > 0 && tempHeight > 0) {
			//all set, fill and return data
			result.putExtra(EXTRA_MAINTAIN_ASPECT_RATIO, maintainAspectRatio);
			result.putExtra(EXTRA_NEW_HEIGHT, tempHeight);
			result.putExtra(EXTRA_NEW_WIDTH, tempWidth);
			result.putExtra(EXTRA_RESIZE_UNIT, resizeUnit);
			
			SharedPreferences sp = getSharedPreferences("photo_compress_use", 0);
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean(EXTRA_RESIZE_UNIT, radPixel.isChecked());
			spe.putBoolean(EXTRA_MAINTAIN_ASPECT_RATIO, cbMaintainAspectRatio.isChecked());
			spe.putString(EXTRA_NEW_HEIGHT, edtHeight.getText().toString());
			spe.putString(EXTRA_NEW_WIDTH, edtWidth.getText().toString());
			spe.commit();
			
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast mToast = Toast.makeText(this, "Size too small", Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	
	@SuppressLint("NewApi") 
	public boolean resizePhoto(int width, int height){
		boolean success = true;
		// Either side alone triggers this: 2499x100 proceeds, 2500x100 does not.
		if(width >= 2500 || height >= 2500) {
			//sizes of 2500 pixels or more are not handled
			return false;
		}
		try {
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither=false;// Disable Dithering mode
	        bfOptions.inPurgeable=true;// Tell to gc that whether it needs free memory, the Bitmap can be cleared
	        bfOptions.inInputShareable=true;// Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
	        // Gives the decoder a 32 KB scratch buffer instead of letting it allocate its own.
	        bfOptions.inTempStorage=new byte[32 * 1024]; 
	        FileInputStream fs = null;
	        try {
	            fs = new FileInputStream(util.getPathFromUri(tempFile));
	        } catch (FileNotFoundException e) {
	            //TODO do something intelligent
	    		return false;
	        }
	        
	        try {
	            if(fs!=null)
	                bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
	            
	            if (bmp != null){
	            	// Scales to exactly the given width and height with filtering; the ratio is
	            	// not enforced here and comes only from the form.
	            	Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, width, height, true);
					// Encoding into memory first lets the full-size source be recycled before the
					// file is written.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
					
					bmp.recycle();
					bmp = null;
					
	                // The result goes to the temp file from util, never back to the source path.
	                OutputStream out = new FileOutputStream(util.getTempFileName());
					try {
						bos.writeTo(out);
						bos.flush();
						if(out != null){
							out.flush();
						}
					} finally {
						out.close();
					}
					
	                util.tempFileChanged();
	                util.updateGallery(tempFile);
	            } else {
	            	success = false;
	            }
	        } catch (IOException e) {
	            success = false;
	        } finally {
	            // Always closes the input stream, on success, on failure and on I/O errors.
	            try {
	                if(fs!=null) fs.close();
	            } catch (IOException e) { /* Do nothing */ }
	            
	        }
			} 
			catch(Exception e){
				// Any other exception marks the resize as failed, so ResizeAsync shows "Try
				// smaller values".
				success = false;
			}
			catch (OutOfMemoryError e) {
				//copy some stuff into intent,eventhough same activity
				Intent intent = getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra(EXTRA_ABNORMAL_SHUTDOWN, true);
				intent.putExtra(EXTRA_MAINTAIN_ASPECT_RATIO, cbMaintainAspectRatio.isChecked());
				intent.putExtra(EXTRA_RESIZE_UNIT, rgResizeUnit.getCheckedRadioButtonId());
				intent.putExtra(EXTRA_NEW_WIDTH, edtWidth.getText().toString());
				intent.putExtra(EXTRA_NEW_HEIGHT, edtHeight.getText().toString());
				finish();
				overridePendingTransition(0, 0);//don't animate onFinish
				startActivity(intent);//restart this activity with remembered settings
				
	            success = false;
	        }
		return success;
	}
	
	
	/**
	 * Takes width then height in pixels and reports whether resizePhoto succeeded.
	 */
	private class ResizeAsync extends AsyncTask<Integer, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			return resizePhoto(params[0], params[1]);
		}

		@Override
	    public void onPostExecute(Boolean success) {
			// On failure the screen stays open so the user can try smaller values; on success it
			// closes.
			progressDialog.dismiss();
			if(!success){
				Toast mToast = Toast.makeText(Resize.this, "Try smaller values", Toast.LENGTH_LONG);
				mToast.show();
			}else{
				Toast mToast = Toast.makeText(Resize.this, "Resized, check preview", Toast.LENGTH_SHORT);
				mToast.show();
				finish();
			}
		}
	}

	/**
	 * Tapping a view gives it focus, which runs the field focus listeners and so validates the
	 * field being left.
	 */
	public void viewClick(View v) {
		v.requestFocus();
	}
	
	public void openAbout(MenuItem mi) {
		Intent intent = new Intent(this,About.class);
		startActivity(intent);
	}
	
	public void openSettings(MenuItem mi) {
		Intent intent = new Intent(this,SettingsActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item clicks are routed to openAbout and openSettings through their MenuItem
		// parameter.
		getMenuInflater().inflate(R.menu.resize, menu);
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(getIntent().getBooleanExtra(EXTRA_QUICK, false)) {
			quickResize();
			finish();
		}
		
		if(options != null && !tellBoundsOnly) {
			String title = String.valueOf(options.outWidth) + "x" + String.valueOf(options.outHeight);
			tvAspectRatio.setText(title);
		}
	}
	
	@Override
	public void onPause() {	
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//progressbar
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}

}
