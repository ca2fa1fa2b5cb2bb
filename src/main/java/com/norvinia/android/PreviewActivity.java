/*
 * Shows a full-screen preview of one captured image, read from a file path passed in the launching
 * intent, and lets the user save it as a photo sheet, discard it, rotate it, or open it in an
 * external editor. Save runs createPassportImage on a worker thread and reports back through
 * messageHandler. Depending on the message, the handler finishes the activity, launches the
 * editor, or scans for an edited file. Edit sets mEditAfterSave and reuses the save path. When the
 * editor returns, onActivityResult compares a directory listing taken before editing (mPrevList)
 * with the current one, and hands the first new file to CreatePassportPhotosheetTask.
 */
package com.norvinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravanor.android.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * COPY_BITMAP and CROPPED_BITMAP, used by the rotate button, are not declared here, so they come
 * through ImageManagerData; onHelpScreenLoaded is the callback HelpTutorial invokes.
 */
public class PreviewActivity extends Activity implements ImageManagerData, HelpTutorial.OnHelpScreenLoaded {
  protected static final String TAG = PreviewActivity.class.getSimpleName();
  protected static final boolean VLOG = false;
  /**
   * Every use calls get(); the rotate handler and getPreviewBitmapFromFile replace the whole
   * reference rather than the bitmap inside it.
   */
  private WeakReference<Bitmap> mPreviewBitmap;
  /**
   * Keys for the intent extras read in onCreate; a missing index, crop name, crop path or
   * undecodable image closes the activity.
   */
  public static final String SELECTED_INDEX = "selectedIndex";
  public static final String SINGLE_IMAGE_PATH = "singleImagePath";
  public static final String CROP_FILE_NAME = "cropFileName";
  public static final String CROP_FILE_PATH = "cropFilePath";
  public static final String TUTORIAL_IN_PROGRESS = "tutorialInProgress";
  /**
   * Defaults to -1 when the extra is absent, which onCreate rejects; otherwise it is passed to
   * createPassportImage as the sheet index.
   */
  public int mSelectedIndex;
  private ImageView mPostCaptureImage;
  private ImageView mPostCaptureImageFrame;
  private ImageButton mSaveButton;
  private ImageButton mDiscardButton;
  private ImageButton mEditButton;
  private ImageButton mRotateButton;
  private RelativeLayout mPostCaptureButtonsContainer;

  private ImageManager mImageManager;
  private String mSingleImagePath;
  
  /**
   * Set by checkSDCardSaveImageAndEdit and cleared by the handler's SUCCESS case, so only the next
   * save continues on to the editor.
   */
  protected boolean mEditAfterSave;
  
  private String mCropFileName;
  private String mCropFilePath;
  /**
   * Names in the single image's directory, captured just before the editor is launched, so a file
   * the editor adds afterwards can be told apart.
   */
  protected String [] mPrevList;
  /**
   * Set only when an editor launch fails, so a successful install can retry the same launch and
   * deleteSavedImage can remove the gallery row.
   */
  private Uri mUri;
  private boolean mIsSingleImage;
  private static final int ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET = 3;
  private static final int ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE = 4;
  private static final int ACTIVITY_RESULT_INSTALL_EDITOR = 5;
  protected ProgressDialog mProgressDialog;
  /**
   * Message codes for messageHandler; SUCCESS and ERROR also serve as the task's result values.
   */
  private static final int CHECK_FOR_NEWFILE = 1;
  private static final int SUCCESS = 0;
  private static final int ERROR = -1;

  private boolean mTutorialInProgress = false;
  private HelpTutorial mHelp;
  /**
   * Records the save button while the tutorial animates it.
   */
  private View mViewBeingAnimated;

  /**
   * Decodes an edited image file and builds a photo sheet from it off the UI thread. It then
   * toasts the outcome and finishes the activity whether or not it succeeded. The constructor
   * shows a toast, so it must run on the UI thread; both callers of
   * checkNewFileAndCreatePhotoSheet do.
   */
  private class CreatePassportPhotosheetTask extends AsyncTask<Integer, Void, Integer> {
    private String mFilepath;
    private int mIndex;

