/*
 * Shows the images of one gallery folder in a grid. onCreate reads the folder id and name from the
 * launching intent, starts FolderListHandler, and binds the grid to imageItems. The task fills
 * that list in the background, and onPostExecute refreshes the grid. The task asks the API for the
 * folder's image list as XML, downloads each image as a bitmap, and builds one ImageItem per
 * record. Tapping a cell shows that item in a single dialog that is built once and reused.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DetailsGallery extends Common {

    SharedPreferences shared;

    private GridView gridView;
    private GridViewAdapter gridAdapter;
    ArrayList<ImageItem> imageItems;
    private Activity currentActivity;
    XmlPullParser parser;
    /**
     * Holds the raw API response; the task replaces it with CallAPI's result.
     */
    StringBuilder result = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_gallery);
        currentActivity = this;

        String folderid = getIntent().getStringExtra("folderid");
        TextView tvFolderName = (TextView) findViewById(R.id.tvFolderName);
        tvFolderName.setText(getIntent().getStringExtra("FolderName"));
        shared = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        imageItems = new ArrayList<>();
        FolderListHandler objFolderListHandler = new FolderListHandler();
        // The task starts before the grid is set up; the adapter wraps the same imageItems list,
        // so items appear only when onPostExecute calls notifyDataSetChanged.
        objFolderListHandler.execute(folderid);

        {

            //Initialize with empty data
            gridView = (GridView) findViewById(R.id.gridView);
            gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, imageItems);
            gridView.setAdapter(gridAdapter);

            LayoutInflater inflater = LayoutInflater.from(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 1);
            View layout = inflater.inflate(R.layout.view_image, null);
            builder.setView(layout);
            final TextView title = (TextView) layout.findViewById(R.id.title);
            final TextView description = (TextView) layout.findViewById(R.id.tvdesc);
            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // The dialog and its views are created once; each click only replaces their content
            // before showing it again.
            final AlertDialog customAlertDialog = builder.create();

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The item at this position is the ImageItem the task built for that record.
                    ImageItem item = (ImageItem) parent.getItemAtPosition(position);
                    title.setText(item.getTitle());
                    image.setImageBitmap(item.getImage());
                    description.setText(item.getImageId());
                    customAlertDialog.show();

                }
            });
        }

    }


    /**
     * Loads the folder's image records off the main thread. It returns false if the request,
     * trimming or parsing throws; a failed download of one image only skips that image.
     */
    private class FolderListHandler extends AsyncTask<String, Void, Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            try {

                String url = Url + "api/app/?Params=" + URLEncoder.encode("galerilst~FolderID\u0152" + params[0] + "~schoolid\u0152" + shared.getString("SchoolID", "") + "~GetType\u0152-10", "utf-8");
                result = new CallAPI().Call(url);


                // Clears earlier results so a repeated run does not duplicate items.
                imageItems.clear();

                // our XmlPullParser object
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                // Cuts the first three and last three characters of the response before parsing. A
                // response shorter than six characters makes substring throw, and the task returns
                // false.
                parser.setInput(new StringReader(result.toString()

                        .substring(3, result.toString().length() - 3)));
                int event;
                Boolean found = false;

                event = parser.getEventType();
                String imgDesc = "";
                String imgName = "";
                String imgURL = "";

                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            // Each record is a Table element; its start needs no action, and the
                            // fields below are collected until its end tag.
                            if (name.equals("Table")) {

                            } else if (name.equals("ImgName")) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the following next() moves to the next node. Tag
                                // names are matched case-sensitively, for example "imgDesc" but
                                // "ImgName".
                                imgName = parser.nextText();
                            } else if (name.equals("imgDesc")) {
                                imgDesc = parser.nextText();
                            } else if (name.equals("ImgURL")) {
                                imgURL = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            // At the end of each Table, the image is fetched from ImgUrlEditing
                            // with its ImgURL and the full_h height, decoded, and stored with its
                            // name and description.
                            if (name.equals("Table")) {

                                Bitmap bmp = null;
                                try {
                                    InputStream inputStream = (InputStream) new URL(ImgUrlEditing + "?Params=" + imgURL + "&h=" + full_h).getContent();
                                    bmp = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                    imageItems.add(new ImageItem(bmp, imgName, imgDesc));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Reset so a record lacking one of the tags does not inherit the
                                // previous record's value.
                                imgName = "";
                                imgDesc = "";
                                imgURL = "";
                            }
                            break;

                    }
                    event = parser.next();
                }

                parser = null;


            } catch (Exception ex) {
                return false;
            }

            return true;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The non-cancelable dialog blocks input until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(DetailsGallery.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {

            // Refreshes the grid whether or not the load succeeded; after a failure it shows
            // whatever items were added before the error.
            gridAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
            super.onPostExecute(isSuccess);
        }
    }
}
