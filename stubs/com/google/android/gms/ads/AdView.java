// Stand-in for the ads SDK's AdView, which no registry here serves: a plain View that the reader's and
// viewer's layouts inflate. It fetches and shows nothing; loadAd only records the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public void destroy() {
        request = null;
    }
}
