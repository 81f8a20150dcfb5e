/*
 * Declares a builder that creates a View for a given Context.
 */
package at.spar.hervis.hervissports.ui.content;

import android.content.Context;
import android.view.View;

public interface ViewBuilder {

    public View getView(Context context);
}
