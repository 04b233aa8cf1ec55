// Stand-in for GeckoView's GeckoView (the view the Gecko renderer draws into), which can't be had
// here: a plain View that holds its session and captures its pixels by drawing itself.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public GeckoResult<Bitmap> capturePixels() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return GeckoResult.fromValue(bitmap);
    }
}
