/*
 * A settings entry that opens a web page. Its noticeUrl attribute is read once at construction,
 * and on click it is parsed as a URI and sent in an ACTION_VIEW intent.
 */
package com.weldeno.bikefinder.mobile.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.weldeno.bikefinder.R;

public class NoticePreference extends Preference {
    /**
     * Set only in the constructor; it is null when the noticeUrl attribute is absent.
     */
    private String url;

    public NoticePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only noticeUrl is read, as the target URL. recycle releases the TypedArray even if the
        // read fails.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NoticePreference, 0, 0);
        try {
            url = attributes.getString(R.styleable.NoticePreference_noticeUrl);
        }
        finally {
            attributes.recycle();
        }
    }

    @Override
    public void onClick() {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(browser);
    }
}
