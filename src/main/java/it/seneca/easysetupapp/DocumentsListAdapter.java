/*
 * Fills a LinearLayout with one inflated row per document, each showing an icon, the instrument
 * name and a description. Tapping a row opens the URL stored in its tag with ACTION_VIEW. Each
 * docs entry is a format pattern that receives the instrument name and then a language code.
 */
package it.seneca.easysetupapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class DocumentsListAdapter {
    private String[] docs;
    private String[] docDesc;
    private String instrumentName;
    private LayoutInflater inflater;
    private Context context;
    private String language;


    public DocumentsListAdapter(Context context, String instrumentName, String[] docs, String[] docDesc) {
        this.context = context;
        this.docs = docs;
        this.docDesc = docDesc;
        this.instrumentName = instrumentName;
        inflater = LayoutInflater.from(context);

        // set language for download manual of instrument
        language = Locale.getDefault().getLanguage();
        // Only Italian is kept; any other device language falls back to English documents.
        if(!language.equals("it")) {
            language = "en";
        }

    }


    public void setParent(LinearLayout parent) {
        // Clearing first keeps repeated calls from stacking rows.
        parent.removeAllViews();
        for(int i = 0; i < docs.length; i++) {
            View view = getView(i, parent);
            view.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is read back from the tag set in getView, so the listener needs no
                    // captured index.
                    String uri = (String) view.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    context.startActivity(intent);
                }
            });
            parent.addView(view);
        }
    }



    private View getView(int position, ViewGroup parent) {
        View view = inflater.inflate(R.layout.row_list_with_image, parent, false);
        TextView txt1 = (TextView) view.findViewById(R.id.rl_txt1);
        TextView txt2 = (TextView) view.findViewById(R.id.rl_txt2);
        ImageView image = (ImageView) view.findViewById(R.id.rl_image);

        image.setImageResource(R.drawable.ic_docs);
        txt1.setText(instrumentName);
        // docDesc may be shorter than docs; rows without a description show "PDF".
        txt2.setText(position < docDesc.length ? docDesc[position] : "PDF");
        // The docs entry is used as the format string, so a hypothetical "%s_%s.pdf" with "Z-KEY"
        // and "en" yields "Z-KEY_en.pdf".
        view.setTag(String.format(Locale.getDefault(), docs[position],  instrumentName, language));

        return view;
    }
}