    public CreatePassportPhotosheetTask(String filepath, int index) {
      mFilepath = filepath;
      mIndex = index;
      Toast.makeText(PreviewActivity.this, "Processing edited image...",
          Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Integer doInBackground(Integer... params) {

      Integer returnVal = SUCCESS;
      ImageManager im = new ImageManager(PreviewActivity.this);
      WeakReference<Bitmap> weakBM;
      // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; toasts go
      // through runOnUiThread because this runs on a worker thread.
      try {
        Bitmap bm = ImageManager.decodeFile(new File(mFilepath));
        weakBM = new WeakReference<Bitmap>(bm);
      } catch (OutOfMemoryError e) {
        runOnUiThread(() -> Toast.makeText(PreviewActivity.this, "Unable to create Photo Sheet\n Low memory \n Close and try again", Toast.LENGTH_LONG).show());
        return ERROR;
      } catch (Exception e) {
        runOnUiThread(() -> Toast.makeText(PreviewActivity.this, "Unable to create Photo Sheet\n Low memory \n Close and try again", Toast.LENGTH_LONG).show());
        return ERROR;
      }
      // Unlike storeImageRunnable, this passes the edited file's path as the third argument; the
      // decoded bitmap is recycled in both branches once the sheet has been built.
      if (im.createPassportImage(weakBM.get(), mIndex, mFilepath)) {
        if (weakBM.get() != null && !weakBM.get().isRecycled()) {
          releaseBitmap(weakBM);
        }
        returnVal = SUCCESS;
      } else {
        if (weakBM.get() != null && !weakBM.get().isRecycled()) {
          releaseBitmap(weakBM);
        }
        returnVal = ERROR;
      }
      return returnVal;
    }

    @Override
    protected void onPostExecute(Integer result) {
      if (result.intValue() == SUCCESS) {
        Toast.makeText(PreviewActivity.this, "Photosheet created", Toast.LENGTH_SHORT)
            .show();
      } else {
        Toast.makeText(PreviewActivity.this, "Photosheet creation failed",
            Toast.LENGTH_SHORT).show();
      }
      // Runs after either outcome, so the preview screen closes even when creation failed.
      finish();
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must come before setContentView, or the platform throws.
    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Make a full screen activity
    getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

       
    setContentView(R.layout.preview);

    mImageManager = new ImageManager(this);
    
    mSelectedIndex = getIntent().getIntExtra(SELECTED_INDEX, -1); 
    mSingleImagePath = getIntent().getStringExtra(SINGLE_IMAGE_PATH);
    mCropFileName = getIntent().getStringExtra(CROP_FILE_NAME);
    mCropFilePath = getIntent().getStringExtra(CROP_FILE_PATH);
    mTutorialInProgress = getIntent().getBooleanExtra(TUTORIAL_IN_PROGRESS, false);
    
    // Decoding the image here only proves the path is readable; the bitmap is thrown away and
    // initPreviewImage decodes the file again.
    if(TextUtils.isEmpty(mCropFileName) || TextUtils.isEmpty(mCropFilePath) || (mSelectedIndex == -1)
        || BitmapFactory.decodeFile(mSingleImagePath) == null) {
      Log.e(TAG, "Input values in inten are invalid");
      Toast.makeText(getApplicationContext(), "Input values are invalid", Toast.LENGTH_SHORT).show();
      // finish() only schedules closing, so the rest of onCreate is skipped.
      finish();
      return;
    }

    // The frame and image views must be found before initPreviewImage, which sizes them.
    mPostCaptureButtonsContainer = (RelativeLayout) findViewById(R.id.post_capture_buttons_container);
    mPostCaptureImage = (ImageView) findViewById(R.id.post_capture_view);
    mPostCaptureImageFrame = (ImageView) findViewById(R.id.post_capture_view_frame);

    initPreviewImage();

    mSaveButton = (ImageButton) findViewById(R.id.save);
    mSaveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The dialog is indeterminate and not cancelable; messageHandler dismisses it after
            // handling any message.
            mProgressDialog = ProgressDialog.show(PreviewActivity.this, "", 
                    "Processing...", true, false);
            // The result comes back as a SUCCESS or ERROR message, so UI work stays on the main
            // thread.
            Thread t = new Thread(new storeImageRunnable());
            t.start();
        }
        else {
          Toast.makeText(PreviewActivity.this, "Please insert SD card to save",
              Toast.LENGTH_LONG)
              .show();
          // ERROR makes the handler toast a failure and finish the activity.
          messageHandler.sendMessage(Message.obtain(messageHandler, ERROR));
        }
      }
    });

