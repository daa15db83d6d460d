/*
 * Shows one image, whose address arrives in the "weburl" extra, inside a WebView by wrapping it in
 * a generated HTML page, and lets the user save a copy. Lifting a finger on the WebView opens a
 * bottom-aligned popup whose save button calls downloadFile. That method fetches, decodes and
 * writes the image as JPEG on a background thread and reports each stage to the handler by message
 * code. The handler, running on the main thread, owns all UI feedback: the spinner, toasts and the
 * media-scan broadcast. Orientation changes reload the page with the image fitted to width or
 * height.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class lo_image_viewer extends Activity
{
	/**
	 * Message codes the download thread posts and the handler switches on, so each value must stay
	 * distinct.
	 */
	public static final int LO_IMAGEVIEWER_START_DOWNLOAD = 1;
	public static final int LO_IMAGEVIEWER_DOWNLOAD_COMPLETE = 2;
	public static final int LO_IMAGEVIEWER_DOWNLOAD_ERROR = 3;
	public static final int LO_IMAGEVIEWER_SDCARD_NOT_MOUNTED = 4;
	public static final int LO_IMAGEVIEWER_CREATEFILE_FAILED = 5;
	
	/**
	 * Set once in onCreate and read both when building the page and by the download thread.
	 */
	String mURL = "";
	Bitmap bmImg;
	ProgressDialog mDownloadProgressDlg;
	
	WebView mWV = null;
	CustomizeDialog_ImageViewer_Popup mPopup = null;
	boolean mbSave = false;
	/**
	 * Written by the download thread before it posts DOWNLOAD_COMPLETE, which is the only case
	 * where the handler reads it to build the scan URI.
	 */
	String mSaveFilePath = "";
	
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lo_image_viewer);
        
        // Created once and reused for every tap; hide() in the popup keeps it alive until
        // onDestroy dismisses it.
        mPopup = new CustomizeDialog_ImageViewer_Popup(lo_image_viewer.this,R.style.Transparency_dialog);
		mPopup.getWindow().setGravity(Gravity.BOTTOM);
        
        Intent intent = getIntent();
	    Bundle myBundle    = intent.getExtras();	
	    // The same string is later embedded in the page and opened as a URL for the download.
	    mURL = myBundle.getString("weburl");
        
        mWV = (WebView)findViewById(R.id.lo_image_viewer_webview);
        mWV.getSettings().setJavaScriptEnabled(true);
        mWV.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWV.setBackgroundColor(0); //set_transparent
        mWV.setFocusableInTouchMode(true);
        mWV.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
			    switch ( event.getAction() )
			    {
			        // Only ACTION_UP opens the popup, so one tap shows it once. Returning false
			        // leaves the event to the WebView, so scrolling and zooming still work.
			        case MotionEvent.ACTION_UP:
	        			mPopup.show();
			        break;
			    }
			    return false;
			}
		});
        
		// The first load always uses the portrait page, whatever the orientation at launch; only
		// onConfigurationChanged switches to the landscape page.
		mWV.loadDataWithBaseURL(null, creHtmlBody_image_portrait(mURL), "text/html",  "utf-8", null);
        
        
		//progress bar
		mDownloadProgressDlg = new ProgressDialog(this);
		mDownloadProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDownloadProgressDlg.setMessage( getResources().getString(R.string.tong_msg65) );
		// Not cancelable, so only one of the handler's final cases can close it.
		mDownloadProgressDlg.setCancelable(false);
    }
	
    /**
     * A full-size table centers the image and width=100% fits it to the screen width. htmlEncode
     * escapes quotes and angle brackets so the address stays inside the src attribute; an &
     * becomes &amp;, which the browser decodes back. String.valueOf turns a null address into the
     * text "null".
     */
    public String creHtmlBody_image_portrait(String _imageURL)
    {
    	StringBuffer sb = new StringBuffer("<HTML>");
		sb.append("<HEAD></HEAD><BODY>");
		sb.append("<TABLE width=\"100%\" height=\"100%\">");
		sb.append("<tr><td align=\"center\" valign=\"center\">");
		sb.append("<img width=\"100%\"" + " src=\"" + TextUtils.htmlEncode(String.valueOf(_imageURL)) + "\"/>");
		sb.append("</td></tr></TABLE>");
		sb.append("</BODY></HTML>");
		return sb.toString();
    }
    
    /**
     * Same page as the portrait version, but height=100% fits the image to the screen height.
     */
    public String creHtmlBody_image_landscape(String _imageURL)
    {
    	StringBuffer sb = new StringBuffer("<HTML>");
		sb.append("<HEAD></HEAD><BODY>");
		sb.append("<TABLE width=\"100%\" height=\"100%\">");
		sb.append("<tr><td align=\"center\" valign=\"center\">");
		sb.append("<img height=\"100%\"" + " src=\"" + TextUtils.htmlEncode(String.valueOf(_imageURL)) + "\"/>");
		sb.append("</td></tr></TABLE>");
		sb.append("</BODY></HTML>");
		return sb.toString();
	}
	
    /**
     * Reloads the page so the image keeps filling the limiting dimension of the new orientation;
     * any other orientation value leaves the current page as it is.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mWV.loadDataWithBaseURL(null, creHtmlBody_image_portrait(mURL), "text/html",  "utf-8", null);
		}//end if-portrait
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mWV.loadDataWithBaseURL(null, creHtmlBody_image_landscape(mURL), "text/html",  "utf-8", null);
		}//end if-landscape
	}

	@Override
	protected void onDestroy() 
	{
		mPopup.dismiss();
		super.onDestroy();
	}

	/**
	 * An inner, non-static class, so its clicks can reach downloadFile and mPopup of the enclosing
	 * activity.
	 */
	public class CustomizeDialog_ImageViewer_Popup extends Dialog implements View.OnClickListener
	{
		public CustomizeDialog_ImageViewer_Popup(Context context, int theme) 
		{
			super(context, theme);
			this.setContentView(R.layout.dialog_imageviewer_popup);
			
			findViewById(R.id.imageviewer_popup_save).setOnClickListener(this);
			findViewById(R.id.imageviewer_popup_close).setOnClickListener(this);
		}

		public void onClick(View v) 
		{
			switch( v.getId() )
			{
				case R.id.imageviewer_popup_save:
					// downloadFile only starts a thread and returns at once, so the popup hides
					// while the download is still running.
					downloadFile();
        			mPopup.hide();
					break;
				case R.id.imageviewer_popup_close:
        			mPopup.hide();
					break;
			}
		}
	}
	
	/**
	 * Each call starts a fresh thread. On every path that completes or ends in a caught exception,
	 * START_DOWNLOAD is followed by exactly one of COMPLETE, DOWNLOAD_ERROR, SDCARD_NOT_MOUNTED or
	 * CREATEFILE_FAILED, which lets the handler show the spinner and then cancel it.
	 */
	void downloadFile() 
    {
        final Thread Thread_DownloadFile = new Thread (new Runnable() 
        {
            public void run() 
            {
                // Posted before any network work so the spinner appears first on the main thread.
                handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_START_DOWNLOAD));
                
				URL myFileUrl = null;
	            
				try 
	            {
	                  myFileUrl= new URL(mURL);
	            } 
				catch (MalformedURLException e) 
				{
	            	handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_DOWNLOAD_ERROR));
					e.printStackTrace();
					return;
				}
	            
	            try 
	            {
					HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					
					// decodeStream returns null for data it cannot decode. compress below then
					// throws, and the outer catch reports DOWNLOAD_ERROR.
					bmImg = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} 
	            catch (IOException e) 
				{
	            	handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_DOWNLOAD_ERROR));
					e.printStackTrace();
					return;
				}
	            
	            //save to external storage
	            try 
		        {
				    String filepath = "";
				    FileOutputStream fos = null;
					String state = Environment.getExternalStorageState();
					  
					if (!state.equals(Environment.MEDIA_MOUNTED))
					{
						handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_SDCARD_NOT_MOUNTED));
					}
					else
					{
						filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smarttalk";
						  
	                	File file = new File(filepath);
	                	// exists() short-circuits, so mkdirs runs only when the folder is missing;
	                	// if mkdirs returns false, the result is CREATEFILE_FAILED.
	                	if(file.exists() || file.mkdirs())
	                	{
	                		// Millisecond timestamps give distinct names to saves made in
	                		// different milliseconds. The extension is always .jpg because the
	                		// bitmap is re-encoded as JPEG below.
	                		String save_file_name = String.valueOf(System.currentTimeMillis()) + ".jpg";
	                		mSaveFilePath = filepath + "/" + save_file_name;
	                		
	                		fos = new FileOutputStream(filepath+"/"+save_file_name);
	                		try {
	                			// Quality is 75 on the 0–100 scale, whatever the source format
	                			// was. The finally block closes the stream even if compress or
	                			// flush throws, and that exception still reaches the outer catch
	                			// as DOWNLOAD_ERROR.
	                			bmImg.compress(Bitmap.CompressFormat.JPEG, 75, fos);
	                			fos.flush();
	                		} finally {
	                			fos.close();
	                		}
							
							handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_DOWNLOAD_COMPLETE));
	                	}//end if
	                	else
	                	{
	                		handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_CREATEFILE_FAILED));
	                	}//end else if
					}//end if
		        }//end try 
		        catch (Exception e) 
		        {
		        	handler.sendMessage(Message.obtain(handler, LO_IMAGEVIEWER_DOWNLOAD_ERROR));
		        }//end catch
            }
        });
        
        Thread_DownloadFile.start();
    }
	
	/**
	 * A field initializer runs while the activity is being constructed, so this Handler binds to
	 * the main looper and handleMessage runs on the UI thread.
	 */
	Handler handler = new Handler()  //for showing the messages
	{
	    @Override
		public void handleMessage(Message msg)
	    {
	        switch (msg.what) 
	        {
			    case LO_IMAGEVIEWER_START_DOWNLOAD:
			        mDownloadProgressDlg.show();
			        break;
			    case LO_IMAGEVIEWER_DOWNLOAD_COMPLETE:
			        mDownloadProgressDlg.cancel();
			        Toast.makeText(lo_image_viewer.this, getResources().getString(R.string.tong_msg63), Toast.LENGTH_SHORT).show();

		        	Uri uri = Uri.parse("file://"+mSaveFilePath);
		        	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		        	intent.setData(uri);
		            sendBroadcast(intent);
			        break;
			    case LO_IMAGEVIEWER_DOWNLOAD_ERROR:
			        mDownloadProgressDlg.cancel();
			        // The failure text and the network hint are shown on two lines.
			        Toast.makeText(lo_image_viewer.this, getResources().getString(R.string.tong_msg64) + "\r\n" +
			        									 getResources().getString(R.string.tong_network_check), Toast.LENGTH_SHORT).show();
			        break;
			    case LO_IMAGEVIEWER_SDCARD_NOT_MOUNTED:
			        mDownloadProgressDlg.cancel();
			        Toast.makeText(lo_image_viewer.this, "SD Card is not mounted", Toast.LENGTH_SHORT).show();
			        break;
			    case LO_IMAGEVIEWER_CREATEFILE_FAILED:
			        mDownloadProgressDlg.cancel();
			        Toast.makeText(lo_image_viewer.this, "Path to file could not be created", Toast.LENGTH_SHORT).show();
			        break;
	        }
	    }
	};
}
