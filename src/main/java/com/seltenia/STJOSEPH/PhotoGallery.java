/*
 * Shows a grid of photo folders for the school saved under SchoolID and opens DetailsGallery for a
 * tapped folder. FolderListHandler does all the work in doInBackground: it fetches the folder XML
 * and, for each Table row, downloads a thumbnail bitmap and adds an ImageItem to imageItems.
 * gridAdapter shows that same list, so onPostExecute only has to call notifyDataSetChanged and
 * dismiss the progress dialog.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoGallery extends Common {
    SharedPreferences shared;
    private GridView gridView;
    private GridViewAdapter gridAdapter;
    /**
     * Filled by the background task and shown by gridAdapter as the same instance, so it is
     * cleared and added to, never replaced.
     */
    ArrayList<ImageItem> imageItems;
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    private Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        currentActivity = this;
        shared = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        imageItems = new ArrayList<>();
        // Started before gridAdapter exists. This works because onPostExecute, the first place the
        // task uses the adapter, runs on the main thread only after onCreate returns.
        new FolderListHandler().execute("");
        gridView = (GridView) findViewById(R.id.gridView);
        gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, imageItems);
        gridView.setAdapter(gridAdapter);

        //On Click event for Single Gridview Item
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //Create intent
                ImageItem item = (ImageItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), DetailsGallery.class);
                // Passes the item's getImageId and getTitle values under the extra keys folderid
                // and FolderName.
                intent.putExtra("folderid", item.getImageId());
                intent.putExtra("FolderName", item.getTitle());
                startActivity(intent);
            }
        });
    }

    /**
     * Runs the request, the parsing and every thumbnail download in doInBackground, so the list is
     * complete before onPostExecute refreshes the grid. The argument given to execute is not read.
     */
    private class FolderListHandler extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Built from the SchoolID preference; if none is saved, the school ID sent is
                // empty.
                String Params = "getfolder~schoolid\u0152" + shared.getString("SchoolID", "") + "~GetType\u0152-10";
                String URL = "";
                Params = URLEncoder.encode(Params, "utf-8");
                URL = Url + "api/app/?Params=" + Params;
                result = new CallAPI().Call(URL);
                imageItems.clear();
                String TmpFolderName = "", TmpfolderId = "", TmpImage = "";
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                // Strip the three-character wrapper around the XML payload
                String xmlString = result.toString();
                // For example, "abc<T/>xyz" becomes "<T/>". A reply shorter than six characters
                // throws here, and the task returns false.
                xmlString = xmlString.substring(3, xmlString.length() - 3);
                parser.setInput(new StringReader(xmlString));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            // An opening Table tag needs no action; the row's fields come from the
                            // child tags that follow.
                            if (name.equals("Table")) {
                            } else if (name.equals("FolderID")) {
                                TmpfolderId = parser.nextText();
                            } else if (name.equals("FolderName")) {
                                TmpFolderName = parser.nextText();
                            } else if (name.equals("Image")) {
                                TmpImage = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String name1 = parser.getName();
                            // A closing Table tag ends one folder: its thumbnail is fetched at
                            // width thumb_w, and the folder is added with that bitmap, name and
                            // ID.
                            if (name1.equals("Table")) {
                                try {
                                    URL url = null;
                                    Bitmap bitmap = null;
                                    url = new URL(ImgUrlEditing + "?Params=" + TmpImage + "&w=" + thumb_w);
                                    InputStream in = (InputStream) url.getContent();
                                    // decodeStream returns null when the bytes are not a decodable
                                    // image, and the item is still added with that null bitmap.
                                    bitmap = BitmapFactory.decodeStream(in);
                                    in.close();
                                    imageItems.add(new ImageItem(bitmap, TmpFolderName, TmpfolderId));
                                    bitmap = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Reset so that a row missing a tag does not reuse the previous
                                // folder's value.
                                TmpFolderName = "";
                                TmpfolderId = "";
                                TmpImage = "";
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = parser.next();
                }
                parser = null;
                return true;
            } catch (Exception e) {
                // Any failure outside a single thumbnail ends parsing, and items added before it
                // stay in the list.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PhotoGallery.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // success is not checked: the grid is refreshed and the dialog dismissed either way,
            // showing whatever folders were added.
            gridAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
            super.onPostExecute(success);
        }
    }
}