    mDiscardButton = (ImageButton) findViewById(R.id.Discard);
    mDiscardButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        // The dialog cannot be cancelled by Back; Yes removes the image file (and the gallery row
        // if one was recorded) and closes the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
        builder.setTitle(R.string.discard).setCancelable(false).setMessage(
            R.string.discardwarning).setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                deleteSavedImage();
                finish();
              }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    });

    mRotateButton = (ImageButton) findViewById(R.id.rotate);
    mRotateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        Bitmap bm;
        // Each click turns the image a further 90 degrees, so four clicks bring it back to its
        // starting orientation. The current bitmap is first passed through a COPY_BITMAP call, and
        // that copy is then transformed over its full width and height with the rotation matrix.
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bm = mImageManager.createBitmap(mPreviewBitmap.get(), 0, 0, 0, 0, null, false,
            false, COPY_BITMAP);
        bm = mImageManager.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix,
            true, false, CROPPED_BITMAP);

        // Release the reference to old bitmap after rotating
        releaseBitmap(mPreviewBitmap);
        // The old bitmap has just been recycled, so the view must be pointed at the new one at
        // once.
        mPreviewBitmap = new WeakReference<Bitmap>(bm);
        mPostCaptureImage.setImageBitmap(mPreviewBitmap.get());
      }
    });

    mEditButton = (ImageButton) findViewById(R.id.edit);
    mEditButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
          // Editing goes through a save first, because the editor is opened on the saved image
          // found in the gallery.
          checkSDCardSaveImageAndEdit();
      }
    });     
    //show tips etc
    if(mTutorialInProgress) {
      showHelpTutorial();
    }
  }
  
