/*
 * Builds a simple popup dialog from the paperchase layout. The Context given to the constructor is
 * used for the builder, the inflater and the custom typeface, which is applied to the header and
 * message views. No text is set here, so what shows comes from the layout. Its OK button only
 * dismisses the dialog, and each getView call returns a new dialog that the caller must show.
 */
package at.spar.hervis.hervissports.ui.content;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;

public class PaperchaseMessageBuilder {

  private Context mContext;

  public PaperchaseMessageBuilder(Context context) {
    mContext = context;
  }

  public Dialog getView() {
    Typeface typeface = EvobeaconApplication.getCustomTypeface(mContext);

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.paperchase_popup, null);

    TextView header = view.findViewById(R.id.tvHeader);
    header.setTypeface(typeface);
    TextView message = view.findViewById(R.id.tvMessage);
    message.setTypeface(typeface);

    Button ok = view.findViewById(R.id.btnOk);

    final AlertDialog dialog = alertDialog.create();
    // Only the OK button or back can close it, as outside touches are ignored.
    dialog.setCanceledOnTouchOutside(false);
    ok.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.setView(view, 0, 0, 0, 0);
    return dialog;
  }

}
