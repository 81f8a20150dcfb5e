/*
 * Builds the popup dialog for one beacon message. The constructor stores the message and the
 * activity, and each call to getView inflates a fresh layout and returns a new, unshown dialog.
 * From the message's contents it picks one header, body, image and link by language. It loads the
 * image from the current store's folder in private storage. When a link exists, its button logs a
 * statistic on a background thread and opens the URL in an outside app.
 */
package at.spar.hervis.hervissports.ui.content;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.model.Content;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.HeaderContent;
import at.spar.hervis.hervissports.model.ImageContent;
import at.spar.hervis.hervissports.model.LinkContent;
import at.spar.hervis.hervissports.model.Message;
import at.spar.hervis.hervissports.model.Store;
import at.spar.hervis.hervissports.model.TextContent;
import at.spar.hervis.hervissports.rest.FileDownloader;
import at.spar.hervis.hervissports.ui.BeaconActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MessageBuilder {

    private Message mMessage;
    /**
     * Supplies the inflater, strings, the REST client and the startActivity call for the link
     * button.
     */
    private BeaconActivity mBeaconActivity;

    public MessageBuilder(final Message msg, BeaconActivity beaconActivity) {
        mMessage = msg;
        mBeaconActivity = beaconActivity;
    }

    public Dialog getView() {
        Typeface tf = EvobeaconApplication.getCustomTypeface(mBeaconActivity);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mBeaconActivity);

        LayoutInflater inflater = (LayoutInflater)mBeaconActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup, null);

        RelativeLayout rootLayout = view.findViewById(R.id.rootLayout);

        final AlertDialog dialog = alertDialog.create();
        // Touching outside does not close the popup, so the user must press a button or use back.
        dialog.setCanceledOnTouchOutside(false);

        ImageView image = rootLayout.findViewById(R.id.image);
        TextView message = rootLayout.findViewById(R.id.tvMessage);
        message.setTypeface(tf);
        TextView header = rootLayout.findViewById(R.id.tvHeader);
        header.setTypeface(tf);
        Button ok = rootLayout.findViewById(R.id.btnOk);
        ok.setTypeface(tf);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button link = rootLayout.findViewById(R.id.btnLink);
        link.setTypeface(tf);

        String language = EvobeaconApplication.getApplicationLanguage();
        String tHeader = "";
        Content tHeaderContent = null;
        Content tHeaderContentDefault = null;
        String tBody = "";
        Content tBodyContent = null;
        Content tBodyContentDefault = null;
        // Label used when a link exists but has no name, and "Link" stays unused when no link
        // content is found.
        String tLink = "Link";
        Content tLinkContent = null;
        Content tLinkContentDefault = null;
        String tImage = "";
        Content tImageContent = null;
        Content tImageContentDefault = null;

        // Prefer content in the app language, otherwise fall back to English
        for (Content content : mMessage.getContent()) {

            // Without English, the first matching item stays. App language "de" with [fr, en] ends
            // on en, since en replaces fr. With [de, en] it keeps de, and with [fr, it] it keeps
            // fr.
            if (content instanceof HeaderContent) {
                if (content.getLanguage().equalsIgnoreCase(language)) {
                    tHeaderContent = content;
                }
                if (content.getLanguage().equalsIgnoreCase("en")) {
                    tHeaderContentDefault = content;
                }

                if (tHeaderContent == null) {
                    tHeaderContent = content;
                } else {
                    if (tHeaderContentDefault != null) {
                        if (!tHeaderContent.getLanguage().equalsIgnoreCase(language)) {
                            tHeaderContent = tHeaderContentDefault;
                        }
                    }
                }
            } else if (content instanceof TextContent) {
                if (content.getLanguage().equalsIgnoreCase(language)) {
                    tBodyContent = content;
                }
                if (content.getLanguage().equalsIgnoreCase("en")) {
                    tBodyContentDefault = content;
                }

                if (tBodyContent == null) {
                    tBodyContent = content;
                } else {
                    if (tBodyContentDefault != null) {
                        if (!tBodyContent.getLanguage().equalsIgnoreCase(language)) {
                            tBodyContent = tBodyContentDefault;
                        }
                    }
                }
            } else if (content instanceof ImageContent) {
                if (content.getLanguage().equalsIgnoreCase(language)) {
                    tImageContent = content;
                }
                if (content.getLanguage().equalsIgnoreCase("en")) {
                    tImageContentDefault = content;
                }

                if (tImageContent == null) {
                    tImageContent = content;
                } else {
                    if (tImageContentDefault != null) {
                        if (!tImageContent.getLanguage().equalsIgnoreCase(language)) {
                            tImageContent = tImageContentDefault;
                        }
                    }
                }

            } else if (content instanceof LinkContent) {
                if (content.getLanguage().equalsIgnoreCase(language)) {
                    tLinkContent = content;
                }
                if (content.getLanguage().equalsIgnoreCase("en")) {
                    tLinkContentDefault = content;
                }

                if (tLinkContent == null) {
                    tLinkContent = content;
                } else {
                    if (tLinkContentDefault != null) {
                        if (!tLinkContent.getLanguage().equalsIgnoreCase(language)) {
                            tLinkContent = tLinkContentDefault;
                        }
                    }
                }
            }
        }
        if (tHeaderContent != null) {
            tHeader = tHeaderContent.getDescription();
        }
        if (tBodyContent != null) {
            tBody = tBodyContent.getDescription();
        }
        if (tLinkContent != null) {
            tLink = tLinkContent.getName();
        }
        if (tImageContent != null) {
            tImage = tImageContent.getDescription();
        }
        // Header and body are rendered as HTML, so markup in the descriptions turns into styled
        // text. A missing header or body leaves that text empty.
        header.setText(Html.fromHtml(tHeader));
        message.setText(Html.fromHtml(tBody));
        Store store = ContentManager.getInstance().getCurrentStore();
        // With no current store the path uses the folder "store_-1".
        int storeId = -1;
        if (store != null) {
            storeId = store.getId();
        }

        // The path is the private content directory, then "store_<id>", then the image
        // description. For store 12 and image "a.png" that gives ".../store_12/a.png". If no image
        // is chosen, the path names the store folder itself, which cannot be opened as a file.
        File file = new File(EvobeaconApplication.getAppContext().getDir(FileDownloader.CONTENT_DIRECTORY, Context.MODE_PRIVATE) +
                "/store_" + storeId + "/"+ tImage);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The image view is hidden when the file is missing, and in then stays null for the
            // decode below.
            image.setVisibility(View.GONE);
        }
        Bitmap b = BitmapFactory.decodeStream(in);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        image.setImageBitmap(b);

        // The link button is set up only when a link with a non-null description was found. In
        // that case the OK button is also relabelled as cancel below.
        if(tLinkContent != null && tLinkContent.getDescription() != null){
            link.setVisibility(View.VISIBLE);
            // A name that is null or the literal text "null" falls back to the localized link
            // string.
            if (tLink == null || tLink.equals("null")) {
                link.setText(mBeaconActivity.getString(R.string.link));
            }else {
                link.setText(tLink);
            }
            // Anonymous classes can only capture final or effectively final locals, and
            // tLinkContent is reassigned in the loop, so a final copy is needed.
            final Content finalLinkContent = tLinkContent;
            link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The statistics call with the content id and click time runs on its own
                        // thread, so the click handler does not wait for it.
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                ContentManager.getInstance().sendContentStatistics(mBeaconActivity.getRestClient(),
                                        finalLinkContent.getId(), System.currentTimeMillis());

                            }
                        });
                        thread.start();

                        String url = finalLinkContent.getDescription();
                        if (!url.startsWith("http://") && !url.startsWith("https://")){
                            url = "http://" + url;
                        }

                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mBeaconActivity.startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            ok.setText(R.string.cancel);
        }

        // Zero spacing lets the inflated layout fill the dialog with no added padding.
        dialog.setView(view, 0, 0, 0, 0);
        return dialog;
    }

}