@Override
public void finish() {
  // Every exit reports RESULT_OK, including the validation and error paths, because they all close
  // through this override.
  setResult(RESULT_OK);
  super.finish();
}


  /**
   * mUri is set only after a failed editor launch, so the gallery row is deleted only in that
   * case; otherwise only the file is removed.
   */
  private void deleteSavedImage() { 
    File f = new File(mSingleImagePath);
    if (f.exists()) {
      f.delete();
    }

    if (mUri != null) {
      getContentResolver().delete(mUri, null, null);
    }
  }
  
  
  private void getPreviewBitmapFromFile () {
    // Returns the full-size image; mPreviewBitmap is replaced, discarding any rotation applied
    // earlier.
    Bitmap bitmap = BitmapFactory.decodeFile(mSingleImagePath);
    mPreviewBitmap = new WeakReference<Bitmap>(bitmap);
  }

  /**
   * Builds the sheet from the current preview bitmap, rotated if the user rotated it, with a null
   * file path, then posts SUCCESS or ERROR to messageHandler.
   */
  private final class storeImageRunnable implements Runnable {
    public void run() {
      int what = ERROR;
      if (mImageManager.createPassportImage(mPreviewBitmap.get(),
          mSelectedIndex, null)) {
        Log.i(TAG, "storeImageRunnable() - storing image success");
        what = SUCCESS;
      }
      messageHandler.sendMessage(Message.obtain(messageHandler, what));
    }
  };

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, the
   * main thread, so messages from the worker thread are handled on the UI.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case SUCCESS:
        if (mEditAfterSave) {
          mEditAfterSave = false;  
          
          // The newest image in the PassportPhoto bucket, sorted by DATE_ADDED descending, is
          // taken to be the sheet just saved.
          Cursor i = getImageCursor("PassportPhoto");          
          if((i!= null) && (i.getCount() > 0) && i.moveToFirst()) {
            try {            
              int columnId = i.getColumnIndex(MediaStore.Images.Media.DATA);
              String singleImagePath = i.getString(columnId);
              Log.d(TAG, "photosheetPath = " + singleImagePath);
              singleImagePath = ImageManager.getSingleImageFileNameFromPhotosheetPath(singleImagePath);
              Log.d(TAG, "singleImagePath = " + singleImagePath);
              File singleFile = new File (singleImagePath);
              // If the sheet's single image exists, its directory is listed into mPrevList before
              // launching the editor with the single-image request code, so onActivityResult can
              // spot the file the editor adds.
              if(singleFile != null) {
                if(singleFile.exists()) {
                  File parentDir = singleFile.getParentFile();
                  Log.d(TAG, "parentDir = " + parentDir.getAbsolutePath());
                  mPrevList = parentDir.list();
                  for(int j = 0; j < mPrevList.length; ++j) {
                    Log.d(TAG, "file = " + mPrevList[j]);
                  }
                  Uri uri = ImageManager.getImageUriFromFilepath(PreviewActivity.this, singleImagePath);
                  Log.d(TAG, "Edit image Uri = " + uri.toString());
                  startEditMediaActivity(uri, true);
                } else {
                  // Column 0 is _ID in getImageCursor's projection; appended to the external
                  // images URI it opens the photo sheet itself in the editor.
                  long imageId = i.getLong(0);
                  Uri uri = Uri.withAppendedPath(
                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                  startEditMediaActivity(uri, false);
                }
              }
            } catch (CursorIndexOutOfBoundsException ex) {
            }
          }
          if (i != null) {
            i.close();
          } 
        } else {
          Toast.makeText(PreviewActivity.this, "Passport Photsheet created",
              Toast.LENGTH_SHORT).show();
          finish();
        }
        break;
      case ERROR:
        Toast.makeText(getApplicationContext(), "Operation failed, please try again",
            Toast.LENGTH_SHORT).show();
        finish();
        break;

      // Posted 200 ms after a single-image edit returns, as a second check for the editor's output
      // file.
      case CHECK_FOR_NEWFILE:
        checkNewFileAndCreatePhotoSheet();
        break;

      }
      if(mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
    }
  };
  /**
   * Fits the frame to the screen height and keeps the image's aspect ratio. For a 1920-pixel-high
   * display and a 1200x1600 bitmap, the frame width is 1920*1200/1600 = 1440. The inner image is
   * frame_delta shorter and scaled by the same ratio.
   */
  private void initPreviewImage() {
    getPreviewBitmapFromFile();  
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPostCaptureImageFrame
        .getLayoutParams();

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    params.height = dm.heightPixels;

    // Width is computed based on preview image aspect ratio
    params.width = (int) ((float) params.height * mPreviewBitmap.get().getWidth() / (float) mPreviewBitmap
        .get().getHeight());

    mPostCaptureImageFrame.setLayoutParams(params);

    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mPostCaptureImage.getLayoutParams();

    params2.height = (int) (params.height - getResources().getDimension(R.dimen.frame_delta));
    // Width is computed based on preview image aspect ratio
    params2.width = (int) ((float) params2.height * mPreviewBitmap.get().getWidth() / (float) mPreviewBitmap
        .get().getHeight());

    mPostCaptureImage.setLayoutParams(params2);
    mPostCaptureImage.setImageBitmap(mPreviewBitmap.get());
  }

  private void checkSDCardSaveImageAndEdit() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      mEditAfterSave = true;
      // performClick runs the save listener, which checks storage again and starts the save
      // thread.
      mSaveButton.performClick();         
    }
    else {
      Toast.makeText(PreviewActivity.this, "Please insert SD card to save",
          Toast.LENGTH_LONG)
          .show();
      messageHandler.sendMessage(Message.obtain(messageHandler, ERROR));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult");
    // The preview is decoded again from file on every return, so any rotation done before leaving
    // is dropped.
    initPreviewImage();
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET) {
      Toast.makeText(PreviewActivity.this, "Photosheet created", Toast.LENGTH_SHORT).show();
    } else if(requestCode == ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE) {
      // A true result means no unseen file was present yet, so one more check is scheduled 200 ms
      // later.
      boolean editDone = checkNewFileAndCreatePhotoSheet();
      if(editDone) {
        messageHandler.sendMessageDelayed(Message.obtain(messageHandler, CHECK_FOR_NEWFILE), 200);
      }
    } else if(requestCode == ACTIVITY_RESULT_INSTALL_EDITOR) {
      if(resultCode == RESULT_OK) {
        // A market activity returning RESULT_OK retries the editor with the URI and mode
        // remembered when the launch failed.
        startEditMediaActivity(mUri, mIsSingleImage);
      }
    }
  }
  
  /**
   * Lists the single-image directory and looks for a name not in mPrevList. With mPrevList {a.jpg}
   * and a listing {a.jpg, b.jpg}, b.jpg is new, so a task is started for its full path and the
   * loop stops. The method returns true only when the listing is non-empty and every name was
   * already known. It returns false after starting a task, or when the directory is empty.
   */
  private boolean checkNewFileAndCreatePhotoSheet() {
    String singleImgDir = "PassportPhoto/PassportPhotoSingle";
    String singleImgFullPath = Utils.getFullPath(singleImgDir);
    
    File parentDir = new File(singleImgFullPath);
    String[] newList = parentDir.list();
    boolean found = false;
    for(int i = 0; i < newList.length; ++i) {
      Log.d(TAG, "newList[" + i + "] = " + newList[i]);
      found = false;
      for(int j = 0; j < mPrevList.length; ++j) {
        Log.d(TAG, "mPrevList[" + j + "] = " + mPrevList[j]);
        if(newList[i].equals(mPrevList[j])) {
          found = true;
          break;
        }
      }
      if(!found){
        Cursor c = getImageCursor("PassportPhoto");
        if ((c!= null) && (c.getCount()>0) && (c.moveToFirst())){
          int columnId = c.getColumnIndex(MediaStore.Images.Media.DATA);
          String photosheetPath = c.getString(columnId);
          // The sheet index for the new sheet is parsed from the path of the newest gallery sheet.
          int index = Utils.getCountryIndexFromFilepath(photosheetPath);
          Log.d(TAG, "Edited file = " + newList[i]);

          String editedFile = Utils.getFullPath(singleImgDir + "/" + newList[i]);
          // Requests collection before the task decodes another full-size bitmap.
          System.gc();
          new CreatePassportPhotosheetTask(editedFile, index).execute();         
        }
        if (c != null) {
          c.close();
        }
        break;
      }
      
    }
    if(!found) {
      Log.d(TAG, "No New file found for generating photosheet");
    }
    return found;
  }

  /**
   * A null folder falls back to PassportPhoto; rows come newest first, and the caller must close
   * the returned cursor.
   */
  public Cursor getImageCursor(String galleryFolder) {
    // get image and its uri from gallery
    String[] imgProj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    Uri uriImgQuery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String query = MediaStore.Images.Media.DATE_ADDED;
    String folderName = "PassportPhoto";
    if (galleryFolder != null) {
      folderName = galleryFolder;
    }
    Cursor localCursor = getContentResolver().query(uriImgQuery, imgProj,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { folderName },
        query + " DESC");
    return localCursor;
  }
  
  protected void startEditMediaActivity(Uri uri, boolean isSingleImage) {
    Log.d(TAG, "startEditMediaActivity: uri = " + uri + " isSingleImage = " + isSingleImage);
    try{
      // A missing editor is raised as ActivityNotFoundException so it shares the catch path with a
      // failed launch.
      if(!Utils.IsEditorAppInstalled(getApplicationContext())) {
        throw new ActivityNotFoundException();
      }
      
      Intent intent = new Intent();
      
      intent.setPackage(Utils.PREFERRED_EDITOR_PACKAGE_NAME);
      intent.setAction (Intent.ACTION_EDIT);
      intent.setType("image/jpeg"); 
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setDataAndType(uri, "image/jpeg");  
  
      // The request code tells onActivityResult whether to look for an edited single image or just
      // report the sheet.
      startActivityForResult(intent, (isSingleImage? ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE : ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET));
    } catch (ActivityNotFoundException e) {
      // Remembered so a successful install through the market can retry this exact launch.
      mUri = uri;
      mIsSingleImage = isSingleImage;
      Toast.makeText(PreviewActivity.this, 
          "Failed to launch editor. Please make sure PhotoShop Express 1.1 or above is installed", 
          Toast.LENGTH_LONG).show();
      Intent marketIntent = new Intent();
      marketIntent.setAction(Intent.ACTION_VIEW);
      String packageName = Utils.PREFERRED_EDITOR_PACKAGE_NAME;
      Uri marketUri = Uri.parse("market://search?q=pname:" + packageName) ;
      marketIntent.setData(marketUri);
      try {
        // If no market app handles the search either, the failure is ignored and the screen stays
        // as it is.
        startActivityForResult(marketIntent, ACTIVITY_RESULT_INSTALL_EDITOR);
      } catch (ActivityNotFoundException anf) {
      }

    }
  }
  
  /**
   * Recycling makes the bitmap unusable; the reference itself is left in place, so callers replace
   * it afterwards.
   */
  private void releaseBitmap(WeakReference<Bitmap> weakRef) {
    if (weakRef != null && weakRef.get() != null) {
      weakRef.get().recycle();
      System.gc();
    }
  }
  
  private void showHelpTutorial() {
    // The tutorial object is created once and reused on later calls.
    if(mHelp == null) {
        mHelp = new HelpTutorial(this, this);
    }
      
    // tutorial step 4
    HelpData help = new HelpData();  
    help.setLayout(R.layout.help_4);
    // The save button stays touchable through the help_4 overlay, so the user can act on the tip.
    help.addTouchable(mSaveButton);
    mHelp.addOverlayAndTouchableView(help);
    mHelp.show(R.layout.help_4);
  }

  @Override
  public void onHelpScreenLoaded(View view, int layout) {
    TextView tv = (TextView) view.findViewById(R.id.help_text);
    // preview screen
    if(layout == R.layout.help_4) {
      mViewBeingAnimated = mSaveButton;
      tv.setText(R.string.tutorial_step_4);
      mSaveButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
    }

  }
}
