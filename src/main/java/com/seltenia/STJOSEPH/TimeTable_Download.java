/*
 * Fetches the class timetable's file name from the server, then saves and opens that file.
 * onCreate starts a TimeTableHandler with the class, session and school IDs read from shared
 * preferences. Its background step calls the API and stores the raw reply in result, and
 * onPostExecute parses that reply as XML after trimming three characters from each end. Each URL
 * element's text becomes filename; the file is downloaded into a folder under external storage and
 * opened as a PDF, with a browser as fallback. The button reuses the last filename to fetch and
 * open the file again, and shows a toast while no usable name has arrived.
 */
package com.seltenia.STJOSEPH;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TimeTable_Download extends Common {
    XmlPullParser parser;
    /**
     * Raw API reply: the background step writes it and onPostExecute reads it, then sets it to
     * null. Each new task writes a fresh value before it is read.
     */
    StringBuilder result;
    SharedPreferences sh;
    Context this_ = null;
    Button btnDownload = null;
    TextView lblMessage;
    /**
     * Set from the reply's URL element and empty until a reply arrives, so the button's length
     * check fails until then; it is not cleared after parsing, so the button keeps working.
     */
    String filename ="";
    public TimeTable_Download(){
     result = new StringBuilder();
 }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table__download);
        this_ = this;        
        context = this;
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
 
            new TimeTableHandler().execute("getTimeDwn~ClassSectionID\u0152" + sh.getString("ClassID", "") + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10");
        
        btnDownload = (Button)findViewById(R.id.btnDownloadTimeTable);
        lblMessage = (TextView)findViewById(R.id.lblMessage);
       
        lblMessage.setText("Please wait. File is downloading..");
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names of five characters or fewer count as no file; the same threshold gates the
                // download in onPostExecute.
                if(filename.length()>5)
                {
                    // Starts the download task and, without waiting for it, also opens
                    // FileUrl/filename in Chrome, falling back to a browser chooser.
                    Download obj = new Download(TimeTable_Download.this, Common.FileUrl,filename);
                    obj.execute("");
                    
                    String url = FileUrl + "/" + filename;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage("com.android.chrome");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    i.setPackage(null);
                    startActivity(Intent.createChooser(i, "Select Browser"));
                }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "There is no file to download?", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Appending the separator stops a sibling with a shared prefix from passing: with base
     * /s/Time, the path /s/TimeX/a does not start with "/s/Time/". Canonical paths also resolve ..
     * segments, so a name like ../x is rejected.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }
    private class TimeTableHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                CallAPI objCallAPI = new CallAPI();
                String url = Common.Url + "api/app/?Params=" + URLEncoder.encode(strings[0].toString(),"utf-8");

                result = objCallAPI.Call(url);
                return true;
            } catch (Exception ex) {
                // Any failure, including a network error, ends as false, and onPostExecute then
                // skips parsing and only dismisses the dialog.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            //Create a new progress dialog
            super.onPreExecute();

            progressDialog = new ProgressDialog(TimeTable_Download.this);
            TimeTable_Download.this.progressDialog = progressDialog;
            // Not cancelable, so the user cannot close it while the request is pending.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");

            //show the progress dialog
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();

                    // Drops three characters from each end before parsing: a 20-character reply
                    // keeps indices 3 to 16. A reply shorter than six characters makes substring
                    // throw, which lands in the outer catch and shows the exception message.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length()-3)));

                    int eventType = parser.getEventType();
                    

                    String strName = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        // next() is called before the switch, so the initial START_DOCUMENT event
                        // is skipped, and the loop stops after handling END_DOCUMENT.
                        eventType = parser.next();

                        switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:

                        break;

                        case XmlPullParser.START_TAG:
                        	strName = parser.getName();
                        	 // Each URL element triggers its own download and open, so filename
                        	 // ends up holding the last one.
                        	 if (strName.equals("URL")) {
                                 filename=parser.nextText();
                                 if(filename.length()>5)
                                 {
                                     try {
                                     String PathHolder = Environment.getExternalStorageDirectory().toString();
                        			    File file = new File(PathHolder, DIR_NAME);
                        			    if (!file.exists()) {
                                             file.mkdir();  
                                         } 
                                        File file2 = new File(file,filename);
                                        // Rejects names that would resolve outside the download
                                        // folder. This IOException is not caught by the
                                        // ActivityNotFoundException handler below, so it reaches
                                        // the outer catch and its message is shown.
                                        if (!isInsideFolder(file, file2)) {
                                            throw new IOException("Invalid file name: " + filename);
                                        }
                        					try {
                        						// createNewFile returns false without error when the
                        						// file already exists, so a repeat download reuses
                        						// the same path.
                        						file2.createNewFile();
                        					} catch (IOException e1) {
                        						e1.printStackTrace();
                        					}
                                        // Fetched into file2 on a worker thread; the file opens once it is saved.
                                        Thread fetch = new Thread(() -> DownloadInFolder.Download(filename, file2));
                                        fetch.start();
                                        // Waits on the main thread until the download ends, so the
                                        // viewer below is given the finished file. An
                                        // InterruptedException from join goes to the outer catch.
                                        fetch.join();
                            			Uri path = Uri.fromFile(file2);
                                        try {
                                        	    		Intent objIntent = new Intent();
                                                		objIntent.setAction(Intent.ACTION_VIEW);
                                                		objIntent.setDataAndType(path, "application/pdf");
                                    					// Any failure to open the local file, including a
                                    					// missing PDF viewer, falls back to opening the
                                    					// server copy in a browser.
                                    					startActivity(objIntent);
                                      	  }catch(Exception ex)
                                      	  {
                                      	     	String url = FileUrl + "/" + filename;
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setPackage("com.android.chrome");
                                            try {
                                                startActivity(i);
                                            } catch (ActivityNotFoundException ex2) {
                                                // Chrome browser presumably not installed so allow user to choose instead
                                                i.setPackage(null);
                                                startActivity(Intent.createChooser(i, "Select Browser"));
                                            }
                                      	  }
                                        
                                     } catch (ActivityNotFoundException e) {
                                    	 lblMessage.setText("PDF Reader is not installed in your device.");
                                    	
                                     }
                                 }
                                 else
                                 {
                                 	 // A URL element with a short or empty name reports no files
                                 	 // instead of downloading.
                                 	 lblMessage.setText("No Files!!");
                                 }
                             } 
                        break;

                        case XmlPullParser.END_TAG:
                            strName = parser.getName();
                        break;

                        case XmlPullParser.END_DOCUMENT:
                        break;
                        }
                    }                    

                    progressDialog.dismiss();

                } catch (Exception e) {
                    lblMessage.setText(e.getMessage());
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Both are dropped after each reply; filename stays set, so the button can still fetch
            // the file.
            parser = null;
            result = null;
            progressDialog.dismiss();
            super.onPostExecute(success);
        }
    }
}
